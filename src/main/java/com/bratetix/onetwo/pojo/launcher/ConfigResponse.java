/*
 * Startup reply: the Level list in data, plus the Config settings object.
 */
package com.bratetix.onetwo.pojo.launcher;

import com.bratetix.onetwo.pojo.ResponseResult;

import java.util.ArrayList;

public class ConfigResponse extends ResponseResult {

    public ArrayList<Level> data;
    public Config config;
}
