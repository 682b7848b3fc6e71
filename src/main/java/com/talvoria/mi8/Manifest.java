/*
 * Holds the app's permission names as string constants for push integration.
 */
package com.talvoria.mi8;

public final class Manifest {
  public static final class permission {
    public static final String mi8 = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.talvoria.mi8";
    
    
    public static final String MIPUSH_RECEIVE="com.talvoria.mi8.permission.MIPUSH_RECEIVE";
    public static final String JPUSH_MESSAGE = "com.talvoria.mi8.permission.JPUSH_MESSAGE";
    
    
  }
}
