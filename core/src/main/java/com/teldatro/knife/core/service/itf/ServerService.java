/*
 * Contract for reading an instance's health status and single metric values.
 */
package com.teldatro.knife.core.service.itf;

public interface ServerService {

    String getHealth(String appName,String ipAddress, String env);

    String getMetrics(String appName, String ipAddress, String env,String name);

}
