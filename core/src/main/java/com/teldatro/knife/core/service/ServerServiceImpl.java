/*
 * Queries a registered instance's actuator endpoints. Both methods read the instance's
 * ServerInfoVo JSON from the APP-INFO hash that registration writes and use its stored actuator
 * URL. They then send an HTTP GET and return one field of the JSON reply. If no record is stored,
 * they return UNKNOW and send no request.
 */
package com.teldatro.knife.core.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.teldatro.boot.kit.http.HttpClientKit;
import com.teldatro.boot.kit.lang.StrKit;
import com.teldatro.knife.core.helper.RedisHelper;
import com.teldatro.knife.core.model.ServerInfoVo;
import com.teldatro.knife.core.service.itf.ServerService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ServerServiceImpl implements ServerService {

    @Resource
    private RedisHelper redisHelper;

    @Override
    public String getHealth(String appName, String ipAddress, String env) {
        String serverInfoStr = redisHelper.hget("APP-INFO:" + appName, ipAddress, env);
        if (StrKit.isNotEmpty(serverInfoStr)) {
            ServerInfoVo serverInfoVo = JSONObject.parseObject(serverInfoStr, ServerInfoVo.class);
            // Returns the status field of the /health reply.
            String result = HttpClientKit.init().doGet(serverInfoVo.getActuatorUrl() + "/health");
            JSONObject jsonObject = JSONObject.parseObject(result);
            return (String) jsonObject.get("status");
        }
        return "UNKNOW";
    }

    @Override
    public String getMetrics(String appName, String ipAddress, String env, String name) {
        String serverInfoStr = redisHelper.hget("APP-INFO:" + appName, ipAddress, env);
        if (StrKit.isNotEmpty(serverInfoStr)) {
            ServerInfoVo serverInfoVo = JSONObject.parseObject(serverInfoStr, ServerInfoVo.class);
            // The metric name is appended to the path unchanged, and only the first entry of
            // measurements is read.
            String result = HttpClientKit.init().doGet(serverInfoVo.getActuatorUrl() + "/metrics/" + name);
            JSONObject jsonObject = JSONObject.parseObject(result);
            JSONArray measurements = jsonObject.getJSONArray("measurements");
            // measurement values are numeric, so convert rather than cast
            return measurements.getJSONObject(0).getString("value");
        }
        return "UNKNOW";
    }

}
