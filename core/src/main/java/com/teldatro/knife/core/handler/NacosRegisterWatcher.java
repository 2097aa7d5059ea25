/*
 * Declares an empty class with no fields or methods.
 */
package com.teldatro.knife.core.handler;

public class NacosRegisterWatcher {
}
