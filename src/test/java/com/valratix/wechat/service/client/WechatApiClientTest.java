/*
 * Exercises WechatApiClient end to end against MockWebServer as WeChat and an in-process
 * jedis-mock Redis. setUp points HttpUtil at the mock server through the wechat.api.host property
 * and builds a fresh client, pool and Redis for each test. tearDown closes them and clears the
 * property so it does not leak into other tests. Each test queues canned replies with reply, which
 * the mock serves in order, then checks the result, the recorded path or JSON body, and the Redis
 * value and TTL.
 */
package com.valratix.wechat.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.fppt.jedismock.RedisServer;
import com.valratix.wechat.service.expection.WechatClientException;
import com.valratix.wechat.service.pojo.SendTemplateMessagePojo;
import com.valratix.wechat.service.pojo.SlientAuthResult;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Runs each job through WechatApiClient, with MockWebServer as WeChat and jedis-mock as Redis.
 */
public class WechatApiClientTest {

    /**
     * As a JUnit rule the server starts before each test and shuts down after it, so its port is
     * already known in setUp.
     */
    @Rule
    public final MockWebServer wechat = new MockWebServer();

    private RedisServer redis;

    private JedisPool jedisPool;

    private WechatApiClient client;

    @Before
    public void setUp() throws Exception {
        System.setProperty("wechat.api.host", "http://" + wechat.getHostName() + ":" + wechat.getPort());
        redis = RedisServer.newRedisServer().start();
        jedisPool = new JedisPool(redis.getHost(), redis.getBindPort());
        client = new WechatApiClient("app1", "secret1", "Shop");
    }

    @After
    public void tearDown() throws Exception {
        jedisPool.close();
        redis.stop();
        System.clearProperty("wechat.api.host");
    }

    @Test
    public void setUpChecksCredentialsAndKeepsName() {
        assertFails(WechatClientException.CLIENT_INIT_PARAM_ERROR, () -> new WechatApiClient(" ", "secret1"));
        assertFails(WechatClientException.CLIENT_INIT_PARAM_ERROR, () -> new WechatApiClient("app1", null, "Shop"));
        assertEquals("Shop", client.getAppName());
    }

    @Test
    public void slientAuthExchangesCode() throws Exception {
        reply("{\"openid\":\"o1\",\"session_key\":\"k1\"}");
        SlientAuthResult result = client.slientAuth("c1");
        assertEquals("o1", result.getOpenid());
        assertEquals("k1", result.getSessionKey());
        assertEquals("/sns/jscode2session?appid=app1&secret=secret1&js_code=c1&grant_type=authorization_code",
                wechat.takeRequest().getPath());
    }

    @Test
    public void slientAuthFailures() {
        // In order: an errcode fails even beside an openid, an errmsg alone fails, a reply without
        // openid gets its own error, and an empty body and a 500 status both count as an HTTP
        // failure, the latter because HttpUtil returns null for any non-200 status.
        reply("{\"errcode\":40029,\"openid\":\"o1\"}");
        assertFails(WechatClientException.SLIENT_AUTH_ERROR, () -> client.slientAuth("c1"));
        reply("{\"errmsg\":\"invalid code\"}");
        assertFails(WechatClientException.SLIENT_AUTH_ERROR, () -> client.slientAuth("c1"));
        reply("{\"session_key\":\"k1\"}");
        assertFails(WechatClientException.SLIENT_AUTH_OPENID_NULL, () -> client.slientAuth("c1"));
        reply("");
        assertFails(WechatClientException.HTTP_RESPONSE_ERROR, () -> client.slientAuth("c1"));
        wechat.enqueue(new MockResponse().setResponseCode(500).setBody("{\"openid\":\"o1\"}"));
        assertFails(WechatClientException.HTTP_RESPONSE_ERROR, () -> client.slientAuth("c1"));
    }

    @Test
    public void accessTokenNeedsOpenPool() {
        // No cache set, then a closed pool: both fail the same way and neither reaches WeChat, as
        // the request count of zero shows.
        assertFails(WechatClientException.WECHAT_JEDISPOOL_CLOSED, client::getAccessToken);
        jedisPool.close();
        client.setCache("token:app1", jedisPool);
        assertFails(WechatClientException.WECHAT_JEDISPOOL_CLOSED, client::getAccessToken);
        assertEquals(0, wechat.getRequestCount());
    }

    @Test
    public void accessTokenFetchedOnMissThenCached() throws Exception {
        client.setCache("token:app1", jedisPool);
        reply("{\"access_token\":\"t1\",\"expires_in\":3600}");
        assertEquals("t1", client.getAccessToken());
        assertEquals("/cgi-bin/token?grant_type=client_credential&appid=app1&secret=secret1",
                wechat.takeRequest().getPath());
        try (Jedis jedis = jedisPool.getResource()) {
            assertEquals("t1", jedis.get("token:app1"));
            // WeChat's 3600 seconds are stored with 200 taken off, so the entry expires in Redis
            // before the token does at WeChat.
            assertTtl(3400, jedis.ttl("token:app1"));
        }
        assertEquals("t1", client.getAccessToken());
        assertEquals(1, wechat.getRequestCount());
    }

    @Test
    public void accessTokenReplyRules() {
        client.setCache("token:app1", jedisPool);
        // A reply without access_token fails; one without expires_in succeeds and is cached as if
        // 7200 had been given, hence the 7000-second TTL.
        reply("{\"expires_in\":7200}");
        assertFails(WechatClientException.ACCESS_TOKEN_NULL, client::getAccessToken);
        reply("{\"access_token\":\"t2\"}");
        assertEquals("t2", client.getAccessToken());
        try (Jedis jedis = jedisPool.getResource()) {
            assertTtl(7000, jedis.ttl("token:app1"));
        }
    }

    @Test
    public void templateMessageChecksRequiredFieldsFirst() {
        client.setCache("token:app1", jedisPool);
        // Null message, empty openid, null fromid and blank tempid are each rejected before the
        // token is read or any request is made.
        assertFails(WechatClientException.SEND_TEMP_MSG_PARAMS_ERROR, () -> client.sendTemplateMessage(null));
        SendTemplateMessagePojo pojo = message();
        pojo.setOpenid("");
        assertFails(WechatClientException.SEND_TEMP_MSG_PARAMS_ERROR, () -> client.sendTemplateMessage(pojo));
        pojo.setOpenid("o1");
        pojo.setFromid(null);
        assertFails(WechatClientException.SEND_TEMP_MSG_PARAMS_ERROR, () -> client.sendTemplateMessage(pojo));
        pojo.setFromid("f1");
        pojo.setTempid(" ");
        assertFails(WechatClientException.SEND_TEMP_MSG_PARAMS_ERROR, () -> client.sendTemplateMessage(pojo));
        assertEquals(0, wechat.getRequestCount());
    }

    @Test
    public void templateMessagePostedWithToken() throws Exception {
        cacheToken("t1");
        reply("{\"errcode\":0,\"errmsg\":\"ok\"}");
        assertTrue(client.sendTemplateMessage(message()));
        RecordedRequest request = wechat.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/cgi-bin/message/wxopen/template/send?access_token=t1", request.getPath());
        JSONObject body = JSON.parseObject(request.getBody().readUtf8());
        assertEquals("o1", body.getString("touser"));
        assertEquals("tpl1", body.getString("template_id"));
        assertEquals("f1", body.getString("form_id"));
        assertEquals("pages/index", body.getString("page"));
        assertEquals("keyword2.DATA", body.getString("emphasis_keyword"));
        assertEquals(JSON.parseObject("{\"keyword1\":{\"value\":\"apple\"},\"keyword2\":{\"value\":\"3\"},"
                + "\"keyword3\":{\"value\":\"paid\"}}"), body.getJSONObject("data"));
    }

    @Test
    public void templateMessageRejectedOrBare() throws Exception {
        cacheToken("t1");
        SendTemplateMessagePojo pojo = new SendTemplateMessagePojo();
        pojo.setOpenid("o1");
        pojo.setFromid("f1");
        pojo.setTempid("tpl1");
        reply("{\"errcode\":40037,\"errmsg\":\"invalid template_id\"}");
        // errcode 40037 makes the send return false rather than throw, and a message with only the
        // required fields is posted with no page, data or emphasis_keyword.
        assertFalse(client.sendTemplateMessage(pojo));
        assertEquals(JSON.parseObject("{\"touser\":\"o1\",\"template_id\":\"tpl1\",\"form_id\":\"f1\"}"),
                JSON.parseObject(wechat.takeRequest().getBody().readUtf8()));
        // A reply without errcode counts as success.
        reply("{\"errmsg\":\"ok\"}");
        assertTrue(client.sendTemplateMessage(pojo));
    }

    private SendTemplateMessagePojo message() {
        SendTemplateMessagePojo pojo = new SendTemplateMessagePojo();
        pojo.setOpenid("o1");
        pojo.setFromid("f1");
        pojo.setTempid("tpl1");
        pojo.setPage("pages/index");
        pojo.setDatas(Arrays.asList("apple", "3", "paid"));
        pojo.setBigKeyIndex(2);
        return pojo;
    }

    private void cacheToken(String token) {
        client.setCache("token:app1", jedisPool);
        try (Jedis jedis = jedisPool.getResource()) {
            // Seeding Redis directly makes the client skip the token fetch, so the only queued
            // reply is the one for the send.
            jedis.setex("token:app1", 600, token);
        }
    }

    private void reply(String body) {
        wechat.enqueue(new MockResponse().setBody(body));
    }

    private static void assertTtl(long expected, long ttl) {
        // The TTL may tick down while the test runs, so up to five seconds below the expected
        // value passes; e.g. expected 3400 accepts 3396 to 3400.
        assertTrue("ttl " + ttl, ttl <= expected && ttl > expected - 5);
    }

    private static void assertFails(WechatClientException expected, ThrowingRunnable call) {
        // assertSame rather than assertEquals: the client must throw the exact shared constant,
        // not a copy made by newInstance.
        assertSame(expected, assertThrows(WechatClientException.class, call));
    }
}
