/*
 * Gives clients shared helpers. They fill URL templates with the app's credentials, parse JSON
 * replies, check template-message input, and build the message body. They also fetch a new access
 * token and store it in Redis with a shortened lifetime. Every helper reads the wechatApp and
 * jedisPool fields, which a subclass sets before calling them.
 */
package com.valratix.wechat.service.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valratix.wechat.service.config.WechatAppInfo;
import com.valratix.wechat.service.expection.WechatClientException;
import com.valratix.wechat.service.pojo.SendTemplateMessagePojo;
import com.valratix.wechat.service.utils.HttpUtil;

import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * 为每个客户端提供基础方法
 */
public class WechatApiClientBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(WechatApiClientBase.class);

    /**
     * Lifetime in seconds, used when the token reply has no expires_in.
     */
    protected static final long DEFAULT_ACCESS_TOKEN_EXPIRE = 7200L;

    /**
     * 静默授权地址
     */
    private static final String SLIENT_AUTH_URL_TEMP = "https://api.weixin.qq.com/sns/jscode2session?appid={0}&secret={1}&js_code={2}&grant_type=authorization_code";

    /**
     * 获取access_token的地址
     */
    private static String ACCESS_TOKEN_URL_TEMP = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid={0}&secret={1}";

    //发布模板消息
    private static String SEND_TEMPLATE_MESSAGE_URL_TEMP = "https://api.weixin.qq.com/cgi-bin/message/wxopen/template/send?access_token={0}";

    /**
     * Supplies the app id, the secret and the Redis key for the token.
     */
    protected WechatAppInfo wechatApp;
    
    protected JedisPool jedisPool;

    /**
     * 构建静默授权URL
     * @param code
     * @return
     */
    protected String getSlientAuthUrl(String code) {
        // MessageFormat puts string arguments in as they are, with no URL encoding, so the code
        // and the credentials go into the query string unchanged.
        return MessageFormat.format(SLIENT_AUTH_URL_TEMP, this.wechatApp.getAppId(), this.wechatApp.getAppSecret(),code);
    }

    /**
     * 构建微信token地址
     * @return
     *
     */
    protected String getAccessTokenUrl() {
        return MessageFormat.format(ACCESS_TOKEN_URL_TEMP, this.wechatApp.getAppId(),this.wechatApp.getAppSecret());
    }

    protected String getSendTemplateMessageUrl(String accessToken) {
        // Fills the token into the query string with no encoding.
        return MessageFormat.format(SEND_TEMPLATE_MESSAGE_URL_TEMP,accessToken);
    }
    
    /**
     * 解析http响应
     * @param response
     * @return 解析结果
     */
    protected JSONObject safeGetHttpResponse(String response) {
        // Both null and whitespace-only bodies are rejected here. Non-blank text that is not JSON
        // is left to the parser, which throws.
        if (StringUtils.isBlank(response)) {
            throw WechatClientException.HTTP_RESPONSE_ERROR;
        }
        return JSON.parseObject(response);
    }

    /**
     * 检查是否持有jedispool
     */
    protected void checkIsHaveJedis(){
        // Having no pool and having a closed pool raise the same exception.
        if (null==this.jedisPool) {
            throw WechatClientException.WECHAT_JEDISPOOL_CLOSED;
        }
        if (this.jedisPool.isClosed()) {
            throw WechatClientException.WECHAT_JEDISPOOL_CLOSED;
        }
    }

    /**
     * 检查生成模板消息参数
     * @param pojo
     */
    protected void checkSendTemplateMessagePojo(SendTemplateMessagePojo pojo) {
        // Only these three fields are required. datas, page and bigKeyIndex are optional and are
        // checked in buildSendTemplateMessage.
        if (null == pojo) {
            throw WechatClientException.SEND_TEMP_MSG_PARAMS_ERROR;
        }
        if (StringUtils.isBlank(pojo.getOpenid())) {
            throw WechatClientException.SEND_TEMP_MSG_PARAMS_ERROR;
        }
        if (StringUtils.isBlank(pojo.getFromid())) {
            throw WechatClientException.SEND_TEMP_MSG_PARAMS_ERROR;
        }
        if (StringUtils.isBlank(pojo.getTempid())) {
            throw WechatClientException.SEND_TEMP_MSG_PARAMS_ERROR;
        }
    }

    /**
     * 构建消息推送参数
     * @param pojo
     * @return
     */
    protected String buildSendTemplateMessage(SendTemplateMessagePojo pojo){
        JSONObject request = new JSONObject();
        List<String> datas = pojo.getDatas();
        // A null or empty list leaves out the whole "data" object.
        if (CollectionUtils.isNotEmpty(datas)) {
            JSONObject dataJson = new JSONObject();
            // Keys start at 1 while list indexes start at 0. For example, ["a","b"] becomes
            // {"keyword1":{"value":"a"},"keyword2":{"value":"b"}}.
            for (int i = 1; i <= datas.size(); i++) {
                String key = "keyword"+i;
                JSONObject value = new JSONObject();
                value.put("value",datas.get(i-1));
                dataJson.put(key,value);
            }
            request.put("data",dataJson);
        }
        if (StringUtils.isNotBlank(pojo.getPage())) {
            request.put("page",pojo.getPage());
        }
        // An index of 2 gives "keyword2.DATA". The index is not compared with the size of datas.
        if (null != pojo.getBigKeyIndex()) {
            String val = "keyword" + pojo.getBigKeyIndex() + ".DATA";
            request.put("emphasis_keyword",val);
        }
        // The required fields go in last. They are non-blank when this is reached through
        // sendTemplateMessage.
        request.put("touser",pojo.getOpenid());
        request.put("template_id",pojo.getTempid());
        request.put("form_id",pojo.getFromid());
        return request.toJSONString();
    }

    /**
     * 直接重微信服务器获取AccessToken
     * @param jedis
     * @return
     */
    protected String justGetAccessToken(Jedis jedis) {

            // The cache is not read here; each call makes a request to the server.
            String requestUrl = getAccessTokenUrl();
            String response = HttpUtil.get(requestUrl);
            JSONObject jsonResult = safeGetHttpResponse(response);
            String accessToken = jsonResult.getString("access_token");
            // A reply without a token, such as an error reply, throws instead of caching a blank
            // value.
            if (StringUtils.isBlank(accessToken)) {
                throw WechatClientException.ACCESS_TOKEN_NULL;
            }
            Long expireTime = jsonResult.getLong("expires_in");
            if (null == expireTime) {
                expireTime = DEFAULT_ACCESS_TOKEN_EXPIRE;
            }
            LOGGER.info("access_token out of time,do reget -> new access token fetched");
            //缩短redis过期时间
            int expireFinal = (int) (expireTime - 200);
            // The caller owns this connection, so it is not closed here.
            jedis.setex(this.wechatApp.getAccessTokenKey(), expireFinal, accessToken);
            return accessToken;
    }
}
