/*
 * Checks that newInstance keeps the constant's code while giving the new exception its own
 * message, e.g. "status {0}" with 502 gives "status 502", and leaves the constant's message
 * unchanged.
 */
package com.valratix.wechat.service.expection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WechatClientExceptionTest {

    @Test
    public void newInstanceKeepsCodeWithNewMessage() {
        WechatClientException e = WechatClientException.HTTP_RESPONSE_ERROR.newInstance("status {0}", 502);
        assertEquals(10004, e.code);
        assertEquals("status 502", e.getMessage());
        assertEquals("status 502", e.msg);
        assertEquals("http请求异常", WechatClientException.HTTP_RESPONSE_ERROR.getMessage());
    }
}
