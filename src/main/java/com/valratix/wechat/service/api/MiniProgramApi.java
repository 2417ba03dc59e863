package com.valratix.wechat.service.api;

import com.valratix.wechat.service.pojo.SendTemplateMessagePojo;
import com.valratix.wechat.service.pojo.SlientAuthResult;

/**
 * 小程序接口
 */
public interface MiniProgramApi {
    
    /**
     * 静默授权接口
     * @param code
     * @return 授权结果
     */
    SlientAuthResult slientAuth(String code);

    /**
     * 获取access_token
     * @return
     */
    String getAccessToken();

    /**
     * 发送模板消息
     * @param sendTemplateMessagePojo
     * @return
     * @throws Exception
     */
    boolean sendTemplateMessage(SendTemplateMessagePojo sendTemplateMessagePojo) throws Exception;
    
}
