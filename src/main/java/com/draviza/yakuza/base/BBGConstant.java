/*
 * String keys for each base-layer operation, one constant per operation. They cover account flows,
 * payment and shop info, push, device, safe-area and temperature queries, privacy, protocol, store
 * and support pages, and analytics, crash-log and BI reporting.
 */
package com.draviza.yakuza.base;

/**
 * Holds only static final fields and no methods. Unlike the result-code class, it is public, so
 * code outside this package can reference these keys, which must match exactly, including case.
 */
public class BBGConstant {
    /** DraviZaBase初始化 */
    public final static String INIT = "Init";
    /** 刷新令牌 */
    public final static String REFRESH_TOKEN = "RefreshToken";
    /** 打开用户中心 */
    public final static String OPEN_USER_CENTER = "OpenUserCenter";
    /** 登录 */
    public final static String LOGIN = "Login";
    /** 登出 */
    public final static String LOGOUT = "Logout";
    /** 清除游戏中缓存的所有登录账号信息 */
    public final static String CLEAR_ACCOUNTS = "ClearAccounts";
    /** 支付 */
    public final static String PAY = "Pay";
    /** 请求商品信息 */
    public final static String REQUEST_SHOP_INFO = "RequestShopInfo";
    /** 注册推送 */
    public final static String REGISTER_PUSH = "RegisterPush";
    /** 推送角色数据 */
    public final static String SUBMIT_EXTEND_DATA = "SubmitExtendData";
    /** 获取设备信息 */
    public final static String GET_DEVICE_INFO = "GetDeviceInfo";
    /**打开隐私政策链接*/
    public final static String OPEN_PRIVACY = "OpenPrivacy";
    /**打开协议页面*/
    public final static String OPEN_PROTOCOL = "OpenProtocol";
    /**打开下载链接*/
    public final static String GOTO_APPSTORE = "gotoAppStore";
    /**打开客服*/
    public final static String OPEN_CUSTOMER = "OpenCustomer";
    /**应用内评分*/
    public final static String STORE_REVIEW = "StoreReview";
    /**重启程序*/
    public final static String RESTART_APP = "RestartApp";
    /**获取安全区域*/
    public final static String GET_SAFE_AREA = "GetSafeArea";
    /**获取电池温度*/
    public final static String GET_TEMPERATURE = "GetTemperature";
    /**初始化统计*/
    public final static String INIT_ANALYTICS = "InitAnalytics";
    /** 统计打点*/
    public final static String ANALYTICS = "Analytics";
    /**Bugcatch点*/
    public final static String BUG_CATCH_LOG_BUG = "BugCatchLog";
    /**Bugcatch关联玩家*/
    public final static String BUG_CATCH_SET_USERID = "BugCatchSetUserId";
    /**Bugcatch关联自定义关键字*/
    public final static String BUG_CATCH_SET_CUSTOM_KEY = "BugCatchSetCustomKey";
    /**发送业务数据到BI*/
    public final static String BI = "BI";

}
