/*
 * Runtime exception that carries a numeric code and a formatted message. The public constants are
 * single shared instances, thrown as they are by the client classes. newInstance makes a fresh
 * exception with the same code and a new message.
 */
package com.valratix.wechat.service.expection;

import java.text.MessageFormat;

public class WechatClientException extends RuntimeException {

    /**
     * Each constant is built once at class load, so its stack trace shows class setup, not the
     * place where it is thrown.
     */
    public static final WechatClientException CLIENT_INIT_PARAM_ERROR = new WechatClientException(10001, "微信api客户端初始化参数错误");
    public static final WechatClientException SLIENT_AUTH_ERROR = new WechatClientException(10002, "微信静默授权异常");
    public static final WechatClientException SLIENT_AUTH_OPENID_NULL = new WechatClientException(10003, "微信静默授权openid为null");
    public static final WechatClientException HTTP_RESPONSE_ERROR = new WechatClientException(10004, "http请求异常");
    public static final WechatClientException ACCESS_TOKEN_NULL = new WechatClientException(10005, "获取的access_token为null");
    public static final WechatClientException SEND_TEMP_MSG_PARAMS_ERROR = new WechatClientException(10006, "服务消息推送入参错误");

    public static final WechatClientException WECHAT_JEDISPOOL_CLOSED = new WechatClientException(10099, "微信客户端未持有jedispool,无法实现缓存操作");

    protected String msg;

    protected int code;

    private WechatClientException(int code, String msgFormat, Object... args) {
        // The message is formatted twice, so the superclass message and msg hold the same text.
        super(MessageFormat.format(msgFormat, args));
        this.code = code;
        this.msg = MessageFormat.format(msgFormat, args);
    }

    /**
     * The constructors without a code leave code at 0 and msg null.
     */
    private WechatClientException() {
    }

    private WechatClientException(String message, Throwable cause) {
        super(message, cause);
    }

    private WechatClientException(Throwable cause) {
        super(cause);
    }

    private WechatClientException(String message) {
        super(message);
    }

    /**
     * Keeps this instance's code. For example, SLIENT_AUTH_ERROR.newInstance("bad {0}", "x") gives
     * code 10002 and the message "bad x".
     */
    public WechatClientException newInstance(String msgFormat, Object... args) {
        return new WechatClientException(this.code, msgFormat, args);
    }
}
