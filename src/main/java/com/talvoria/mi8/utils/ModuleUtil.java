/*
 * Holds the app's fixed catalogue of feature modules in one lazily created shared instance. The
 * private constructor fills three lists: a full list of 14 entries and two disjoint subsets that
 * split those same 14 entries 8 and 6. The subsets are built from separate `Module` objects rather
 * than shared references. Callers get the instance through `getInstance()` and then read a list or
 * look one module up by id.
 */
package com.talvoria.mi8.utils;

import com.talvoria.mi8.R;
import com.talvoria.mi8.model.Module;

import java.util.ArrayList;

public class ModuleUtil {

    /**
     * Full list searched by `getModule`; it can be swapped out through `setModuleArrayList`.
     */
    private ArrayList<Module> moduleArrayList = new ArrayList<>();//模块数组
    private ArrayList<Module> workArrayList = new ArrayList<>();//工作模块数组
    private ArrayList<Module> projectArrayList = new ArrayList<>();//项目模块数组
    private static ModuleUtil moduleUtil;

    private ModuleUtil() {
        moduleArrayList.add(new Module("审批任务", R.drawable.apptask, "MEA"));
        moduleArrayList.add(new Module("预警消息", R.drawable.warning, "MWI"));
        moduleArrayList.add(new Module("报表", R.drawable.myreport, "MR"));
        moduleArrayList.add(new Module("考勤", R.drawable.clockin, "MWA"));
        moduleArrayList.add(new Module("采购计划", R.drawable.buy_plan, "materialManager", new int[]{40551}));
        moduleArrayList.add(new Module("新闻", R.drawable.news, "MNI", new int[]{17082}));
        moduleArrayList.add(new Module("公告", R.drawable.notice, "MAI", new int[]{45924}));
        moduleArrayList.add(new Module("印章管理", R.drawable.seal, "MSC", new int[]{39988, 39989}));
        moduleArrayList.add(new Module("发票扫一扫", R.drawable.photos, "MIC"));
        moduleArrayList.add(new Module("项目信息", R.drawable.projectinfo, "MPB", new int[]{39636}));
        moduleArrayList.add(new Module("施工日志", R.drawable.buildlog, "MBD", new int[]{39915}));
        moduleArrayList.add(new Module("现场检查", R.drawable.projectcheck, "MSM", new int[]{39919}));
        moduleArrayList.add(new Module("消息自由呼", R.drawable.netcall, "MMP"));
        moduleArrayList.add(new Module("合同管理", R.drawable.contract, "contract", new int[]{39834, 39835, 39839,
                39838, 39840, 48203, 48210}));

        workArrayList.add(new Module("审批任务", R.drawable.apptask, "MEA"));
        workArrayList.add(new Module("预警消息", R.drawable.warning, "MWI"));
        workArrayList.add(new Module("报表", R.drawable.myreport, "MR"));
        workArrayList.add(new Module("考勤", R.drawable.clockin, "MWA"));
        workArrayList.add(new Module("新闻", R.drawable.news, "MNI", new int[]{17082}));
        workArrayList.add(new Module("公告", R.drawable.notice, "MAI", new int[]{45924}));
        workArrayList.add(new Module("印章管理", R.drawable.seal, "MSC", new int[]{39988, 39989}));
        workArrayList.add(new Module("消息自由呼", R.drawable.netcall, "MMP"));

        projectArrayList.add(new Module("项目信息", R.drawable.projectinfo, "MPB", new int[]{39636}));
        projectArrayList.add(new Module("施工日志", R.drawable.buildlog, "MBD", new int[]{39915}));
        projectArrayList.add(new Module("现场检查", R.drawable.projectcheck, "MSM", new int[]{39919}));
        projectArrayList.add(new Module("发票扫一扫", R.drawable.photos, "MIC"));
        projectArrayList.add(new Module("采购计划", R.drawable.buy_plan, "materialManager", new int[]{40551}));
        projectArrayList.add(new Module("合同管理", R.drawable.contract, "contract", new int[]{39834, 39835, 39839,
                39838, 39840, 48203, 48210}));
    }

    /**
     * Synchronized, so concurrent first calls cannot create two instances; every later call
     * returns the same object.
     */
    public static synchronized ModuleUtil getInstance() {
        if (moduleUtil == null)
            moduleUtil = new ModuleUtil();
        return moduleUtil;
    }

    /**
     * Returns the live internal list, so changes made by a caller are seen by every other user of
     * the singleton.
     */
    public ArrayList<Module> getModuleArrayList() {
        return moduleArrayList;
    }

    public ArrayList<Module> getWorkArrayList() {
        return workArrayList;
    }

    public ArrayList<Module> getProjectArrayList() {
        return projectArrayList;
    }

    /**
     * Linear scan of the full list only, returning the first entry whose id equals `moduleId`. An
     * unknown id yields a new placeholder with an empty title, the approval-task icon and the
     * requested id, so callers never get null. A null `moduleId` throws on `equals`.
     */
    public Module getModule(String moduleId) {
        Module module = new Module("", R.drawable.apptask, moduleId);
        for (int i = 0; i < moduleArrayList.size(); i++) {
            if (moduleId.equals(moduleArrayList.get(i).getModuleId())) {
                module = moduleArrayList.get(i);
                break;
            }
        }
        return module;
    }

    /**
     * Replaces only the list that `getModule` searches; the work and project lists keep their
     * original entries.
     */
    public void setModuleArrayList(ArrayList<Module> moduleArrayList) {
        this.moduleArrayList = moduleArrayList;
    }

}
