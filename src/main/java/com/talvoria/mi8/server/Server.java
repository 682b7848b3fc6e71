package com.talvoria.mi8.server;

/**
 * 当前会话的令牌，登录时写入，HttpUtil 和 DAO 读取
 */
public class Server {
    private static String accesstoken;
    private static String refreshtoken;

    public static String getAccesstoken() {
        return accesstoken;
    }

    public static void setAccesstoken(String accesstoken) {
        Server.accesstoken = accesstoken;
    }

    public static void setRefreshtoken(String refreshtoken) {
        Server.refreshtoken = refreshtoken;
    }
}
