/*
 * Holds the printed details of one card transaction slip as strings: terminal, merchant, issuing
 * and acquiring bank, card number, transaction type, expiry, card association, number, time,
 * amount and platform order id. Each of these fields starts as "", so getters return empty text
 * until set. Setters store values unchanged, without formatting or validation. SDKPayInfo2 holds
 * one of these as its model.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import java.io.Serializable;

/**
 * Must stay Serializable because SDKPayInfo2 holds it in its model field and is itself serialized.
 */
public class SalesSlipInfo implements Serializable{
    //终端号
    private String terminalId = "";
    //商户号
    private String merchantNo = "";
    //商户名称
    private String merchantName = "";
    //发卡行
    private String issuingBank = "";
    //收单行
    private String acquiringBank = "";
    //卡号
    private String cardNo = "";
    //交易类型
    private String transactionType = "";
    //有效期
    private String expiry = "";
    //银行卡组织
    private String bankcardAssociation = "";
    //授权号
    private String selectNo = "";
    //交易时期
    private String dateTime = "";
    //交易金额
    private String amount = "";
    //平台订单号
    private String payOrderId = "";

    private byte[] userSign = null;



    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getIssuingBank() {
        return issuingBank;
    }

    public void setIssuingBank(String issuingBank) {
        this.issuingBank = issuingBank;
    }

    public String getAcquiringBank() {
        return acquiringBank;
    }

    public void setAcquiringBank(String acquiringBank) {
        this.acquiringBank = acquiringBank;
    }

    public String getCardNo() {
        return cardNo;
    }

    /**
     * Stores the card number exactly as passed; no masking or formatting is applied here.
     */
    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getBankcardAssociation() {
        return bankcardAssociation;
    }

    public void setBankcardAssociation(String bankcardAssociation) {
        this.bankcardAssociation = bankcardAssociation;
    }

    public String getSelectNo() {
        return selectNo;
    }

    public void setSelectNo(String selectNo) {
        this.selectNo = selectNo;
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * dateTime is free text; no date format is parsed or enforced.
     */
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Kept as text, so "0.01" stays "0.01" with no rounding or conversion.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPayOrderId() {
        return payOrderId;
    }

    /**
     * Passing null replaces the "" default, so getPayOrderId then returns null; the same holds for
     * every setter here.
     */
    public void setPayOrderId(String payOrderId) {
        this.payOrderId = payOrderId;
    }
}
