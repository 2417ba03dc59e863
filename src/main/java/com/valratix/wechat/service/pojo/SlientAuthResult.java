/*
 * Immutable pair of openid and session key from a login-code exchange, set once in the
 * constructor.
 */
package com.valratix.wechat.service.pojo;

/**
 * 静默授权结果
 */
public class SlientAuthResult {

    private String openid;

    private String sessionKey;

    public SlientAuthResult(String openid, String sessionKey) {
        this.openid = openid;
        this.sessionKey = sessionKey;
    }

    public String getOpenid() {
        return openid;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
