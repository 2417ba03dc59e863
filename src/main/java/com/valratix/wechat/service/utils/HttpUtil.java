/*
 * Sends GET or JSON POST requests over HttpURLConnection and returns the response body as text, or
 * null on any non-200 status or I/O failure, logging the cause. Both public methods funnel into
 * request. That method first redirects URLs on WeChat's API host to the host in the
 * wechat.api.host property when it is set, so tests and local runs can aim at a local server.
 */
package com.valratix.wechat.service.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http请求工具
 */
public class HttpUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * Scheme and host of WeChat's API, replaced by the system property wechat.api.host when it is set.
     */
    private static final String WECHAT_API_HOST = "https://api.weixin.qq.com";

    /**
     * GET请求
     * @param url
     * @return 响应体，失败时为null
     */
    public static String get(String url) {
        return request("GET", url, null);
    }

    /**
     * POST一个UTF-8的JSON请求体
     * @param url
     * @param json
     * @return 响应体，失败时为null
     */
    public static String postJson(String url, String json) {
        return request("POST", url, json);
    }

    private static String request(String method, String url, String body) {
        // The property is read on every call, so setting or clearing it at run time takes effect
        // on the next request.
        String host = System.getProperty("wechat.api.host");
        if (StringUtils.isNotBlank(host)) {
            url = StringUtils.replaceOnce(url, WECHAT_API_HOST, host);
        }
        // The query may carry the app secret, so logs show the address without it.
        String address = StringUtils.substringBefore(url, "?");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // A null body means no output at all; the body must be written before getResponseCode,
            // which is what sends the request.
            if (null != body) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                LOGGER.info("http {} {} answered status {}", method, address, status);
                return null;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are rejoined with a line feed, so CRLF endings and a trailing newline in
                // the reply are not kept.
                return reader.lines().collect(Collectors.joining("\n"));
            }
        } catch (IOException e) {
            LOGGER.info("http {} {} failed", method, address, e);
            return null;
        }
    }
}
