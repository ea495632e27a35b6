package com.taltetro.cloud.pos.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Eagerly created singleton holding four independent lists. Each add/remove/finishAll method
 * touches only its own list. Activities stay strongly referenced until removed or cleared.
 */
public class AtyContainer {
    private static AtyContainer instance = new AtyContainer();
    private List<Activity> activityList;
    private List<Activity> activityList2;
    private List<Activity> activityList3;
    private List<Activity> activityList4;

    private AtyContainer() {
        activityList = new ArrayList<Activity>();
        activityList2=new ArrayList<Activity>();
        activityList3=new ArrayList<Activity>();
        activityList4=new ArrayList<Activity>();
    }

    public static AtyContainer getInstance() {
        return instance;
    }

    /**
     * Duplicates are not checked, so adding the same activity twice stores it twice.
     */
    public void addActivity(Activity activity) {
        activityList.add(activity);
        SissLog.Log("addActivity:当前activity个数-----" + activityList.size());
        for(int i=0;i<activityList.size();i++){
            SissLog.Log("当前Activity名字：" + activityList.get(i).getLocalClassName());
        }
    }
    
    public void addActivity2(Activity activity) {
        activityList2.add(activity);
        SissLog.Log("addActivity2:当前activity个数-----" + activityList2.size());
        for(int i=0;i<activityList2.size();i++){
            SissLog.Log("当前Activity名字：" + activityList2.get(i).getLocalClassName());
        }
    }
    
    public void addActivity3(Activity activity) {
        activityList3.add(activity);
        SissLog.Log("addActivity3:当前activity个数-----" + activityList3.size());
        for(int i=0;i<activityList3.size();i++){
            SissLog.Log("当前Activity名字：" + activityList3.get(i).getLocalClassName());
        }
    }
    public void addActivity4(Activity activity) {
        activityList4.add(activity);
        SissLog.Log("addActivity4:当前activity个数-----" + activityList4.size());
        for(int i=0;i<activityList4.size();i++){
            SissLog.Log("当前Activity名字：" + activityList4.get(i).getLocalClassName());
        }
    }

    /**
     * remove() drops only the first matching entry. Entries in activityList4 are dropped only by
     * finishAllActivity4.
     */
    public void removeActivity(Activity activity){
        if (activityList.contains(activity)) {
            activityList.remove(activity);
        }
        SissLog.Log("removeActivity:当前activity个数-----" + activityList.size());
        for (int i = 0; i < activityList.size(); i++) {
            SissLog.Log("当前 activity name=" + activityList.get(i).getLocalClassName());
        }
    }
    
    public void removeActivity2(Activity activity){
        if (activityList2.contains(activity)) {
            activityList2.remove(activity);
        }
        SissLog.Log("removeActivity2:当前activity个数-----" + activityList2.size());
        for (int i = 0; i < activityList2.size(); i++) {
            SissLog.Log("当前 activity name=" + activityList2.get(i).getLocalClassName());
        }
    }
    
    public void removeActivity3(Activity activity){
        if (activityList3.contains(activity)) {
            activityList3.remove(activity);
        }
        SissLog.Log("removeActivity3:当前activity个数-----" + activityList3.size());
        for (int i = 0; i < activityList3.size(); i++) {
            SissLog.Log("当前 activity name=" + activityList3.get(i).getLocalClassName());
        }
    }

    public void finishAllActivity() {
        SissLog.Log("finishAllActivity:当前activity个数-----" + activityList.size());
        for (int i = 0; i < activityList.size(); i++) {
            SissLog.Log("当前 activity name=" + activityList.get(i).getLocalClassName());
        }
        // Every entry is finished first and the list is cleared afterwards. If finish() throws
        // here the exception propagates and the list keeps its entries.
        int size = activityList.size();
        for (int i = 0; i < size; i++) {
            if (null != activityList.get(i)) {
                activityList.get(i).finish();
            }
        }
        activityList.clear();
    }

    public void finishAllActivity2() {
        SissLog.Log("finishAllActivity2:当前activity个数-----" + activityList2.size());
        for (int i = 0; i < activityList2.size(); i++) {
            SissLog.Log("当前 activity name=" + activityList2.get(i).getLocalClassName());
        }
        // An exception stops the loop: the remaining activities are not finished and the list is
        // not cleared, but the error is only printed.
        try {
            int size = activityList2.size();
            for (int i = 0; i < size; i++) {
                if (null != activityList2.get(i)) {
                    activityList2.get(i).finish();
                }
            }
            activityList2.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishAllActivity3() {
        SissLog.Log("finishAllActivity3:当前activity个数-----" + activityList3.size());
        for (int i = 0; i < activityList3.size(); i++) {
            SissLog.Log("当前 activity name=" + activityList3.get(i).getLocalClassName());
        }
        try {
            int size = activityList3.size();
            for (int i = 0; i < size; i++) {
				if (null != activityList3.get(i)) {
				    activityList3.get(i).finish();
				}
            }
            activityList3.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void finishAllActivity4() {
        SissLog.Log("finishAllActivity4:当前activity个数-----" + activityList4.size());
        for (int i = 0; i < activityList4.size(); i++) {
            SissLog.Log("当前 activity name=" + activityList4.get(i).getLocalClassName());
        }
        try {
            int size = activityList4.size();
            for (int i = 0; i < size; i++) {
				if (null != activityList4.get(i)) {
				    activityList4.get(i).finish();
				}
            }
            activityList4.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
