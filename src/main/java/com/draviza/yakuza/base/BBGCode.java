/*
 * Integer result codes: zero for success, one for an expired session, and four-digit failure codes
 * grouped by feature, mostly in blocks of ten, where pay and share put cancel and fail on
 * consecutive values.
 */
package com.draviza.yakuza.base;

class BBGCode {
    /**
     * Only this code is zero, so any nonzero value marks some failure or cancellation.
     */
    public static final int SUCCESS = 0;
    /** Session 已过期 */
    public static final int SESSION_FAIL = 1;
    /** 初始化失败 */
    public static final int INIT_FAIL = 1000;
    /** 登录失败 */
    public static final int LOGIN_FAIL = 1010;
    /** 登出失败 */
    public static final int LOGOUT_FAIL = 1020;
    /** 支付取消 */
    public static final int PAY_CANCEL = 1030;
    /** 支付失败 */
    public static final int PAY_FAIL = 1031;
    /** 请求商品信息失败 */
    public static final int REQUEST_SHOP_INFO_FAIL = 1040;
    /** 分享取消 */
    public static final int SHARE_CANCEL = 1050;
    /** 分享失败 */
    public static final int SHARE_FAIL = 1051;
    /** 推送注册失败 */
    public static final int REGISTER_PUSH_FAIL = 1060;
    /** 刷新Token失败 */
    public static final int REFRESH_TOKEN_FAIL = 1070;
    /** 获取安全区域失败 */
    public static final int GET_SAFE_AREA_FAIL = 1100;
}
