/*
 * Renders each SaleFlow of a cart list as a list row showing name, quantity, spec, flavour and
 * ingredient text, the line subtotal and a discount marker. getView reuses rows through a
 * ViewHolder kept in the view's tag, so each branch sets visibility and text both ways to clear
 * what a recycled row showed before. Package rows are told apart by packageType: a "1" main row
 * adds to its own Amount the add-on amounts of the "2" child rows that follow it with the same
 * flag, and child rows hide their money and quantity buttons. Add, decrease and edit clicks are
 * passed with the row position to the ShopNumListener held in the public field.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.FlavorsUtils;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class ShoppingCartAdapter extends BaseAdapter {

    /**
     * The constructor stores the caller's list itself, so the rows follow whatever the caller
     * later puts in that list.
     */
    private ArrayList<SaleFlow> shoppingSaleList = new ArrayList<>();
    private Context mContext;
    /**
     * Assigned directly by the owner; while it is null, taps on the row buttons do nothing.
     */
    public ShopNumListener shopNumListener = null;


    public ShoppingCartAdapter(Context context, ArrayList<SaleFlow> list) {
        shoppingSaleList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return shoppingSaleList.size();
    }

    @Override
    public Object getItem(int position) {
        return shoppingSaleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when rows are inserted or removed.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SaleFlow saleFlow = shoppingSaleList.get(position);
        // 60 dp converted to pixels for the current screen, used as the row's minimum height.
        int dpToPx = UIUtils.dipToPx(mContext, 60);
        final ViewHolder viewHolder;
        // A new row is inflated and its views looked up only when nothing is recycled; otherwise
        // the cached holder is read back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_shopping_cart, null);
            convertView.setMinimumHeight(dpToPx);
            viewHolder.rl_item_edit = (LinearLayout) convertView.findViewById(R.id.rl_item_edit);
            viewHolder.rl_add_num = (LinearLayout) convertView.findViewById(R.id.rl_add_num);
            viewHolder.rl_dec_num = (LinearLayout) convertView.findViewById(R.id.rl_dec_num);
            viewHolder.tv_item_name = (TextView) convertView.findViewById(R.id.tv_item_name);
            viewHolder.tv_flavors = (TextView) convertView.findViewById(R.id.tv_flavors);
            viewHolder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
            viewHolder.tv_item_money = (TextView) convertView.findViewById(R.id.tv_item_money);
            viewHolder.tv_spec = (TextView) convertView.findViewById(R.id.tv_spec);
            viewHolder.tv_ingredient = (TextView) convertView.findViewById(R.id.tv_ingredient);
            viewHolder.tv_money_symbol = (TextView) convertView.findViewById(R.id.tv_money_symbol);
            viewHolder.tv_package_child = (TextView) convertView.findViewById(R.id.tv_package_child);
            viewHolder.iv_discount = (ImageView) convertView.findViewById(R.id.iv_discount);
            convertView.setTag(viewHolder);//与item绑定
        } else {
            viewHolder = (ViewHolder) convertView.getTag();//赋值
        }

        String name = saleFlow.ItemName;

        //设置属性
        String packageType = saleFlow.packageType;
        // A "2" row is a package child unless its name carries the "[套]" marker; only children
        // show the child label and lose the quantity buttons and money.
        if ("2".equals(packageType) && !saleFlow.ItemName.contains("[套]")) {//套餐子权值属性
            viewHolder.tv_package_child.setVisibility(View.VISIBLE);
            viewHolder.rl_add_num.setVisibility(View.GONE);
            viewHolder.rl_dec_num.setVisibility(View.GONE);
            viewHolder.tv_item_money.setVisibility(View.GONE);
        } else {//套餐主权值属性
            viewHolder.tv_package_child.setVisibility(View.GONE);
            viewHolder.rl_add_num.setVisibility(View.VISIBLE);
            viewHolder.rl_dec_num.setVisibility(View.VISIBLE);
            viewHolder.tv_item_money.setVisibility(View.VISIBLE);
        }
        // Main package rows ("1") never show flavour or ingredient text, and the text is cleared
        // so a recycled row keeps none.
        if ("1".equals(packageType)) {
            viewHolder.tv_flavors.setText(null);
            viewHolder.tv_flavors.setVisibility(View.GONE);
            viewHolder.tv_ingredient.setText(null);
            viewHolder.tv_ingredient.setVisibility(View.GONE);
        } else {
            viewHolder.tv_flavors.setVisibility(View.VISIBLE);
            viewHolder.tv_ingredient.setVisibility(View.VISIBLE);
        }

        viewHolder.tv_item_name.setText(name);

        // Weighted items show Qty through ExtFunc.round to 2 places; others cast to int, which
        // truncates, e.g. 2.9 shows as "2".
        if ("Y".equals(saleFlow.Weighted)) {
            viewHolder.tv_num.setText(String.valueOf(ExtFunc.round(saleFlow.Qty, 2)));
        } else {
            viewHolder.tv_num.setText(String.valueOf((int) (saleFlow.Qty)));
        }

        // Empty values and the literal text "null" are both treated as absent in the checks below.
        String flavorsIds = saleFlow.FlavorsIds;
        String orderSource = saleFlow.ingredient;
        //套餐子权值不显示口味优惠，做法优惠，总件数
        if (saleFlow.PackageDetails == null) {
            //口味优惠
            if (!TextUtils.isEmpty(flavorsIds) && !"null".equals(flavorsIds)) {
                FlavorsUtils.getFlavorsList(saleFlow.FlavorsIds);
                viewHolder.tv_flavors.setVisibility(View.VISIBLE);
                viewHolder.tv_flavors.setText(FlavorsUtils.showInSaleFlow(saleFlow.FlavorsIds, saleFlow.Qty));
            } else {
                viewHolder.tv_flavors.setText(null);
                viewHolder.tv_flavors.setVisibility(View.GONE);
            }

            //做法优惠
            if (!TextUtils.isEmpty(orderSource) && !"null".equals(orderSource)) {
                IngredientUtils.getIngredientList(saleFlow.ingredient);
                viewHolder.tv_ingredient.setVisibility(View.VISIBLE);
                viewHolder.tv_ingredient.setText(IngredientUtils.showInSaleFlow(saleFlow.ingredient, saleFlow.Qty));
            } else {
                viewHolder.tv_ingredient.setText(null);
                viewHolder.tv_ingredient.setVisibility(View.GONE);
            }
        }

        double subTotal = 0.00;
        // For a main row, later rows are scanned only while they are consecutive "2" rows with the
        // same flag; the first other row ends the scan. Example: Amount 30, children with 2 + 0
        // and 1 + 1 add-ons give 34. Children therefore have to sit directly after their main row.
        if ("1".equals(saleFlow.packageType)) {//如果是套餐 主权值金额 + 附加权值金额
            subTotal = saleFlow.Amount;
            for (int i = position + 1; i < shoppingSaleList.size(); i++) {
                if ("2".equals(shoppingSaleList.get(i).packageType) && saleFlow.flag == shoppingSaleList.get(i).flag) {
                    subTotal += (shoppingSaleList.get(i).FlavorAddAmount + shoppingSaleList.get(i).IngredientAmount);
                } else {
                    break;
                }
            }
        } else {
            // Amount + FlavorAddAmount + IngredientAmount, e.g. 20 + 3 + 2 = 25.
            subTotal = saleFlow.Amount + saleFlow.FlavorAddAmount + saleFlow.IngredientAmount; //金额 = 数量*单价 + 口味附加金额 + 做法附加金额
        }
        // Child rows never show money, so the subtotal worked out above goes unused for them.
        if ("2".equals(packageType)) {
            viewHolder.rl_add_num.setVisibility(View.GONE);
            viewHolder.rl_dec_num.setVisibility(View.GONE);
            viewHolder.tv_item_money.setVisibility(View.GONE);
            viewHolder.tv_money_symbol.setVisibility(View.GONE);
            viewHolder.iv_discount.setVisibility(View.GONE);
        } else {
            viewHolder.rl_add_num.setVisibility(View.VISIBLE);
            viewHolder.rl_dec_num.setVisibility(View.VISIBLE);
            viewHolder.tv_item_money.setVisibility(View.VISIBLE);
            viewHolder.tv_money_symbol.setVisibility(View.VISIBLE);
            subTotal = ExtFunc.round(subTotal, 2);
            viewHolder.tv_item_money.setText(String.valueOf(subTotal));

            //原价乘以数量
            double originalAmount = ExtFunc.round(saleFlow.OriginalPrice * saleFlow.Qty, 2);
            // Both sides are rounded to 2 places before comparing, so small floating-point noise
            // does not turn on the marker.
            double amount = ExtFunc.round(saleFlow.Amount, 2);
            // For a sale, Qty 2 at OriginalPrice 10 gives 20, and Amount 18 shows the marker. For
            // a return both values are negative, so the test flips: -18 > -20 shows it. A Qty of 0
            // gives 0 against 0 and hides it.
            if (saleFlow.Qty > 0) {
                //1.实际金额小于原价 打折显示
                //2.金额都为0，原价为0 不打折
                if (amount < originalAmount) {
                    viewHolder.iv_discount.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_discount.setVisibility(View.GONE);
                }
            } else {
                //单品退货判断金额
                if (amount > originalAmount) {
                    viewHolder.iv_discount.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_discount.setVisibility(View.GONE);
                }
            }

        }

        // Binding writes the parsed flavour and ingredient lists back into the SaleFlow, so
        // displaying a row also updates the cart entry.
        if (!TextUtils.isEmpty(saleFlow.FlavorsIds) && !"null".equals(saleFlow.FlavorsIds)) {
            saleFlow.FlavorList = FlavorsUtils.getFlavorsList(saleFlow.FlavorsIds);
        }

        if (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient)) {
            saleFlow.IngredientList = IngredientUtils.getIngredientList(saleFlow.ingredient);
        }


        if (!TextUtils.isEmpty(saleFlow.itemSpecName) && !"null".equals(saleFlow.itemSpecName)) {
            viewHolder.tv_spec.setVisibility(View.VISIBLE);
            viewHolder.tv_spec.setText(saleFlow.itemSpecName);
        } else {
            viewHolder.tv_spec.setText(null);
            viewHolder.tv_spec.setVisibility(View.GONE);
        }

        // The listeners are set again on every bind, so a recycled row reports its current
        // position and the whole row view.
        final View view = convertView;
        viewHolder.rl_add_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shopNumListener != null) {
                    shopNumListener.onShopCartAdd(position, view);
                }
            }
        });

        viewHolder.rl_dec_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shopNumListener != null) {
                    shopNumListener.onShopCartDec(position, view);
                }
            }
        });

        viewHolder.rl_item_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //防止多次双击事件
                if (ButtonUtil.isFastDoubleClick()) return;
                // Only the edit tap is guarded by ButtonUtil.isFastDoubleClick; add and decrease
                // taps go through every time.
                if (shopNumListener != null) {
                    shopNumListener.onShopCartEdit(position, view);
                }
            }
        });

        return convertView;
    }

    //数量增减及编辑的监听
    public interface ShopNumListener {
        /**
         * position is the index in the cart list; view is the whole row that was tapped.
         */
        void onShopCartAdd(int position, View view);

        void onShopCartDec(int position, View view);

        void onShopCartEdit(int position, View view);
    }

    /**
     * Holds the row's child views so findViewById runs only once per inflated row.
     */
    class ViewHolder {
        LinearLayout rl_add_num;
        LinearLayout rl_dec_num;
        LinearLayout rl_item_edit;
        TextView tv_item_name;
        TextView tv_flavors;
        TextView tv_num;
        TextView tv_item_money;
        TextView tv_ingredient;
        TextView tv_spec;
        TextView tv_money_symbol;
        ImageView iv_discount;

        TextView tv_package_child;
    }

}
