/*
 * Gateway type constants, each with a fixed lowercase key that getKey returns; OPEN is
 * OpenPlatformApi's default.
 */
package com.teldatro.knife.common.em;

/**
 * 声明开放平台类型
 */
public enum GwType {

    OPEN("open"),
    API("api");

    private final String key;

    GwType(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }
}
