package com.talvoria.mi8.single;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义设置的存储值与选项序号之间的转换
 */
public class Setting {
    private static Setting instance;

    /** 审批页默认页签：0 任务，1 表单 */
    private Map<String, Integer> approvalPage = new HashMap<>();
    private Map<Integer, String> approvalPage2String = new HashMap<>();
    /** 审批历史排序：0 先审在上，1 后审在上 */
    private Map<String, Integer> approvalHistorySort = new HashMap<>();
    private Map<Integer, String> approvalHistorySort2String = new HashMap<>();
    /** 审批任务表体默认展开状态：0 展开第一行，1 展开所有行，2 不展开 */
    private Map<String, Integer> approvalFormHidden = new HashMap<>();
    private Map<Integer, String> approvalFormHidden2String = new HashMap<>();

    private Setting() {
        put(approvalPage, approvalPage2String, "task", "form");
        put(approvalHistorySort, approvalHistorySort2String, "before", "after");
        put(approvalFormHidden, approvalFormHidden2String, "first", "all", "none");
    }

    private static void put(Map<String, Integer> toIndex, Map<Integer, String> toString, String... values) {
        for (int i = 0; i < values.length; i++) {
            toIndex.put(values[i], i);
            toString.put(i, values[i]);
        }
    }

    public static Setting getInstance() {
        if (instance == null) {
            synchronized (Setting.class) {
                if (instance == null)
                    instance = new Setting();
            }
        }
        return instance;
    }

    /** 存储值转为选项序号，未知的值取默认序号 */
    public int getInteger(String value, Map<String, Integer> map, int defaultIndex) {
        Integer index = map.get(value);
        return index == null ? defaultIndex : index;
    }

    /** 选项序号转为存储值，未知的序号取默认值 */
    public String getString(int index, Map<Integer, String> map, String defaultValue) {
        String value = map.get(index);
        return value == null ? defaultValue : value;
    }

    public Map<String, Integer> getApprovalPage() { return approvalPage; }

    public Map<Integer, String> getApprovalPage2String() { return approvalPage2String; }

    public Map<String, Integer> getApprovalHistorySort() { return approvalHistorySort; }

    public Map<Integer, String> getApprovalHistorySort2String() { return approvalHistorySort2String; }

    public Map<String, Integer> getApprovalFormHidden() { return approvalFormHidden; }

    public Map<Integer, String> getApprovalFormHidden2String() { return approvalFormHidden2String; }
}
