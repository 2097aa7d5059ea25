/*
 * Records a service instance's registration in Redis: its REST and Dubbo route maps, an index from
 * route key to application, a JSON snapshot of the instance, its cluster weight, and entries for
 * each registry address. register writes the per-application data first, then calls addRegister
 * with the same ServerInfoVo, so the registry entries carry the same time string as the snapshot.
 * Every Redis call is passed the registration's env value.
 */
package com.teldatro.knife.core.service;

import com.alibaba.fastjson.JSONObject;
import com.teldatro.boot.core.entity.RegisterInfo;
import com.teldatro.boot.kit.date.DateKit;
import com.teldatro.boot.kit.lang.StrKit;
import com.teldatro.knife.core.handler.RegisterHandler;
import com.teldatro.knife.core.helper.RedisHelper;
import com.teldatro.knife.core.model.ServerInfoVo;
import com.teldatro.knife.core.service.itf.RegisterService;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class RegisterServiceImpl implements RegisterService {

    @Resource
    private RedisHelper redisHelper;

    /**
     * The route maps must be non-null, and the IP must contain a '/', because the text after the
     * first '/' becomes the host of the actuator URL.
     */
    @Override
    public void register(RegisterInfo registerInfo) {
        // 服务注册信息
        ServerInfoVo serverInfo = new ServerInfoVo();

        Map<String, String> routeUrlMap = registerInfo.getRouteUrlMap();
        Map<String, String> routeDubboMap = registerInfo.getRouteDubboMap();

        String registerAddress = registerInfo.getRegisterAddress();
        String applicationName = registerInfo.getApplicationName();
        // 设置服务基本信息
        serverInfo.setServerName(applicationName).setRegisterAddress(StrKit.isNotEmpty(registerAddress) ? registerAddress : "---").setAddress(registerInfo.getIp()).setStatus("UP").setTime(DateKit.DateTime2Str(new Date(), DateKit.getTimeFormat())).setActuatorUrl(new StringBuilder("http://").append(registerInfo.getIp().split("/")[1]).append("/actuator").toString());

        // Created only when needed, so MT-APP is written only if at least one REST or Dubbo route
        // was added; it maps each route key to this application.
        Map<String, String> mtAndAppMap = null;
        // 添加rest服务信息
        if (routeUrlMap.size() > 0) {
            // Each route map goes both to an application-specific hash and to a shared hash, so a
            // shared field with the same route key as another application's is overwritten.
            redisHelper.hmset("REST:" + applicationName, routeUrlMap, registerInfo.getEnv());
            redisHelper.hmset("REST", routeUrlMap, registerInfo.getEnv());
            if (mtAndAppMap == null) {
                mtAndAppMap = new HashMap<>();
            }
            mtAndAppMap.putAll(routeUrlMap.keySet().stream().collect(Collectors.toMap(Function.identity(), value -> applicationName)));
        }
        // 添加rpc服务信息
        if (StrKit.isNotEmpty(registerAddress) && routeDubboMap.size() > 0) {
            // Dubbo routes are stored only when a registry address is present, even if the Dubbo
            // map is non-empty.
            redisHelper.hmset("DUBBO:" + applicationName, routeDubboMap, registerInfo.getEnv());
            redisHelper.hmset("DUBBO", routeDubboMap, registerInfo.getEnv());
            if (mtAndAppMap == null) {
                mtAndAppMap = new HashMap<>();
            }
            mtAndAppMap.putAll(routeDubboMap.keySet().stream().collect(Collectors.toMap(Function.identity(), value -> applicationName)));
        }
        if (mtAndAppMap != null) {
            redisHelper.hmset("MT-APP", mtAndAppMap, registerInfo.getEnv());
        }
        // 保存应用服务详细信息
        redisHelper.hset("APP-INFO:" + applicationName, registerInfo.getIp(), JSONObject.toJSONString(serverInfo), registerInfo.getEnv());

        // Removes this IP from the application's APP-INFO-BACK hash right after its live APP-INFO
        // entry is saved.
        redisHelper.hdel("APP-INFO-BACK:" + applicationName, registerInfo.getIp(), registerInfo.getEnv());

        // 设置应用服务集群权重
        String weight = redisHelper.hget("CLUSTER:" + applicationName, registerInfo.getIp(), registerInfo.getEnv());
        // Leading zeros collapse into a single '0' prefix and the rest is made non-negative: '007'
        // becomes '07', '0' becomes '01' because the empty remainder defaults to 1, '-3' becomes
        // '3', and a missing weight becomes '1'. A non-numeric remainder makes Integer.valueOf
        // throw.
        String preKey = "";
        if (StrKit.isNotEmpty(weight) && weight.startsWith("0")) {
            do {
                weight = weight.replaceFirst("0", "");
            } while (weight.startsWith("0"));
            preKey = "0";
        }
        Integer value = Integer.valueOf(StrKit.isEmpty(weight) ? "1" : weight);
        value = value >= 0 ? value : value * -1;
        weight = preKey + value.toString();
        // 保存权重值，默认为1
        redisHelper.hset("CLUSTER:" + applicationName, registerInfo.getIp(), weight, registerInfo.getEnv());

        // 添加注册中心信息
        addRegister(registerInfo, serverInfo);

    }

    /**
     * For each address in the registry string, stores the instance under that registry, sets the
     * registry's weight, passes the registry key to RegisterHandler, and stores the reverse lookup
     * from registry to application.
     */
    private void addRegister(RegisterInfo registerInfo, ServerInfoVo serverInfo) {
        String registerAddress = registerInfo.getRegisterAddress();
        String applicationName = registerInfo.getApplicationName();
        // 1：注册中心注册消息
        if (StrKit.isNotEmpty(registerAddress)) {
            // 注册中心服务信息
            // REGISTER:<APP>:<REGISTER> <IP> <TIME>
            // CLUSTER:REGISTER:<APP>   <NAME>  1
            String registerType = registerAddress.contains("zookeeper://") ? "zookeeper://" : registerAddress.contains("eureka://") ? "eureka://" : "UNKNOW";
            String[] split = registerAddress.replace("zookeeper://", "").replace("?backup=", ",").replace("eureka://", "").split(",");
            Arrays.asList(split).stream().forEach(it -> {
                String regKey = registerType + it;
                String key = new StringBuilder("REGISTER:").append(applicationName).append(":").append(it).toString();
                // 1：注册中心具体服务列表信息
                redisHelper.hset(key, registerInfo.getIp(), serverInfo.getTime(), registerInfo.getEnv());
                // 2：注册中心服务权重信息
                String weight = redisHelper.hget("CLUSTER:REGISTER:" + applicationName, regKey, registerInfo.getEnv());

                // A stored weight that starts with '0' is left unchanged. Otherwise it is
                // rewritten as its absolute value, defaulting to 1, so '-2' becomes '2'.
                if (StrKit.isEmpty(weight) || !weight.startsWith("0")) {
                    Integer value = Integer.valueOf(StrKit.isEmpty(weight) ? "1" : weight);
                    value = value >= 0 ? value : value * -1;
                    redisHelper.hset("CLUSTER:REGISTER:" + applicationName, regKey, value.toString(), registerInfo.getEnv());
                }

                RegisterHandler.addRegister(regKey, redisHelper);
                String registerAppKey = new StringBuilder("REGISTER-APP:").append(it).append(":").append(applicationName).toString();
                // 3：注册中心反查应用服务信息
                redisHelper.hset(registerAppKey, registerInfo.getIp(), serverInfo.getTime(), registerInfo.getEnv());

            });
        }
    }

}
