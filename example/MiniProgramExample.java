/*
 * Runs every job of the library once, as a mini program's back end would. Run (example/run.sh does):
 * java -cp "target/classes:target/dependency/*" -Dwechat.api.host=http://127.0.0.1:PORT \
 *     example/MiniProgramExample.java appId appSecret code redisPort item...
 */
import com.valratix.wechat.service.client.WechatApiClient;
import com.valratix.wechat.service.expection.WechatClientException;
import com.valratix.wechat.service.pojo.SendTemplateMessagePojo;
import com.valratix.wechat.service.pojo.SlientAuthResult;

import java.util.Arrays;

import redis.clients.jedis.JedisPool;

public class MiniProgramExample {

    public static void main(String[] args) throws Exception {
        // The pool points at a Redis on localhost whose port is the fourth argument, and
        // try-with-resources closes it however main ends.
        try (JedisPool jedisPool = new JedisPool("localhost", Integer.parseInt(args[3]))) {
            WechatApiClient client = new WechatApiClient(args[0], args[1], "Example shop");
            System.out.println("app name: " + client.getAppName());
            // Trades the mini program's login code for the user's openid and session key; a reply
            // WeChat rejects surfaces as a WechatClientException and ends in the catch below.
            SlientAuthResult auth = client.slientAuth(args[2]);
            System.out.println("openid: " + auth.getOpenid() + ", session key: " + auth.getSessionKey());
            // The cache must be set before getAccessToken, which fails with
            // WECHAT_JEDISPOOL_CLOSED when no open pool is set; the key includes the appId, so
            // each app has its own token entry.
            client.setCache("wechat:access_token:" + args[0], jedisPool);
            System.out.println("access token: " + client.getAccessToken());
            // The same call again reads back the token the first call stored in Redis, so WeChat
            // is asked only once.
            System.out.println("access token, from Redis: " + client.getAccessToken());
            SendTemplateMessagePojo message = new SendTemplateMessagePojo();
            message.setOpenid(auth.getOpenid());
            // The timestamp gives each run a different form id; a blank one would be rejected
            // before any request is made.
            message.setFromid("form-" + System.currentTimeMillis());
            message.setTempid("order-shipped");
            message.setPage("pages/order/detail");
            // Arguments from the fifth on become keyword1, keyword2 and so on, so the items apple
            // 3 send keyword1=apple and keyword2=3.
            message.setDatas(Arrays.asList(args).subList(4, args.length));
            // Index 1 makes keyword1.DATA the emphasised keyword.
            message.setBigKeyIndex(1);
            System.out.println("template message sent: " + client.sendTemplateMessage(message));
        } catch (WechatClientException e) {
            System.out.println("failed: " + e.getMessage());
            System.exit(1);
        }
    }
}
