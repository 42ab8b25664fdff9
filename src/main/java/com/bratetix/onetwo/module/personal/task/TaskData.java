package com.bratetix.onetwo.module.personal.task;

import java.io.Serializable;

/**
 * 跟用户任务相关的事件
 */

public class TaskData implements Serializable {
}
