/*
 * Static in-memory cache of all flavor options, filled from SQLite by queryFlavors or replaced
 * through setFlavorsList. Each fill rebuilds nameMap, which maps a flavor Id string to its
 * position in the list. Other methods take comma-separated Id strings such as "2,4", look each Id
 * up there, and either build display or print text or mark Selected on the shared objects. Because
 * Selected lives on the cached objects, every selection method first clears all flags, and
 * getFlavorsSelect reports whatever the last of those calls left. Until the cache is filled, every
 * Id lookup misses and yields empty results.
 */
package com.taltetro.cloud.pos.entity;

import android.text.TextUtils;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.util.ExtFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//口味选择器
public class FlavorsUtils {

    /**
     * This list is shared by every caller, and its Selected flags are changed by the lookup
     * methods below.
     */
    private static ArrayList<Flavors> flavorsList = new ArrayList<Flavors>();
    /**
     * The values are list positions, so this map must be rebuilt whenever flavorsList changes, or
     * lookups will point at the wrong entries.
     */
    private static HashMap<String, Integer> nameMap = new HashMap<String, Integer>();

    private static void resetList() {
        for (final Flavors flavors : flavorsList) {
            flavors.Selected = false;
        }
    }


    /**
     * Clears all selections, then returns the live cached list rather than a copy.
     */
    public static List<Flavors> getFlavorsList() {
        resetList();
        return flavorsList;
    }


    //第一次从本地读取之后存到内存里处理
    public static void queryFlavors() {

        try {
            // The list is passed in to be filled. If loading throws, the map is not rebuilt and
            // the error is only printed.
            DbSQLite.getAllFlavors(flavorsList);
            chaneListToMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //flavorIds    0,2,4 ==> 红烧 清淡
    public static String showInSaleFlow(String flavorIds,double qty) {

        // Ids that are empty or "0" are skipped. For "0,2,4", only Ids 2 and 4 are looked up.
        String[] temps = flavorIds.split(",");
        Integer index;
        StringBuilder ss = new StringBuilder();

        for (final String id : temps) {
            if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
                // An Id that is not in nameMap (no longer in the list) is skipped.
                index = nameMap.get(id);
                if (index == null) { continue; }
                final Flavors flavors = flavorsList.get(index);
                // The add-on price is scaled by the quantity. Example: a price of 2 with qty 1.5
                // appends "Name￥3.0 ". A zero or negative price shows as 0.0.
                if (flavors.price > 0) {
                    ss.append(flavors.Name).append("￥").append(flavors.price*qty).append(" ");
                }else {
                    ss.append(flavors.Name).append("￥").append(0.0).append(" ");
                }
            }
        }

        return ss.toString();
    }

    //flavorIds    0,2,4 ==> 红烧 清淡  and Selected
    public static List<Flavors> getFlavorsList(String flavorIds) {
        // Selections are left set on the cache after returning, so getFlavorsSelect counts them
        // afterwards.
        resetList();
        List<Flavors> list = new ArrayList<>();
        String[] temps = flavorIds.split(",");
        Integer index;

        for (final String id : temps) {
            if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
                index = nameMap.get(id);
                if (index == null) { continue; }
                flavorsList.get(index).Selected = true;
            }
        }

        for (final Flavors flavors : flavorsList) {
            // Clones are returned so callers can toggle Selected without changing the cache.
            list.add(flavors.clone());
        }

        return list;
    }


    //flavorIds    0,2,4 ==> 红烧 清淡  and Selected
    public static List<Flavors> getFlavorsDetail(String flavorIds) {
        resetList();
        List<Flavors> list = new ArrayList<>();
        String[] temps = flavorIds.split(",");
        Integer index;

        //设置选中的做法
        for (final String id : temps) {
            if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
                index = nameMap.get(id);
                if (index == null) { continue; }
                flavorsList.get(index).Selected = true;
            }
        }

        // Unlike getFlavorsList(String), this returns clones of only the chosen flavors, in list
        // order.
        for (final Flavors flavors : flavorsList) {
            if (flavors.Selected) {
                list.add(flavors.clone());
            }
        }

        return list;
    }


    /**
     * Counts the Selected flags on the cached objects, as left by the most recent reset or marking
     * call.
     */
    public static int getFlavorsSelect() {
        int index = 0;
        for (final Flavors flavors : flavorsList) {
            if (flavors.Selected) {
                index++;
            }
        }
        return index;
    }

    /**
     * Sums the prices of the selected entries in the given list; a null or empty list gives 0.
     * Example: selected prices 2 and 3 give 5.
     */
    public static double getAmount(List<Flavors> list) {

        double price = 0;
        if (list != null) {
            for (final Flavors flavors : list) {
                if (flavors.Selected) {
                    price += flavors.price;
                }
            }
        }


        return price;
    }

    /**
     * The given objects themselves, not copies, become the cache, so later Selected changes also
     * reach the caller's list.
     */
    public static void setFlavorsList(List<Flavors> list) {
        flavorsList.clear();
        for (final Flavors flavors : list) {
            flavorsList.add(flavors);
        }
        chaneListToMap();
    }

    /**
     * Joins the Ids of the selected entries with commas, with no trailing comma. Example: Ids 2
     * and 4 give "2,4"; no selection gives "".
     */
    public static String getIds(List<Flavors> list) {
        StringBuilder sb = new StringBuilder();
        for (final Flavors flavors : list) {
            if (flavors.Selected) {
                sb.append(flavors.Id).append(",");
            }
        }
        if (sb.indexOf(",") != -1) {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }
        return sb.toString();
    }


    //flavorIds    0,2,4 ==> 红烧 清淡
    public static String showInSaleFlow(String flavorIds) {

        // Same as the overload with a quantity, except the unscaled unit price is shown.
        String[] temps = flavorIds.split(",");
        Integer index;
        StringBuilder ss = new StringBuilder();

        for (final String id : temps) {
            if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
                index = nameMap.get(id);
                if (index == null) { continue; }
                final Flavors flavors = flavorsList.get(index);
                if (flavors.price > 0) {
                    ss.append(flavors.Name).append("￥").append(flavors.price).append(" ");
                }else {
                    ss.append(flavors.Name).append("￥").append(0.0).append(" ");
                }
            }
        }

        return ss.toString();
    }

    /**
     * 打印小票显示
     * */
    public static String showFlavorTemp(String jsonFlavorTemp){
        // Reads a JSON array of objects with Name and Price. Entries that are not objects are
        // skipped. Text that is not a JSON array gives "", and a missing Price reads as NaN
        // through optDouble.
        StringBuilder ss = new StringBuilder();
        try {
            JSONArray flowArray = new JSONArray(jsonFlavorTemp);
            int len = flowArray.length();
            if (len > 0) {
                for (int index = 0; index < len; index++) {
                    JSONObject jsonObject = flowArray.optJSONObject(index);
                    if (jsonObject != null) {
                        String name = jsonObject.optString("Name");
                        double price = jsonObject.optDouble("Price");
                        ss.append(name).append(" ").append("¥").append(ExtFunc.CutLastZero(price)).append(" ");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ss.toString();
    }

    /**
     * 展示做法不展示价格
     * */
    public static String showKitPrintFlavorTemp(String jsonFlavorTemp){
        // Same parsing as showFlavorTemp, but only the names are appended, for kitchen slips.
        StringBuilder ss = new StringBuilder();
        try {
            JSONArray flowArray = new JSONArray(jsonFlavorTemp);
            int len = flowArray.length();
            if (len > 0) {
                for (int index = 0; index < len; index++) {
                    JSONObject jsonObject = flowArray.optJSONObject(index);
                    if (jsonObject != null) {
                        String name = jsonObject.optString("Name");
                        ss.append(name).append(" ");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ss.toString();
    }


    //菜品厨打，只显示做法
    public static String showKitPrint(String flavorIds) {

        // Works from the Id string against the cache rather than JSON; Ids not found in the map
        // are skipped.
        String[] temps = flavorIds.split(",");
        Integer index;
        StringBuilder ss = new StringBuilder();

        for (final String id : temps) {
            if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
                index = nameMap.get(id);
                if (index == null) { continue; }
                final Flavors flavors = flavorsList.get(index);
                ss.append(flavors.Name).append(" ");
            }
        }

        return ss.toString();
    }

    /**
     * Each key is the Id written as decimal text. If two flavors share an Id, the later position
     * wins.
     */
    private static void chaneListToMap() {
        nameMap.clear();
        int index = 0;
        for (final Flavors flavors : flavorsList) {
            nameMap.put(flavors.Id + "", index);
            index++;
        }
    }
}
