/*
 * Checks that OpenPlatformApi can be read by reflection at run time, once with only mt given so
 * that route, gwtype and version take their defaults, and once with every attribute set.
 */
package com.teldatro.knife.common.annotation;

import com.teldatro.knife.common.em.GwType;
import com.teldatro.knife.common.em.GwVersion;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OpenPlatformApiTest {

    @OpenPlatformApi(mt = "user.get")
    void defaults() {
    }

    @OpenPlatformApi(mt = "user.put", route = "/user", gwtype = GwType.API, version = GwVersion.v2)
    void given() {
    }

    @Test
    void readAtRunTimeWithDefaults() throws NoSuchMethodException {
        // getDeclaredMethod is used because it finds these package-private methods. getAnnotation
        // gives null, and the next line throws, if the annotation is not kept at run time.
        OpenPlatformApi api = getClass().getDeclaredMethod("defaults").getAnnotation(OpenPlatformApi.class);
        assertEquals("user.get", api.mt());
        assertEquals("", api.route());
        assertEquals("open", api.gwtype().getKey());
        assertEquals("v1", api.version().getKey());

        OpenPlatformApi given = getClass().getDeclaredMethod("given").getAnnotation(OpenPlatformApi.class);
        assertEquals("/user", given.route());
        assertEquals("api", given.gwtype().getKey());
        assertEquals("v2", given.version().getKey());
    }
}
