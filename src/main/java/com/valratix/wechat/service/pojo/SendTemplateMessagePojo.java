/*
 * Carries one template message to send: recipient openid, form id, template id, target page,
 * keyword values and which keyword to emphasise. As the client tests show, openid, fromid and
 * tempid are required and become touser, form_id and template_id, while page, datas and
 * bigKeyIndex are optional and are left out of the request body when unset.
 */
package com.valratix.wechat.service.pojo;

import java.util.List;

/**
 * 模板消息推送参数
 */
public class SendTemplateMessagePojo {

    private String openid;

    private String fromid;

    private String tempid;

    private String page;

    /**
     * Values of keyword1..keywordN, in order.
     */
    private List<String> datas;

    /**
     * 1-based index of the emphasised keyword.
     */
    private Integer bigKeyIndex;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getTempid() {
        return tempid;
    }

    public void setTempid(String tempid) {
        this.tempid = tempid;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public List<String> getDatas() {
        return datas;
    }

    /**
     * The list is stored as given; with apple, 3, paid the request's data object holds keyword1 to
     * keyword3, each as {value}.
     */
    public void setDatas(List<String> datas) {
        this.datas = datas;
    }

    /**
     * Index 2 yields emphasis_keyword keyword2.DATA.
     */
    public Integer getBigKeyIndex() {
        return bigKeyIndex;
    }

    public void setBigKeyIndex(Integer bigKeyIndex) {
        this.bigKeyIndex = bigKeyIndex;
    }

    @Override
    public String toString() {
        return "SendTemplateMessagePojo{openid=" + openid + ", fromid=" + fromid + ", tempid=" + tempid
                + ", page=" + page + ", datas=" + datas + ", bigKeyIndex=" + bigKeyIndex + "}";
    }
}
