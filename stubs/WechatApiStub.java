/*
 * Stand-in for WeChat's server API, which these machines cannot reach; it is not WeChat. It serves
 * the endpoints that WechatApiClient calls, plus /stub/login in place of the mini program's own login,
 * and keeps its codes, openids and tokens in memory. Run:
 * java -cp "target/dependency/*" stubs/WechatApiStub.java PORT APPID:SECRET [APPID:SECRET ...]
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WechatApiStub {

    private static final Map<String, String> SECRETS = new HashMap<>();

    /** Codes issued and not yet used: code to {appid, user}. */
    private static final Map<String, String[]> CODES = new HashMap<>();

    /** Openids and tokens given out, each to its appid. */
    private static final Map<String, String> OPENIDS = new HashMap<>();

    private static final Map<String, String> TOKENS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] app = args[i].split(":", 2);
            SECRETS.put(app[0], app[1]);
        }
        // Without an executor the server handles one exchange at a time, so the maps need no locks.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", WechatApiStub::handle);
        server.start();
        System.out.println("WeChat API stand-in on port " + args[0] + " for apps " + SECRETS.keySet());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String appid = query.get("appid");
        JSONObject reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/stub/login":
                reply = SECRETS.containsKey(appid) ? null : error(40013, "invalid appid");
                if (reply == null) {
                    String code = UUID.randomUUID().toString().replace("-", "");
                    CODES.put(code, new String[] {appid, query.get("user")});
                    reply = new JSONObject().fluentPut("code", code);
                }
                break;
            case "/sns/jscode2session":
                // A code here lasts until it is used, with no time limit, unlike WeChat, where a
                // login code expires after a few minutes.
                String[] owner = CODES.remove(query.get("js_code"));
                reply = credentialError(query);
                if (reply == null && (owner == null || !owner[0].equals(appid))) {
                    reply = error(40029, "invalid code");
                }
                if (reply == null) {
                    String openid = "o" + UUID.nameUUIDFromBytes((appid + "/" + owner[1]).getBytes(StandardCharsets.UTF_8));
                    OPENIDS.put(openid, appid);
                    reply = new JSONObject().fluentPut("openid", openid)
                            .fluentPut("session_key", UUID.randomUUID().toString());
                }
                break;
            case "/cgi-bin/token":
                reply = credentialError(query);
                if (reply == null) {
                    // Each fetch adds a token, and earlier ones stay valid for the life of the
                    // process, unlike WeChat, where a token lapses after expires_in seconds and a
                    // new fetch soon voids the old one.
                    String token = UUID.randomUUID().toString().replace("-", "");
                    TOKENS.put(token, appid);
                    reply = new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 7200);
                }
                break;
            case "/cgi-bin/message/wxopen/template/send":
                reply = send(TOKENS.get(query.get("access_token")), exchange.getRequestBody());
                break;
            default:
                reply = error(404, "no such endpoint");
        }
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject send(String app, InputStream in) throws IOException {
        JSONObject message = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
        if (app == null) {
            return error(40001, "invalid access_token");
        }
        if (message == null || !app.equals(OPENIDS.get(message.getString("touser")))) {
            return error(40003, "invalid openid");
        }
        // Any non-blank template_id and form_id pass here, whereas WeChat also rejects a template
        // the app has not added.
        if (blank(message.getString("template_id"))) {
            return error(40037, "invalid template_id");
        }
        if (blank(message.getString("form_id"))) {
            return error(41028, "invalid form_id");
        }
        System.out.println("accepted for app " + app + ": touser=" + message.get("touser")
                + " template_id=" + message.get("template_id") + " page=" + message.get("page")
                + " data=" + message.get("data") + " emphasis_keyword=" + message.get("emphasis_keyword"));
        return error(0, "ok");
    }

    private static JSONObject credentialError(Map<String, String> query) {
        String secret = SECRETS.get(query.get("appid"));
        if (secret == null) {
            return error(40013, "invalid appid");
        }
        return secret.equals(query.get("secret")) ? null : error(40125, "invalid appsecret");
    }

    private static JSONObject error(int code, String msg) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("errmsg", msg);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
