package com.baidu.library;

/**
 * Four plain constants with no attached values or behaviour.
 */
public enum ProcessDetect {
    SKIP,
    ALIVE,
    DEAD,
    FAILED
}
