/*
 * Reply whose data holds a list of launch image strings.
 */
package com.bratetix.onetwo.pojo.launcher;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class LauncerImgResponse extends ResponseResult {

    public ArrayList<String> data;
}
