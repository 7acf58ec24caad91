package com.baidu.library;

/**
 * Holds a task's create id, which is null until the caller sets it.
 */
public class TaskCreateInfo {
    public String createId = null;
}
