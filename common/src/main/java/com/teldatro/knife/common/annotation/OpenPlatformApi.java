package com.teldatro.knife.common.annotation;

import com.teldatro.knife.common.em.GwType;
import com.teldatro.knife.common.em.GwVersion;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 开放平台接口注解
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OpenPlatformApi {

    //mt方法
    String mt();

    //开放平台路由
    String route() default "";

    //开放平台类型
    GwType gwtype() default GwType.OPEN;

    //开放平台版本
    GwVersion version() default GwVersion.v1;
}
