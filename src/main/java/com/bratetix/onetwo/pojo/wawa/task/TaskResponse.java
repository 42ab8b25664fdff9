package com.bratetix.onetwo.pojo.wawa.task;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

/**
 * data holds wawa.task.Task entries, not pojo.task.Task, and stays null until assigned.
 */
public class TaskResponse extends ResponseResult {
    public ArrayList<Task> data;

}
