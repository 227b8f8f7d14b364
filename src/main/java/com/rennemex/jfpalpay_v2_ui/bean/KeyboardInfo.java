/*
 * Holds one on-screen keyboard key as three strings: its display position, the value it enters and
 * a Base64 image of the key.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import java.io.Serializable;

/**
 * All fields start null and are stored as passed; nothing here checks the order or decodes the
 * image. SDKPayInfo2 keeps a list of these.
 */
public class KeyboardInfo implements Serializable {
    //客户端显示顺序
    private String order;
    //用户输入的值
    private String indexValue;
    //转换成Base64的图片
    private String imgBase64;

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getIndexValue() {
        return indexValue;
    }

    public void setIndexValue(String indexValue) {
        this.indexValue = indexValue;
    }

    public String getImgBase64() {
        return imgBase64;
    }

    public void setImgBase64(String imgBase64) {
        this.imgBase64 = imgBase64;
    }
}
