/*
 * Client for one mini-program that turns a login code into an openid and session key, gets an
 * access token, and sends template messages. URL building, reply parsing, input checks and the
 * token fetch all come from WechatApiClientBase. The inherited wechatApp holds the credentials.
 * The inherited jedisPool holds the Redis pool. setCache must run before getAccessToken or
 * sendTemplateMessage, since both need the pool and the token key, or checkIsHaveJedis throws.
 */
package com.valratix.wechat.service.client;

import com.alibaba.fastjson.JSONObject;
import com.valratix.wechat.service.api.CommonApi;
import com.valratix.wechat.service.api.MiniProgramApi;
import com.valratix.wechat.service.config.WechatAppInfo;
import com.valratix.wechat.service.expection.WechatClientException;
import com.valratix.wechat.service.pojo.SendTemplateMessagePojo;
import com.valratix.wechat.service.pojo.SlientAuthResult;
import com.valratix.wechat.service.utils.HttpUtil;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class WechatApiClient extends WechatApiClientBase implements MiniProgramApi, CommonApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(WechatApiClient.class);
    
    
    public WechatApiClient(String appId, String appSecret) {
        this.wechatApp = new WechatAppInfo(appId, appSecret);
    }

    /**
     * Only this constructor passes an app name, which getAppName later returns.
     */
    public WechatApiClient(String appId, String appSecret,String appName) {
        this.wechatApp = new WechatAppInfo(appId, appSecret,appName);
    }
    
    /**
     * 设置缓存
     * @param accessTokenKey
     * @param jedisPoolInstance
     */
    public void setCache(String accessTokenKey, JedisPool jedisPoolInstance) {
        // The pool and the key are both read by getAccessToken and by justGetAccessToken, so they
        // must be set together.
        this.jedisPool = jedisPoolInstance;
        this.wechatApp.setAccessTokenKey(accessTokenKey);
    }

    @Override
    public String getAppName() {
        return wechatApp.getAppName();
    }

    @Override
    public SlientAuthResult slientAuth(String code) {
        String requestUrl = getSlientAuthUrl(code);
        String response = HttpUtil.get(requestUrl);
        // A blank reply body throws HTTP_RESPONSE_ERROR here, before any field is read.
        JSONObject jsonResult = safeGetHttpResponse(response);
        //微信静默授权结果
        String openid = jsonResult.getString("openid");
        String sessionKey = jsonResult.getString("session_key");
        String errmsg = jsonResult.getString("errmsg");
        String errcode = jsonResult.getString("errcode");
        // A reply carrying any errcode or errmsg counts as failure and is logged with the code.
        // This check runs before openid is looked at.
        if (StringUtils.isNotBlank(errcode)||StringUtils.isNotBlank(errmsg)) {
            LOGGER.info(MessageFormat.format("微信静默授权返回失败，code={0},errorCode={1},errorCode={2}", code, errcode, errmsg));
            throw WechatClientException.SLIENT_AUTH_ERROR;
        }
        // A reply with no error fields but also no openid still fails, with its own exception.
        // sessionKey is not checked and may be null.
        if (StringUtils.isBlank(openid)) {
            throw WechatClientException.SLIENT_AUTH_OPENID_NULL;
        }
        return new SlientAuthResult(openid, sessionKey);
    }

    @Override
    public String getAccessToken() {
        checkIsHaveJedis();
        // The connection is borrowed here and passed on to justGetAccessToken, so a cache miss
        // writes the new token over the same connection.
        Jedis jedis = this.jedisPool.getResource();
        try {
            String accessToken = jedis.get(this.wechatApp.getAccessTokenKey());
            // A missing or expired key reads as blank and triggers a fresh fetch from the server.
            if (StringUtils.isBlank(accessToken)) {
                return justGetAccessToken(jedis);
            }
            return accessToken;
        } finally {
            // The close in finally returns the connection to the pool, even when the fetch throws.
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    @Override
    public boolean sendTemplateMessage(SendTemplateMessagePojo sendTemplateMessagePojo) throws Exception {
        // Validation comes before the cache or the network is touched, so a missing openid, fromid
        // or tempid throws without any request being made.
        checkSendTemplateMessagePojo(sendTemplateMessagePojo);
        String requestBody = buildSendTemplateMessage(sendTemplateMessagePojo);
        // The token comes through the cache, so a cached token is used until its Redis entry
        // expires.
        String accessToken = this.getAccessToken();
        String requestUrl = getSendTemplateMessageUrl(accessToken);
        String response = HttpUtil.postJson(requestUrl, requestBody);
        JSONObject jsonResult = safeGetHttpResponse(response);
        Integer errorCode = jsonResult.getInteger("errcode");
        String errorMsg = jsonResult.getString("errmsg");
        // A missing errcode or errcode 0 counts as success. A non-zero code is logged and reported
        // as false, not thrown.
        if (null != errorCode && errorCode != 0) {
            LOGGER.info(MessageFormat.format("微信发送消息推送失败，params={0},errorCode={1},errorCode={2}",
                    sendTemplateMessagePojo, errorCode, errorMsg));
            return false;
        }
        return true;
    }

}
