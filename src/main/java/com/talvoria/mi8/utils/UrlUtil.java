/*
 * Holds the base address of the backend API, returned by getNSServer.
 */
package com.talvoria.mi8.utils;

public class UrlUtil {
    private static String ns_server = "http://server.example/api/";

    /**
     * 获取内部服务器地址
     */
    public static String getNSServer() {
        return ns_server;
    }

}
