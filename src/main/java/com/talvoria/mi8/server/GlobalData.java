package com.talvoria.mi8.server;

import com.talvoria.mi8.model.MessageModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 全局数据：各模块最新的一条消息记录（页面通过 updateBadger 更新），桌面角标数为它们未读数之和
 */
public class GlobalData {
    private static final Map<String, MessageModel> messageModels = new LinkedHashMap<>();

    /**
     * 保存模块最新的消息记录，同一模块只保留最新一条
     */
    public static synchronized void addModel(MessageModel messageModel) {
        messageModels.put(messageModel.getModuleId(), messageModel);
    }

    /**
     * 各模块未读数之和，未读数为空或不是数字时按 0 计
     */
    public static synchronized int getBadger() {
        int count = 0;
        for (MessageModel messageModel : messageModels.values()) {
            try {
                count += Integer.parseInt(messageModel.getUnread().trim());
            } catch (NumberFormatException e) {
                // 不计入
            }
        }
        return count;
    }
}
