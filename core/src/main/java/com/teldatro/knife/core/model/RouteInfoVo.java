/*
 * Data holder with Lombok-generated, chainable accessors; when Jackson writes it, any of the four
 * string fields that is null is left out.
 */
package com.teldatro.knife.core.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RouteInfoVo {
    private String restUrl;
    private String duuboInterface;
    private String mt;
    private String applicationName;
}
