/*
 * Lets the cashier attach flavor notes and add-on ingredients to one sale line, then save them or
 * move on to changing its price. initData reads the sale line from DbSQLite using the intent
 * extras. It builds the flavor grid from the line's FlavorsIds and seeds saleFlow.IngredientList
 * and ingreNumMap from the line's saved ingredients. The grid and +/- handlers then update the
 * selection counters, showCount, the ingredient objects and saleFlow.IngredientList together, and
 * each change calls refreshShopPrice to recompute the add-on amounts and the bottom bar. Settle
 * writes the ids and ingredient string back to the database and returns the line's identifiers as
 * the result.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.adapter.FlavorsAdapter;
import com.taltetro.cloud.pos.adapter.IngredientAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.FlavorsUtils;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientCategory;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 商品口味备注
 */
public class FlavorsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Alias for the activity, used for resources, toasts and colors, including inside the
     * anonymous listeners.
     */
    private Context context = this;

    private RelativeLayout rl_flavors, rl_add_material, rl_account_settle, rl_ingredient;
    private TextView tv_back, tv_return_change, tv_flavors, tv_line_flavors, tv_add_material,
            tv_line_add_material, tv_bottom, tv_settle, tv_shopping_number, tv_money_value;

    private GridView gv_flavors_unit, gv_ingredient_unit;     // 口味及配料
    private FlavorsAdapter flavorsAdapter;
    private List<Flavors> list = new ArrayList<>();     // 口味列表

    // 配料
    private LinearLayout ll_category, ll_category_unit;
    private IngredientAdapter ingredientAdapter;        // 商品配料
    private ArrayList<Ingredient> ingredientList = new ArrayList<>(); // 商品所有配料
    private ArrayList<IngredientCategory> ingreCategoryList = new ArrayList<>();

    /**
     * Parsed from the string extra "position" and returned unchanged in the settle result. The
     * item-click listeners declare their own parameter of the same name.
     */
    private int position = 0; // 用于标记商品在商品列表中的位置
    private SaleFlow saleFlow;
    /**
     * Read from the "Flag" extra and passed to the initial query and to ChangePriceActivity, while
     * settle sends saleFlow.flag instead.
     */
    private long flag = 0;
    /**
     * Number of selected flavors, starting from FlavorsUtils.getFlavorsSelect(). The flavor grid
     * handler keeps it at 6 or below.
     */
    private int count;
    private int ingredientCount;       // 商品配料选中数量
    /**
     * Starts as count * |Qty| + |ingredient qty|; for example, with Qty 2, one flavor and one
     * ingredient at 2 it is 4. Each flavor toggle and each ingredient select or +/- step then
     * moves it by |Qty|.
     */
    private double showCount;          // 口味及配料选中总数
    /**
     * Used as-is for the initial query and the update. ChangePriceActivity receives a value
     * derived from the discount type instead.
     */
    private boolean isSend = false;
    private int discountType;
    private boolean memberRange = false; // 会员优惠是否按范围优惠

    /**
     * Complete flavor table loaded from the database and handed to FlavorsUtils; the grid shows
     * the separate list built from it.
     */
    private ArrayList<Flavors> flavorsList = new ArrayList<>(); // 商品所有口味
    /**
     * Backing list of the ingredient grid, so listener positions index into it.
     * showIngreByCategoryId clears and refills this same object with the clicked category's
     * ingredients.
     */
    private ArrayList<Ingredient> ingredients = new ArrayList<>();  // 商品配料
    /**
     * Keyed by ingredient Id, holds the absolute quantity shown in each item's tv_num. The +/-
     * handlers read it to compute the next value.
     */
    public HashMap<Long, Double> ingreNumMap = new HashMap<>();   // 配料数量

    /**
     * The order matters: views must be bound before initData sets adapters on them, and
     * clickListener must run after initData because it assigns a listener on ingredientAdapter,
     * which initData creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flavors);
        initView();
        initData();
        clickListener();
    }

    private void initView() {
        rl_flavors = findViewById(R.id.rl_flavors);
        rl_add_material = findViewById(R.id.rl_add_material);
        rl_account_settle = findViewById(R.id.rl_account_settle);
        rl_ingredient = findViewById(R.id.rl_ingredient);
        tv_back = findViewById(R.id.tv_back);
        // The change-price button is bound under the id tv_status_change, which is the case
        // onClick handles.
        tv_return_change = findViewById(R.id.tv_status_change);
        tv_flavors = findViewById(R.id.tv_flavors);
        tv_line_flavors = findViewById(R.id.tv_line_flavors);
        tv_add_material = findViewById(R.id.tv_add_material);
        tv_line_add_material = findViewById(R.id.tv_line_add_material);
        tv_bottom = findViewById(R.id.tv_bottom);
        tv_settle = findViewById(R.id.tv_settle);
        tv_shopping_number = findViewById(R.id.tv_shopping_number);
        tv_money_value = findViewById(R.id.tv_money_value);
        gv_flavors_unit = findViewById(R.id.gv_flavors_unit);
        gv_ingredient_unit = findViewById(R.id.gv_ingredient_unit);
        ll_category = findViewById(R.id.ll_category);
        ll_category_unit = findViewById(R.id.ll_category_unit);
    }

    private void initData() {
        // SaleFlowId and position arrive as strings and are parsed here. Any failure in parsing or
        // in the query is only printed, and the remaining extras keep their defaults.
        Bundle bundle = getIntent().getExtras();
        long saleFlowId = -1;
        try {
            saleFlowId = Long.parseLong(bundle.getString("SaleFlowId"));
            position = Integer.parseInt(bundle.getString("position"));
            flag = bundle.getLong("Flag");
            isSend = bundle.getBoolean("IsSend");
            discountType = bundle.getInt("DiscountType");
            memberRange = bundle.getBoolean("MemberRange", false);
            saleFlow = DbSQLite.querySaleFlowById(saleFlowId, flag, discountType, isSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ----------------------- 初始化口味 --------------------------
        DbSQLite.getAllFlavors(flavorsList);
        // FlavorsUtils receives the full table first, so that getFlavorsList can build the
        // displayed list for this line's saved FlavorsIds.
        FlavorsUtils.setFlavorsList(flavorsList);
        list = FlavorsUtils.getFlavorsList(saleFlow.FlavorsIds);
        flavorsAdapter = new FlavorsAdapter(context, list);
        gv_flavors_unit.setAdapter(flavorsAdapter);
        // ----------------------- 初始化配料 --------------------------
        getIngredientCategory();
        DbSQLite.getAllIngredient(ingredientList);
        IngredientUtils.setIngredientList(ingredientList);
        ingredients = IngredientUtils.getIngredientList(saleFlow.ingredient);
        // Only selected entries are appended to saleFlow.IngredientList, with their absolute Qty
        // in ingreNumMap, so the +/- handlers start from the saved quantity.
        for (Ingredient ingredient : ingredients) {
            if (ingredient.isSelected) {
                saleFlow.IngredientList.add(ingredient);
                ingreNumMap.put(ingredient.Id, Math.abs(ingredient.Qty));
            }
        }
        // The adapter wraps the ingredients list object itself, so later clear-and-refill calls on
        // that list show up after notifyDataSetChanged.
        ingredientAdapter = new IngredientAdapter(this, ingredients);
        gv_ingredient_unit.setAdapter(ingredientAdapter);
        // When at least one category and one ingredient exist, this replaces the contents of
        // ingredients with the first category's items.
        showIngredientCategory();
        count = FlavorsUtils.getFlavorsSelect();
        ingredientCount = IngredientUtils.getIngredientSelect();
        double ingredientQty = IngredientUtils.getIngredientQty();
        // For example, 2 selected flavors on a line with Qty -1 and an ingredient quantity of 3
        // give 2 * 1 + 3 = 5; absolute values keep the count positive for negative quantities.
        showCount = count * Math.abs(saleFlow.Qty) + Math.abs(ingredientQty);

        // Must run after count and showCount are set, since it decides from showCount whether the
        // bottom bar is shown.
        refreshShopPrice();
        AtyContainer.getInstance().addActivity(this);
    }

    private void clickListener() {
        tv_back.setOnClickListener(this);
        rl_flavors.setOnClickListener(this);
        rl_add_material.setOnClickListener(this);
        tv_return_change.setOnClickListener(this);
        tv_settle.setOnClickListener(this);

        gv_flavors_unit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A packageType of "3" ignores the tap without a message, and "1" refuses it with
                // a dialog; both checks run before the list is touched.
                if ("3".equals(saleFlow.packageType)) {
                    return;
                }
                if ("1".equals(saleFlow.packageType)) {
                    showMessageDialog("套餐不允许加口味!");
                    return;
                }
                Flavors f = list.get(position);
                if (f.Selected) {
                    f.Selected = false;
                    count--;
                    showCount = showCount - Math.abs(saleFlow.Qty);
                } else {
                    // At 6 selected flavors, a seventh tap only shows the toast; refreshShopPrice
                    // and the adapter refresh still run with unchanged values.
                    if (count < 6) {
                        f.Selected = true;
                        count++;
                        showCount = showCount + Math.abs(saleFlow.Qty);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.max_6_flavors), Toast.LENGTH_SHORT).show();
                    }
                }
                refreshShopPrice();
                flavorsAdapter.notifyDataSetChanged();
            }
        });

        // 商品配料的选择和加减
        gv_ingredient_unit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ("3".equals(saleFlow.packageType)) {
                    return;
                }
                if ("1".equals(saleFlow.packageType)) {
                    showMessageDialog("套餐不允许加料!");
                    return;
                }
                Ingredient ingredient = ingredients.get(position);
                if (!ingredient.isSelected) {           // ----- 未选中 -----
                    if (ingredientCount < 6) {          // 未超过限定件数，才能选择加料
                        ingredient.isSelected = true;
                        ingredientCount++;
                        showCount = showCount + Math.abs(saleFlow.Qty);
                        // A newly chosen ingredient starts at the line quantity: the map gets
                        // |Qty| while the ingredient keeps the signed Qty. For example, Price 3
                        // and Qty 2 give Money 6, and the same object goes into
                        // saleFlow.IngredientList.
                        ingreNumMap.put(ingredient.Id, Math.abs(saleFlow.Qty)); // 添加到ingreNumMap
                        ingredient.Qty = saleFlow.Qty;
                        ingredient.Money = ingredient.Price * ingredient.Qty;
                        saleFlow.IngredientList.add(ingredient);
                        refreshShopPrice();
                        ingredientAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.max_6_ingredient),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Set here rather than in initData, which only creates the adapter; the adapter calls
        // these methods with the item position and its row view.
        ingredientAdapter.ingredientListener = new IngredientAdapter.IngredientListener() {
            @Override
            public void onAdd(int position, View view) {
                Ingredient ingredient = ingredients.get(position);
                TextView tvNum = view.findViewById(R.id.tv_num);
                // Without a tv_num in the row nothing is changed, but the total and the grid are
                // still refreshed.
                if (tvNum != null) {
                    double num = 0;
                    try {
                        if (ingreNumMap.containsKey(ingredient.Id)) {
                            num = ingreNumMap.get(ingredient.Id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    num += Math.abs(saleFlow.Qty);
                    showCount = showCount + Math.abs(saleFlow.Qty);
                    tvNum.setText(String.valueOf(ExtFunc.round(num, 2)));
                    ingreNumMap.put(ingredient.Id, num);
                    // 更新数量、金额
                    ingredient.Qty = ingredient.Qty + saleFlow.Qty;
                    ingredient.Money = ingredient.Price * ingredient.Qty;
                    // Entries are matched by Id rather than by object identity, so a copy held in
                    // IngredientList that is not the grid object still gets the new Qty and Money.
                    for (Ingredient ingredient1 : saleFlow.IngredientList) {
                        if (ingredient1.Id == ingredient.Id) {
                            ingredient1.Qty = ingredient.Qty;
                            ingredient1.Money = ingredient.Money;
                        }
                    }
                }
                refreshShopPrice();
                ingredientAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDec(int position, View view) {
                Ingredient ingredient = ingredients.get(position);
                TextView tvNum = view.findViewById(R.id.tv_num);
                if (tvNum != null) {
                    double num = 1;
                    try {
                        if (ingreNumMap.containsKey(ingredient.Id)) {
                            num = ingreNumMap.get(ingredient.Id);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Rounding to two places before the equality test lets fractional steps land
                    // exactly on 0, where the raw double subtraction could leave a tiny remainder.
                    num = ExtFunc.round(num - Math.abs(saleFlow.Qty), 2);
                    if (num == 0) {
                        // At zero the ingredient is cleared and removed from
                        // saleFlow.IngredientList. This is also where ingredientCount goes back
                        // down, freeing a slot under the limit of 6.
                        ingredient.isSelected = false;
                        ingredient.Qty = 0;
                        ingredient.Money = ingredient.Price * ingredient.Qty;
                        ingredientCount--;
                        showCount = showCount - Math.abs(saleFlow.Qty);
                        ingreNumMap.remove(ingredient.Id);
                        for (int i = 0; i < saleFlow.IngredientList.size(); i++) {
                            if (saleFlow.IngredientList.get(i).Id == ingredient.Id) {
                                saleFlow.IngredientList.remove(i);
                            }
                        }
                    } else {
                        ingredient.isSelected = true;
                        ingredient.Qty = ingredient.Qty - saleFlow.Qty;
                        ingredient.Money = ingredient.Price * ingredient.Qty;
                        showCount = showCount - Math.abs(saleFlow.Qty);
                        for (Ingredient ingredient1 : saleFlow.IngredientList) {
                            if (ingredient1.Id == ingredient.Id) {
                                ingredient1.Qty = ingredient.Qty;
                                ingredient1.Money = ingredient.Money;
                            }
                        }
                    }
                    ingreNumMap.put(ingredient.Id, num);
                }
                refreshShopPrice();
                ingredientAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * 查询食材分类
     */
    private void getIngredientCategory() {
        // Clearing first keeps repeated calls from appending duplicates. If the query throws, the
        // exception is printed and the list keeps whatever was read before the failure.
        ingreCategoryList.clear();
        try {
            DbSQLite.getIngreCategory(ingreCategoryList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one row per category with a minimum height of 50dp, then opens the first category
     * only when both the category list and the ingredient list are non-empty.
     */
    private void showIngredientCategory() {
        ll_category_unit.removeAllViews();
        for (IngredientCategory category : ingreCategoryList) {
            View v = initCategory(category);
            int height = UIUtils.dipToPx(context, 50);
            v.setMinimumHeight(height);
            ll_category_unit.addView(v);
        }
        if (ingredientList.size() > 0 && ingreCategoryList.size() > 0) {
            showIngreByCategoryId(ingreCategoryList.get(0).Id);
        }
    }

    private View initCategory(IngredientCategory category) {
        // Each row keeps the category Id as a tag, and the category keeps references to its row
        // and label so showIngreByCategoryId can recolor them later.
        View convertView = LayoutInflater.from(this).inflate(R.layout.adapter_category_list, null);
        RelativeLayout rl_catogory_name = convertView.findViewById(R.id.rl_category_name);
        TextView tv_category_name = convertView.findViewById(R.id.tv_category_name);

        convertView.setTag(category.Id);
        tv_category_name.setText(category.Name);
        tv_category_name.setTag(category.Id);

        category.rlObject = rl_catogory_name;
        category.tvCategoryName = tv_category_name;
        rl_catogory_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Id is parsed from the clicked view's tag, and an Id of 0 is ignored, so the
                // ingredient list is left as it is.
                long categoryId = Long.parseLong(v.getTag().toString());
                if (categoryId != 0) {
                    showIngreByCategoryId(categoryId);
                }
            }
        });
        return convertView;
    }

    /**
     * 通过食材分类显示食材
     */
    private void showIngreByCategoryId(long categoryId) {
        Log.i("FlavorsActivity", "----showIngredientByCategoryId----");
        // 将设置成选中的分类置为未选中
        for (IngredientCategory category : ingreCategoryList) {
            if (category.Selected) {
                category.rlObject.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite3));
                category.tvCategoryName.setTextColor(ContextCompat.getColor(context, R.color.colorBlack7));
                category.Selected = false;
            }
            if (category.Id == categoryId) {
                category.rlObject.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
                category.tvCategoryName.setTextColor(ContextCompat.getColor(context, R.color.colorRed2));
                category.Selected = true;
            }
        }
        // The same list object the adapter wraps is cleared and refilled; if the query throws, the
        // grid is not notified of the change.
        ingredients.clear();
        try {
            // 通过categoryId查询食材清单
            DbSQLite.queryIngreByCategoryId(categoryId, ingredients);
            ingredientAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rl_add_material:       // 加料
                // Both tab buttons only switch which panel is visible and which tab label is
                // highlighted, ignoring rapid repeat taps; selections are kept.
                if (!ButtonUtil.isFastDoubleClick()) {
                    tv_add_material.setTextColor(ContextCompat.getColor(context, R.color.colorOrange));
                    tv_line_add_material.setVisibility(View.VISIBLE);
                    tv_flavors.setTextColor(ContextCompat.getColor(context, R.color.colorBlackTip));
                    tv_line_flavors.setVisibility(View.GONE);
                    gv_flavors_unit.setVisibility(View.GONE);
                    rl_ingredient.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rl_flavors:           // 加口味
                if (!ButtonUtil.isFastDoubleClick()) {
                    tv_flavors.setTextColor(ContextCompat.getColor(context, R.color.colorOrange));
                    tv_line_flavors.setVisibility(View.VISIBLE);
                    tv_add_material.setTextColor(ContextCompat.getColor(context, R.color.colorBlackTip));
                    tv_line_add_material.setVisibility(View.GONE);
                    gv_flavors_unit.setVisibility(View.VISIBLE);
                    rl_ingredient.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_back:
                if (!ButtonUtil.isFastDoubleClick()) {
                    finish();
                }
                break;
            case R.id.tv_settle:
                // Flavor Ids and the ingredient string are written back before the database
                // update. A failed update is reported and the screen stays open without a result.
                saleFlow.FlavorsIds = FlavorsUtils.getIds(list);
                saleFlow.ingredient = IngredientUtils.getIngredientString(saleFlow.IngredientList);
                try {
                    DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, discountType, isSend);
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageDialog("保存失败!");
                    return;
                }
                // SaleFlowId and position are returned as strings, the same form initData reads
                // them in; the discount type goes back under the lowercase key "discountType".
                Intent intent = new Intent();
                intent.putExtra("SaleFlowId", saleFlow.ItemId + "");
                intent.putExtra("position", position + "");
                intent.putExtra("discountType", discountType);
                intent.putExtra("Flag", saleFlow.flag);
                intent.putExtra("IsSend", isSend);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_status_change:
                // These checks return before any Intent is built. For example, a half-price
                // promotion line with OriginalPrice 10 and Price 5 is refused, as is a
                // buy-one-get-one line whose Price is 0.
                if ("3".equals(saleFlow.packageType)) {
                    return;
                }
                if ("2".equals(saleFlow.packageType)) {
                    showMessageDialog("套餐子菜不允许操作改价!");
                    return;
                }
                if (saleFlow.DiscountType.getValue() == PosEnumDiscountType.PromotionsEvenHalfPrice.getValue() &&
                        saleFlow.Price == (saleFlow.OriginalPrice / 2)) {// 半价促销或半价商品
                    showMessageDialog("半价商品不允许操作改价!");
                    return;
                }
                if (saleFlow.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer.getValue() && saleFlow.Price == 0) {
                    showMessageDialog("买一送一赠送商品不允许操作改价!");
                    return;
                }
                intent = new Intent(this, ChangePriceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("SaleFlowId", saleFlow.ItemId);
                // The current, unsaved flavor ids and ingredient string are passed along, so the
                // price screen works with the choices made here.
                bundle.putString("afterFlavorsIds", FlavorsUtils.getIds(list));
                bundle.putString("Ingredient", IngredientUtils.getIngredientString(saleFlow.IngredientList));
                bundle.putInt("DiscountType", saleFlow.DiscountType.getValue());
                bundle.putLong("Flag", flag);
                bundle.putBoolean("MemberRange", memberRange);
                // IsSend is forwarded as true only for the PosPresent discount type, independent
                // of the isSend extra this screen received.
                if (saleFlow.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()) {
                    bundle.putBoolean("IsSend", true);
                } else {
                    bundle.putBoolean("IsSend", false);
                }
                intent.putExtras(bundle);
                // Started without a result request, so this screen stays open beneath the price
                // screen.
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    // 刷新底部的数量及金额显示
    private void refreshShopPrice() {
        // The flavor surcharge is the flavor amount times the signed Qty, and the ingredient
        // amount comes from saleFlow.IngredientList. For example, a flavor amount of 1.5 with Qty
        // 2 plus ingredients of 6 shows 9.0.
        saleFlow.FlavorAddAmount = FlavorsUtils.getAmount(list) * saleFlow.Qty;
        saleFlow.IngredientAmount = IngredientUtils.getAmount(saleFlow.IngredientList);
        String price = String.valueOf(ExtFunc.round(saleFlow.FlavorAddAmount + saleFlow.IngredientAmount, 2));
        // The bottom bar is shown with the count and price only while showCount is positive;
        // otherwise tv_bottom is hidden and both texts are set to "0".
        if (showCount > 0) {
            tv_bottom.setVisibility(View.VISIBLE);
            rl_account_settle.setVisibility(View.VISIBLE);

            double num = showCount;
            tv_shopping_number.setText(ExtFunc.CutLastZero(num));
            tv_money_value.setText(price);
        } else {
            tv_bottom.setVisibility(View.GONE);
            tv_shopping_number.setText("0");
            tv_money_value.setText("0");
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the entry that initData added to AtyContainer before the framework tears the
        // activity down.
        AtyContainer.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
