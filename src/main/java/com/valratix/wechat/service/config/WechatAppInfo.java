/*
 * Holds one WeChat app's credentials and optional display name, checked once at construction, plus
 * the Redis key under which its access token is cached.
 */
package com.valratix.wechat.service.config;

import com.valratix.wechat.service.expection.WechatClientException;

import org.apache.commons.lang3.StringUtils;

/**
 * 微信应用信息
 */
public class WechatAppInfo {

    private String appId;

    private String appSecret;

    private String appName;

    /**
     * Redis key of the cached access_token, set by setCache.
     */
    private String accessTokenKey;

    public WechatAppInfo(String appId, String appSecret) {
        this(appId, appSecret, null);
    }

    /**
     * Either credential being blank (null, empty or whitespace) throws the shared
     * CLIENT_INIT_PARAM_ERROR instance; appName may be null, which is what the two-argument
     * constructor passes.
     */
    public WechatAppInfo(String appId, String appSecret, String appName) {
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(appSecret)) {
            throw WechatClientException.CLIENT_INIT_PARAM_ERROR;
        }
        this.appId = appId;
        this.appSecret = appSecret;
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppName() {
        return appName;
    }

    public String getAccessTokenKey() {
        return accessTokenKey;
    }

    public void setAccessTokenKey(String accessTokenKey) {
        this.accessTokenKey = accessTokenKey;
    }
}
