/*
 * Holds the shared string constants of the registry side: Redis key prefixes and glob patterns,
 * registry URL schemes, status markers and separators. Handlers build keys by joining these, such
 * as APP-INFO:<app>, REGISTER:<app>:<host:port> and CLUSTER:REGISTER:<app>, and read them back by
 * splitting on COLON.
 */
package com.teldatro.knife.core.common;

/**
 *
 * 注册中心相关定义
 *
 * **/

public class Consts {

    /**
     * Hash per app, keyed APP-INFO:<app>, mapping a client ip address to its server info as JSON;
     * the BACK variant holds a copy that can be moved back into it.
     */
    public static final String REDIS_KEY_APP_INFO_PRE = "APP-INFO:";
    public static final String REDIS_KEY_APP_INFO_LIKE = REDIS_KEY_APP_INFO_PRE + "*";
    public static final String REDIS_KEY_APP_INFO_BACK_PRE = "APP-INFO-BACK:";

    public static final String REDIS_KEY_REST_PRE = "REST:";
    public static final String REDIS_KEY_REST = "REST";
    public static final String REDIS_KEY_DUBBO_PRE = "DUBBO:";
    public static final String REDIS_KEY_DUBBO = "DUBBO";

    public static final String REDIS_KEY_CLUSTER_PRE = "CLUSTER:";
    /**
     * CLUSTER:<app> maps a client address to a weight, while CLUSTER:REGISTER:<app> maps a
     * registry URL to a weight; both start with CLUSTER:, so the LIKE pattern matches both.
     */
    public static final String REDIS_KEY_CLUSTER_REGISTER_PRE = REDIS_KEY_CLUSTER_PRE+"REGISTER:";
    public static final String REDIS_KEY_CLUSTER_LIKE = REDIS_KEY_CLUSTER_PRE + "*";

    public static final String REDIS_KEY_REGISTER_LIKE = "REGISTER:*";
    public static final String REDIS_KEY_REGISTER = "REGISTER:";
    public static final String REDIS_KEY_CLUSTER_CONFIG = "CLUSTER_CONFIG";
    public static final String REDIS_KEY_APP_STATUS = "APP-STATUS";

    public static final String REGISTER_PRE = "register-";
    public static final String ZOOKEEPER_PRE = "zookeeper://";
    public static final String EUREKA_PRE = "eureka://";
    public static final String NACOS_PRE = "nacos://";

    public static final String REGISTER_APP_PRE = "REGISTER-APP:";


    public static final String MT_APP = "MT-APP";

    public static final String SERVER_STATUS_UP = "UP";
    public static final String SERVER_STATUS_DOWN = "DOWN";
    public static final String SERVER_STATUS_OFF_LINE = "OFF_LINE";
    /**
     * A weight starting with ZERO_STR is skipped by the registry watchers, which flip only the
     * sign of other weights.
     */
    public static final String ZERO_STR = "0";
    public static final String ONE_STR = "1";

    public static final String SLASH = "/";
    /**
     * Regex for a literal pipe, meant for String.split, not for joining text.
     */
    public static final String VERTICAL_LINE = "\\|";
    public static final String EMPTY = "";
    public static final String COMMA = ",";

    public static final String STAR = "*";

    public static final String COLON = ":";

    public static final String UNKNOW = "UNKNOW";

    public static final String BACK_UP_STR = "?backup=";

    public static final String HTTP_PRE = "http://";

    public static final String ACTUATOR = "/actuator";

}
