package com.talvoria.mi8.utils;

/**
 * 应用内本地广播的 action
 */
public class ActionUtil {

    public static class Action {
        /** 消息数或最新内容变化，附带 moduleId、unread、content */
        public static final String ACTION_REFRESH_MESSAGE = "com.talvoria.mi8.action.REFRESH_MESSAGE";
    }
}
