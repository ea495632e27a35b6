/*
 * Keeps process-wide lists of open activities in four separate groups so that a whole group can be
 * closed at once. Callers register an activity with the matching add method and drop it with a
 * remove method. A finishAll method calls finish() on each entry of one group and then empties
 * that list. The single instance is created eagerly, and its lists are plain ArrayLists with no
 * locking, so calls from several threads are not coordinated. An activity can be added more than
 * once and can sit in several groups, each handled on its own.
 */
package com.taltetro.cloud.pos.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AtyContainer {
    /**
     * Created when the class loads; getInstance always returns this same object.
     */
    private static AtyContainer instance = new AtyContainer();
    /**
     * General group, closed only by finishAllActivity. Each of the other lists is used only by the
     * methods named after its group.
     */
    private List<Activity> activityList;
    private List<Activity> orderActivityList;
    private List<Activity> homeActivityList;
    private List<Activity> loginActivityList;

    private AtyContainer() {
        activityList = new ArrayList<Activity>();
        orderActivityList=new ArrayList<Activity>();
        homeActivityList=new ArrayList<Activity>();
        loginActivityList=new ArrayList<Activity>();
    }

    public static AtyContainer getInstance() {
        return instance;
    }

    /**
     * Appends without checking for duplicates. An activity added twice keeps two entries, and
     * removeActivity must then be called twice to drop both.
     */
    public void addActivity(Activity activity) {
        activityList.add(activity);
        SissLog.Log("addActivity:当前activity个数-----" + activityList.size());
        // Logs the new size and then each entry's local class name, one log call per entry.
        for(int i=0;i<activityList.size();i++){
            SissLog.Log("当前Activity名字：" + activityList.get(i).getLocalClassName());
        }
    }
    
    public void addOrderActivity(Activity activity) {
        orderActivityList.add(activity);
        SissLog.Log("addOrderActivity:当前activity个数-----" + orderActivityList.size());
        for(int i=0;i<orderActivityList.size();i++){
            SissLog.Log("当前Activity名字：" + orderActivityList.get(i).getLocalClassName());
        }
    }
    
    public void addHomeActivity(Activity activity) {
        homeActivityList.add(activity);
        SissLog.Log("addHomeActivity:当前activity个数-----" + homeActivityList.size());
        for(int i=0;i<homeActivityList.size();i++){
            SissLog.Log("当前Activity名字：" + homeActivityList.get(i).getLocalClassName());
        }
    }
    public void addLoginActivity(Activity activity) {
        loginActivityList.add(activity);
        SissLog.Log("addLoginActivity:当前activity个数-----" + loginActivityList.size());
        for(int i=0;i<loginActivityList.size();i++){
            SissLog.Log("当前Activity名字：" + loginActivityList.get(i).getLocalClassName());
        }
    }

    /**
     * remove() drops only the first matching entry. Entries in loginActivityList are dropped only by
     * finishAllLoginActivity.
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
    
    /**
     * Same steps as removeActivity, applied to the order group. An activity not in the list is
     * ignored, and only the size and names are logged.
     */
    public void removeOrderActivity(Activity activity){
        if (orderActivityList.contains(activity)) {
            orderActivityList.remove(activity);
        }
        SissLog.Log("removeOrderActivity:当前activity个数-----" + orderActivityList.size());
        for (int i = 0; i < orderActivityList.size(); i++) {
            SissLog.Log("当前 activity name=" + orderActivityList.get(i).getLocalClassName());
        }
    }
    
    public void removeHomeActivity(Activity activity){
        if (homeActivityList.contains(activity)) {
            homeActivityList.remove(activity);
        }
        SissLog.Log("removeHomeActivity:当前activity个数-----" + homeActivityList.size());
        for (int i = 0; i < homeActivityList.size(); i++) {
            SissLog.Log("当前 activity name=" + homeActivityList.get(i).getLocalClassName());
        }
    }

    /**
     * Calls finish() on each entry and then clears the list. finish() only asks the activity to
     * close, so entries leave the list here before the activities are destroyed.
     */
    public void finishAllActivity() {
        SissLog.Log("finishAllActivity:当前activity个数-----" + activityList.size());
        for (int i = 0; i < activityList.size(); i++) {
            SissLog.Log("当前 activity name=" + activityList.get(i).getLocalClassName());
        }
        // The size is read once before the loop, so the loop relies on the list not changing while
        // finish() runs. Null entries are skipped.
        int size = activityList.size();
        for (int i = 0; i < size; i++) {
            if (null != activityList.get(i)) {
                activityList.get(i).finish();
            }
        }
        activityList.clear();
    }

    public void finishAllOrderActivity() {
        SissLog.Log("finishAllOrderActivity:当前activity个数-----" + orderActivityList.size());
        for (int i = 0; i < orderActivityList.size(); i++) {
            SissLog.Log("当前 activity name=" + orderActivityList.get(i).getLocalClassName());
        }
        // Unlike finishAllActivity, an exception during the loop is caught and printed. clear() is
        // then skipped, so the list keeps its entries.
        try {
            int size = orderActivityList.size();
            for (int i = 0; i < size; i++) {
                if (null != orderActivityList.get(i)) {
                    orderActivityList.get(i).finish();
                }
            }
            orderActivityList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishAllHomeActivity() {
        SissLog.Log("finishAllHomeActivity:当前activity个数-----" + homeActivityList.size());
        for (int i = 0; i < homeActivityList.size(); i++) {
            SissLog.Log("当前 activity name=" + homeActivityList.get(i).getLocalClassName());
        }
        try {
            int size = homeActivityList.size();
            for (int i = 0; i < size; i++) {
				if (null != homeActivityList.get(i)) {
				    homeActivityList.get(i).finish();
				}
            }
            homeActivityList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Same steps as finishAllOrderActivity, applied to the login group.
     */
    public void finishAllLoginActivity() {
        SissLog.Log("finishAllLoginActivity:当前activity个数-----" + loginActivityList.size());
        for (int i = 0; i < loginActivityList.size(); i++) {
            SissLog.Log("当前 activity name=" + loginActivityList.get(i).getLocalClassName());
        }
        try {
            int size = loginActivityList.size();
            for (int i = 0; i < size; i++) {
				if (null != loginActivityList.get(i)) {
				    loginActivityList.get(i).finish();
				}
            }
            loginActivityList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
