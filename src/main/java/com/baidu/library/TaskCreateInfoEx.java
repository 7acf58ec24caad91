/*
 * Pairs a TaskCreateInfo with a public numeric create value.
 */
package com.baidu.library;

public class TaskCreateInfoEx {
    public TaskCreateInfo info = null;
    public long create = 0;
}
