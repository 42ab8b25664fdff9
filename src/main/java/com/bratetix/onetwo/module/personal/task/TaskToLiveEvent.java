/*
 * EventBus event carrying an int tag; MyTaskActivity posts it with TASK_TO_PERSONAL before
 * finishing.
 */
package com.bratetix.onetwo.module.personal.task;

import java.io.Serializable;

/**
 *
 * 通知相关的跳转
 *
 */

public class TaskToLiveEvent implements Serializable{

    public static final int PERSONAL_TO_HOME=1;
    public static final int TASK_TO_PERSONAL=0;

    public int tag;

    public TaskToLiveEvent(int tag) {
        this.tag = tag;
    }
}
