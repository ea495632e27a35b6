/*
 * Keeps one shared catalogue of ingredients in a static list, plus a map from each Id's string
 * form to its index, and matches JSON ingredient selections against it. setIngredientList must run
 * before the JSON readers, because it fills the list and rebuilds the map that the readers use for
 * every lookup. The readers first clear every isSelected flag. They then flag the entries named in
 * the JSON and copy Money and Qty onto those shared objects, so their results hold the catalogue's
 * own instances. getIngredientString turns a list's selected entries back into JSON text.
 */
package com.taltetro.cloud.pos.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngredientUtils {
    /**
     * The catalogue itself; the no-argument getIngredientList returns this very list, so changes a
     * caller makes to it change the catalogue.
     */
    private static ArrayList<Ingredient> ingredientList = new ArrayList<Ingredient>();
    // 配料Id -> 在ingredientList中的下标
    private static HashMap<String, Integer> nameMap =  new HashMap<>();


    /**
     * Every reader calls this first, so flags left by an earlier call never leak into the next
     * result.
     */
    private static void resetList() {
        for (Iterator it = ingredientList.iterator(); it.hasNext();) {
            Ingredient ingredient = (Ingredient) it.next();
            ingredient.isSelected=false;
        }
    }

    /**
     * Returns the live list, not a copy, with all flags cleared.
     */
    public static ArrayList<Ingredient> getIngredientList() {
        resetList();
        return ingredientList;
    }

    /**
     * Builds a display line from JSON without touching the catalogue. For example, an element with
     * Id 5, Name A, Price 2 and Qty 3 gives "A￥2.0X3.0 ". Bad JSON prints a stack trace and
     * returns whatever was built before the failure, which is an empty string if the array itself
     * fails to parse.
     */
    public static String showInSaleFlow(String jsonIngredient,double salerQty) {
        StringBuilder builder=new StringBuilder();
        try {
            JSONArray ingredientArray = new JSONArray(jsonIngredient);
            for (int i = 0, length = ingredientArray.length(); i < length; i++) {
                JSONObject info = ingredientArray.getJSONObject(i);
                if (info != null) {
                    long id = info.optLong("Id");
                    String name = info.optString("Name");
                    // A missing Price gives NaN, and NaN > 0 is false, so such an element takes
                    // the zero-price branch.
                    double price = info.optDouble("Price");
                    double num = info.optDouble("Qty");
                    // optLong gives 0 for a missing Id, so elements without an Id are skipped.
                    if (id != 0 ) {
                        if(price>0){
                            builder.append(name).append("￥").append(price).append("X").append(num).append(" ");
                        }else {
                            builder.append(name).append("￥").append(0.00).append(" ");
                        }

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
    /**
     * Returns every catalogue entry in catalogue order. Entries named in the JSON are flagged and
     * carry its Money and Qty. Empty input, null input or the text "null" give every entry
     * unflagged.
     */
    public static ArrayList<Ingredient> getIngredientList(String jsonIngredient) {
        resetList();
        ArrayList<Ingredient> copyIngredientList=new ArrayList<>();
        try {
            if(!TextUtils.isEmpty(jsonIngredient)&&!"null".equals(jsonIngredient)) {
                JSONArray ingredientArray = new JSONArray(jsonIngredient);
                for (int i = 0, length = ingredientArray.length(); i < length; i++) {
                    JSONObject info = ingredientArray.getJSONObject(i);

                    long id = info.optLong("Id");
                    // A missing Money or Qty comes back as NaN from optDouble and is stored as it
                    // is.
                    double money = info.optDouble("Money");
                    double qty = info.optDouble("Qty");
                    if (id != 0) {
                        Integer index = nameMap.get(String.valueOf(id));
                        // Ids that are not in the catalogue are skipped. A duplicate Id in the
                        // JSON overwrites the entry, so its last Money and Qty win.
                        if (index == null) { continue; }
                        Ingredient ingredient = ingredientList.get(index);
                        ingredient.isSelected = true;
                        ingredient.Money = money;
                        ingredient.Qty = qty;
                    }

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result is a new list, but it holds the same Ingredient objects, so edits to its
        // entries show in the catalogue.
        for (Ingredient ingredient : ingredientList) {
            copyIngredientList.add(ingredient);
        }

        return copyIngredientList;
    }

    /**
     * Flags entries the same way but returns only the matched ones, in JSON order. An Id repeated
     * in the JSON appears twice in the result.
     */
    public static ArrayList<Ingredient> getIngreList(String jsonIngredient) {
        resetList();
        ArrayList<Ingredient> copyIngredientList=new ArrayList<>();
        try {
            if(!TextUtils.isEmpty(jsonIngredient)&&!"null".equals(jsonIngredient)) {
                JSONArray ingredientArray = new JSONArray(jsonIngredient);
                for (int i = 0, length = ingredientArray.length(); i < length; i++) {
                    JSONObject info = ingredientArray.getJSONObject(i);

                    long id = info.optLong("Id");
                    double money = info.optDouble("Money");
                    double qty = info.optDouble("Qty");
                    if (id != 0) {
                        Integer index = nameMap.get(String.valueOf(id));
                        if (index == null) { continue; }
                        Ingredient ingredient = ingredientList.get(index);
                        ingredient.isSelected = true;
                        ingredient.Money = money;
                        ingredient.Qty = qty;
                        copyIngredientList.add(ingredient);
                    }

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return copyIngredientList;
    }



    /**
     * Reflects the flags set by the most recent reset or read.
     */
    public static int getIngredientSelect() {
        int count=0;
        for (Ingredient ingredient: ingredientList) {
            if(ingredient.isSelected){
                count++;
            }
        }
        return count;
    }

    /**
     * Sums in a double. For example, Qty 1.5 and 1.5 give 3, and a single 1.5 gives 1.5.
     */
    public static double getIngredientQty() {
        double qty=0;
        for (Ingredient ingredient: ingredientList) {
            if(ingredient.isSelected) {
                qty += ingredient.Qty;
            }
        }
        return qty;
    }

    /**
     * Sums Price times Qty over the selected items of the list passed in, which hides the static
     * catalogue of the same name. It uses Price, not Money. For example, 2×3 plus 1.5×2 gives 9. A
     * null list gives 0.
     */
    public static double getAmount(ArrayList<Ingredient> ingredientList) {
        double amount=0;
        if(ingredientList==null){
            return amount;
        }
        for (Ingredient item : ingredientList) {
            if(item.isSelected) {
                amount = amount + item.Price * item.Qty;
            }
        }

        return amount;
    }



    /**
     * The argument must be a different list from the catalogue, because the catalogue is cleared
     * before the argument is read.
     */
    public static void setIngredientList(ArrayList<Ingredient> ingredientList) {
        IngredientUtils.ingredientList.clear();
        for (Ingredient ingredient : ingredientList) {
            IngredientUtils.ingredientList.add(ingredient);
        }
        // Must follow the copy, since the readers reach list entries only through the map.
        chaneListToMap();
    }
    /**
     * Maps the string form of each Id to its position. The map is cleared first, and a
     * duplicate Id keeps the index of its last occurrence.
     */
    private static void chaneListToMap() {
        nameMap.clear();
        int i=0;
        for (Ingredient ingredient:ingredientList) {
            nameMap.put(""+ingredient.Id,i++);
        }
    }


    /**
     * Writes the seven fields of each selected entry. An entry whose put fails is left out, and
     * the rest are still written.
     */
    public static String getIngredientString(ArrayList<Ingredient> IngredientList) {
        JSONArray ingredientArray=new JSONArray();
        if(IngredientList!=null){
            for (Ingredient ingredient: IngredientList) {
                try {
                    if(ingredient.isSelected==false){continue;}

                    JSONObject obj = new JSONObject();
                    obj.put("Id", ingredient.Id);
                    obj.put("CategoryId", ingredient.CategoryId);
                    obj.put("Name", ingredient.Name);
                    obj.put("Price", ingredient.Price);
                    obj.put("SortNo", ingredient.SortNo);
                    obj.put("Qty", ingredient.Qty);
                    obj.put("Money", ingredient.Money);
                    ingredientArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns "" rather than "[]" for a null list or no selected entries. The readers treat ""
        // as nothing selected.
        if(ingredientArray.length()==0){
            return "";
        }else{
            return ingredientArray.toString();
        }
    }


}
