/*
 * Holds the purchase-proof fields as a plain bean. BasePayActivity.verifyPayResult reads every
 * getter except getOrderNum, because it takes the order number as its own argument.
 */
package com.draviza.sdk.model;

/**
 * The proof of a store purchase that the server verifies for an order (BasePayActivity.verifyPayResult).
 */
public class UploadPayInfo {
    /**
     * Not sent by verifyPayResult, which uses its orderNum parameter instead.
     */
    private String orderNum;
    /**
     * This field and the ones below it are each sent under a key of the same name; a null one is
     * left out of the request.
     */
    private String payResult;
    private String payToken;
    private String signature;
    private String channelOrderNum;
    private String purchaseDate;
    private String protocolVersion;
    /**
     * Sent as "oneStoreVersion" together with protocolVersion, and likewise omitted when null.
     */
    private String oneStoreVersion;

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }

    public String getPayToken() {
        return payToken;
    }

    public void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getChannelOrderNum() {
        return channelOrderNum;
    }

    public void setChannelOrderNum(String channelOrderNum) {
        this.channelOrderNum = channelOrderNum;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getOneStoreVersion() {
        return oneStoreVersion;
    }

    public void setOneStoreVersion(String oneStoreVersion) {
        this.oneStoreVersion = oneStoreVersion;
    }
}
