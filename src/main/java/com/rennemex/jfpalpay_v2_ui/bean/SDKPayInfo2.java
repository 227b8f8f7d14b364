/*
 * Bundles what one card payment needs at once: the SDKPayInfo order data, card data and password,
 * key arrays, keyboard layout, signature image bytes, the sales slip model and NFC settings.
 * Getters and setters store and return values unchanged, with no checks. Arrays and the keyboard
 * list are kept by reference, so later changes the caller makes through the same array or list
 * show up here.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import java.io.Serializable;
import java.util.List;

public class SDKPayInfo2 implements Serializable {

	/**
	 * A fixed serialVersionUID keeps the stream class identity from changing each time the class
	 * is recompiled with edits.
	 */
	private static final long serialVersionUID = 1L;
	//签名文件
	private String path = "";
	//支付类型
	private String payMethod ="1" ;
	private String transNo;

	private SDKPayInfo payInfo;
	/**
	 * mobileUUID is never reassigned in this class, so getMobileUUID always returns this initial
	 * value.
	 */
	private String mobileUUID = "0000000000000000";
	//密钥和密文数组
	private String[] rndArray;
	/**
	 * 银行卡信息
	 */
	private String cardInfo = "";
	/**
	 * 银行卡密码
	 */
	private String cardPassword  = "";
	//支付金额
	private String amount;
	/**
	 * 密码类型
	 */
	private String passwordType = "2";
	/**
	 * SalesSlipInfo and KeyboardInfo must stay Serializable, because this object carries them
	 * through model and keyboards when it is serialized.
	 */
	private SalesSlipInfo model;
	private String merchantOrderId;
	//订单有效期
	private String orderValidityPeriod;
	//NFC终端密钥
	private String nfcTerminalKey;
	/**
	 * keyboards and signBitmapByte start null, so their getters return null until set.
	 */
	private List<KeyboardInfo> keyboards = null;
	private byte[] signBitmapByte = null;
	private boolean isAllowReadNfc = false;
	private String sysOrderId;
	private String isNfc;

	public void setPayInfo(SDKPayInfo payInfo) {
		this.payInfo = payInfo;
	}

	public void setModel(SalesSlipInfo model) {
		this.model = model;
	}

	public void setOrderValidityPeriod(String orderValidityPeriod) {
		this.orderValidityPeriod = orderValidityPeriod;
	}

	public void setKeyboards(List<KeyboardInfo> keyboards) {
		this.keyboards = keyboards;
	}

	/**
	 * Bean-style pair for the property allowReadNfc, backed by the field isAllowReadNfc, which
	 * defaults to false.
	 */
	public void setAllowReadNfc(boolean allowReadNfc) {
		isAllowReadNfc = allowReadNfc;
	}

	public void setSignBitmapByte(byte[] signBitmapByte) {
		this.signBitmapByte = signBitmapByte;
	}

	/**
	 * Stores the caller's array itself, not a copy.
	 */
	public void setRndArray(String[] rndArray) {
		this.rndArray = rndArray;
	}

	public boolean isAllowReadNfc() {
		return isAllowReadNfc;
	}

	public void setTransNo(String transNo) {
		this.transNo = transNo;
	}

	public String[] getRndArray() {
		return rndArray;
	}

	public String getOrderValidityPeriod() {
		return orderValidityPeriod;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public String getTransNo() {
		return transNo;
	}

	public void setMerchantOrderId(String merchantOrderId) {
		this.merchantOrderId = merchantOrderId;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public SDKPayInfo getPayInfo() {
		return payInfo;
	}

	public void setCardInfo(String cardInfo) {
		this.cardInfo = cardInfo;
	}

	public String getAmount() {
		return amount;
	}

	public void setCardPassword(String cardPassword) {
		this.cardPassword = cardPassword;
	}

	public String getCardInfo() {
		return cardInfo;
	}

	public void setPasswordType(String passwordType) {
		this.passwordType = passwordType;
	}

	public String getCardPassword() {
		return cardPassword;
	}

	public void setSysOrderId(String sysOrderId) {
		this.sysOrderId = sysOrderId;
	}

	public String getPasswordType() {
		return passwordType;
	}

	public void setNfcTerminalKey(String nfcTerminalKey) {
		this.nfcTerminalKey = nfcTerminalKey;
	}

	public String getSysOrderId() {
		return sysOrderId;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<KeyboardInfo> getKeyboards() {
		return keyboards;
	}

	public String getPath() {
		return path;
	}

	public byte[] getSignBitmapByte() {
		return signBitmapByte;
	}

	public String getMobileUUID() {
		return mobileUUID;
	}

	public SalesSlipInfo getModel() {
		return model;
	}
}
