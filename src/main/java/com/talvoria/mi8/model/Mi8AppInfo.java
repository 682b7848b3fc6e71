/*
 * Process-wide login session values kept in static fields, so all callers share one copy and each
 * setter call replaces the value for everyone. Only appInfo_http and sign can be read back; the
 * other fields are write-only here. Every value starts as null and lasts only as long as the
 * process.
 */
package com.talvoria.mi8.model;

/**
 * 本进程内登录会话的信息
 */
public class Mi8AppInfo {
    /**
     * Plain static fields with no locking; this class does not order writes and reads made from
     * different threads.
     */
    private static String esn;
    private static String netcallServer;
    private static String accesstoken;
    private static String refreshtoken;
    private static String logid;
    private static String server;
    private static String sqlName;
    private static String name;
    private static String orgId;
    private static String userId;
    private static String ocode;
    private static String oname;
    private static String appKey;
    private static String appSecret;
    private static String appInfo_http;
    private static String sign;
    private static String phone;

    public static void setEsn(String esn) { Mi8AppInfo.esn = esn; }

    public static void setNetcallServer(String netcallServer) { Mi8AppInfo.netcallServer = netcallServer; }

    public static void setAccesstoken(String accesstoken) { Mi8AppInfo.accesstoken = accesstoken; }

    public static void setRefreshtoken(String refreshtoken) { Mi8AppInfo.refreshtoken = refreshtoken; }

    public static void setLogid(String logid) { Mi8AppInfo.logid = logid; }

    public static void setServer(String server) { Mi8AppInfo.server = server; }

    public static void setSqlName(String sqlName) { Mi8AppInfo.sqlName = sqlName; }

    public static void setName(String name) { Mi8AppInfo.name = name; }

    public static void setOrgId(String orgId) { Mi8AppInfo.orgId = orgId; }

    public static void setUserId(String userId) { Mi8AppInfo.userId = userId; }

    public static void setOcode(String ocode) { Mi8AppInfo.ocode = ocode; }

    public static void setOname(String oname) { Mi8AppInfo.oname = oname; }

    public static void setAppKey(String appKey) { Mi8AppInfo.appKey = appKey; }

    public static void setAppSecret(String appSecret) { Mi8AppInfo.appSecret = appSecret; }

    /**
     * Null until setAppInfo_http has run.
     */
    public static String getAppInfo_http() { return appInfo_http; }

    public static void setAppInfo_http(String appInfo_http) { Mi8AppInfo.appInfo_http = appInfo_http; }

    public static String getSign() { return sign; }

    public static void setSign(String sign) { Mi8AppInfo.sign = sign; }

    public static void setPhone(String phone) { Mi8AppInfo.phone = phone; }
}
