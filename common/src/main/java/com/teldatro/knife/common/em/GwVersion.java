/*
 * Version constants whose keys equal their own names, returned by getKey; v1 is OpenPlatformApi's
 * default version.
 */
package com.teldatro.knife.common.em;

/**
 * 声明开放平台版本
 */
public enum GwVersion {

    v1("v1"),
    v2("v2");

    private final String key;

    GwVersion(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }
}
