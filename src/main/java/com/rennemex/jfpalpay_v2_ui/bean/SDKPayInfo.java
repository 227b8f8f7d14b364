/*
 * Carries the order, merchant, customer, location and amount data for one SDK payment as plain
 * strings, with getters and setters and no logic. Most fields start as "", so getters return empty
 * text rather than null until set. nfcSnCode starts with a preset value, and sysTerminalCode,
 * snCode and activityId start null. Values are stored exactly as passed, with no trimming, parsing
 * or validation, so amount and coordinates stay text. An instance travels inside SDKPayInfo2
 * through its payInfo field.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import java.io.Serializable;

/**
 * Serializable is needed because SDKPayInfo2 holds this object as a field; serializing an
 * SDKPayInfo2 with a non-null payInfo would otherwise fail with NotSerializableException.
 */
public class SDKPayInfo implements Serializable {

    //系统订单号
    private String sysOrderId  = "";
    //商户信息
    private String merchantMessage = "";
    //合作商客户手机号
    private String mobileNo = "";
    //分享的手机号
    private String fromMobileNo = "";
    //商户编号
    private String merchantCode = "";
    /**
     * Starts as "" like its neighbours, so getFromMerchantCode returns empty text until set.
     */
    private String fromMerchantCode = "";
    //合作商编号
    private String orgCode = "";
    //商品描述
    private String goodsDesc = "";
    //商户名称
    private String merchantName = "";
    //请求令牌值
    private String authCode = "";
    //经度
    private String longitude = "";
    //纬度
    private String latitude = "";
    //城市
    private String city = "";
    //实际交易金额
    private String amount = "";
    //支付类型
    private String payType = "";
    //合作商订单号
    private String merchantOrderId = "";
    //合作商用户银行卡信息
    private String userBankList = "";
    //商户二消标识
    private String secondToFlag= "";
    //再次刷卡标识
    private String reOrPayFlag = "";
    //NFC终端SN
    private String nfcSnCode = "F2064100000100001394";
    //SDK支付业务码
    private String bizCode = "";
    //终端设备编码
    private String sysTerminalCode;
    //设备唯一号
    private String snCode;
    /**
     * Starts null, unlike most fields here, and changes only through setActivityId.
     */
    private String activityId;

    /**
     * Returns null if setActivityId was never called.
     */
    public String getActivityId() {
        return activityId;
    }

    public String getAmount() {
        return amount;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getBizCode() {
        return bizCode;
    }

    public String getCity() {
        return city;
    }

    public String getFromMerchantCode() {
        return fromMerchantCode;
    }

    public String getFromMobileNo() {
        return fromMobileNo;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getMerchantMessage() {
        return merchantMessage;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getMerchantOrderId() {
        return merchantOrderId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    /**
     * nfcSnCode has no setter and is never reassigned in this class, so this always returns its
     * initial value.
     */
    public String getNfcSnCode() {
        return nfcSnCode;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public String getPayType() {
        return payType;
    }

    public String getReOrPayFlag() {
        return reOrPayFlag;
    }

    public String getSecondToFlag() {
        return secondToFlag;
    }

    /**
     * Returns null until setSnCode is called, since snCode has no initial value.
     */
    public String getSnCode() {
        return snCode;
    }

    public String getSysOrderId() {
        return sysOrderId;
    }

    /**
     * Likewise returns null until setSysTerminalCode is called.
     */
    public String getSysTerminalCode() {
        return sysTerminalCode;
    }

    public String getUserBankList() {
        return userBankList;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    /**
     * Kept as text without parsing, so "12.50" and "1250" are each stored exactly as passed.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Takes the value as given; unlike NoCardInfo.setBizCode, no WK_ code is translated here.
     */
    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setFromMerchantCode(String fromMerchantCode) {
        this.fromMerchantCode = fromMerchantCode;
    }

    public void setFromMobileNo(String fromMobileNo) {
        this.fromMobileNo = fromMobileNo;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public void setMerchantMessage(String merchantMessage) {
        this.merchantMessage = merchantMessage;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setMerchantOrderId(String merchantOrderId) {
        this.merchantOrderId = merchantOrderId;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setReOrPayFlag(String reOrPayFlag) {
        this.reOrPayFlag = reOrPayFlag;
    }

    public void setSecondToFlag(String secondToFlag) {
        this.secondToFlag = secondToFlag;
    }

    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public void setSysOrderId(String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public void setSysTerminalCode(String sysTerminalCode) {
        this.sysTerminalCode = sysTerminalCode;
    }

    /**
     * userBankList is a single string, so any set of bank cards must already be encoded as text by
     * the caller.
     */
    public void setUserBankList(String userBankList) {
        this.userBankList = userBankList;
    }
}
