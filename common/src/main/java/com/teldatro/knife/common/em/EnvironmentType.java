package com.teldatro.knife.common.em;

/**
 * 环境类型
 */
public enum EnvironmentType {

    //开发环境
    DEV,
    //测试环境
    TEST,
    //正式环境
    FORMAL
}
