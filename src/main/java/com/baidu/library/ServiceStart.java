package com.baidu.library;

/**
 * Results of ServiceStarter.start. The rate-limit test checks three of them.
 */
public enum ServiceStart {
    SKIP,
    DONE,
    SHORTINTERVAL,
    REACHLIMIT
}
