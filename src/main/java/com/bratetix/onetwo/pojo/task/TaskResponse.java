/*
 * Response wrapper whose data field lists the task entries of this package.
 */
package com.bratetix.onetwo.pojo.task;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class TaskResponse extends ResponseResult {
    public ArrayList<Task> data;
}
