/*
 * Lombok generates the accessors, and the setters return this so calls can be chained. Jackson
 * omits null fields from the JSON it writes. registerServers holds nested ServerInfoVo entries.
 */
package com.teldatro.knife.core.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegisterInfoVo {

    private String name;
    private List<String> registers;
    private String strategy;
    private List<ServerInfoVo> registerServers;
    private String registerAddress;

}
