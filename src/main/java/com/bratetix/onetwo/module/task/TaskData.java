/*
 * Empty serializable event type, posted only to trigger a task-list redraw.
 */
package com.bratetix.onetwo.module.task;

import java.io.Serializable;

public class TaskData implements Serializable {
}
