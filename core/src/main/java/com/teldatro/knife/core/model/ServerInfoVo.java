/*
 * Serializable data holder with chainable Lombok accessors, used as the entries of
 * RegisterInfoVo.registerServers; Jackson leaves out null fields when writing it.
 */
package com.teldatro.knife.core.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerInfoVo implements Serializable {

    private String serverName;
    private String address;
    private String status;
    private String registerAddress;
    private String time;
    /**
     * 监控地址
     */
    private String actuatorUrl;
    /**
     * 是否禁用应用
     */
    private Boolean isForbidden;

    /**
     * Because weight is a boxed Integer, it can stay null, and Jackson then omits it instead of
     * writing 0.
     */
    private Integer weight;


}
