package com.teldatro.boot.core.entity;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the platform's registration entity that a client service sends to RegisterService.
 * ip is the client's address as "host/1.2.3.4:port".
 */
@Getter
@Setter
public class RegisterInfo implements Serializable {

    private String applicationName;
    private String ip;
    private String env;
    private String registerAddress;
    private Map<String, String> routeUrlMap;
    private Map<String, String> routeDubboMap;
}
