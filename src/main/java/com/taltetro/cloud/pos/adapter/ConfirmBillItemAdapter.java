/*
 * Renders the order lines shown when confirming a bill, one SaleFlow per row. Each row shows name,
 * spec, flavors, ingredients, quantity and price. packageType decides the layout. For "1", flavor
 * and ingredient lines are hidden. For "2", price, currency symbol and discount icon are hidden,
 * and the package-child label appears when the name lacks "[套]". Other rows show a discount icon
 * when their amount is below the original price times quantity. Views are recycled through a
 * holder, so each bound field is set explicitly for every position.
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
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class ConfirmBillItemAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The caller's list is stored as is, so it must not be null; getCount calls size() on it
     * directly.
     */
    private ArrayList<SaleFlow> saleFlowArrayList;

    public ConfirmBillItemAdapter(Context context, ArrayList<SaleFlow> saleFlows) {
        this.saleFlowArrayList = saleFlows;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return saleFlowArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return saleFlowArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SaleFlow saleFlow = saleFlowArrayList.get(position);
        // 60dp is converted to pixels and only used as the minimum height of newly inflated rows.
        int itemHeight = UIUtils.dipToPx(mContext, 60);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bill_account, null);
            convertView.setMinimumHeight(itemHeight);
            viewHolder.tv_food_name = (TextView) convertView.findViewById(R.id.tv_food_name);
            viewHolder.tv_food_spec = (TextView) convertView.findViewById(R.id.tv_food_spec);
            viewHolder.tv_food_flavor = (TextView) convertView.findViewById(R.id.tv_food_flavor);
            viewHolder.tv_ingredient = (TextView) convertView.findViewById(R.id.tv_ingredient);
            viewHolder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
            viewHolder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
            viewHolder.tv_package_child = (TextView) convertView.findViewById(R.id.tv_package_child);
            viewHolder.tv_money_symbol = (TextView) convertView.findViewById(R.id.tv_money_symbol);
            viewHolder.iv_discount = (ImageView) convertView.findViewById(R.id.iv_discount);
            viewHolder.ll_food_add = (LinearLayout) convertView.findViewById(R.id.ll_food_add);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A null entry skips all binding, and the row is returned as inflated or recycled.
        if (saleFlow != null) {
            String packageType = saleFlow.packageType;

            // This first check shows the package-child label only for type "2" rows whose name
            // lacks "[套]". The price visibility set here is overridden by the type "2" check
            // further down.
            if ("2".equals(packageType) && !saleFlow.ItemName.contains("[套]")) {
                viewHolder.tv_package_child.setVisibility(View.VISIBLE);
                viewHolder.tv_money.setVisibility(View.GONE);
                viewHolder.tv_money_symbol.setVisibility(View.GONE);
            } else {
                viewHolder.tv_package_child.setVisibility(View.GONE);
                viewHolder.tv_money.setVisibility(View.VISIBLE);
                viewHolder.tv_money_symbol.setVisibility(View.VISIBLE);
            }
            //口味和配料显示(为1的时候是套 ，不显示)
            if ("1".equals(packageType)) {
                viewHolder.tv_food_flavor.setVisibility(View.GONE);
                viewHolder.tv_ingredient.setVisibility(View.GONE);
            } else {
                // Flavor and ingredient are each checked on their own. An empty value and the
                // literal string "null" both count as absent.
                viewHolder.tv_food_flavor.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(saleFlow.FlavorsIds) && !"null".equals(saleFlow.FlavorsIds)) {
                    viewHolder.tv_food_flavor.setVisibility(View.VISIBLE);
                    viewHolder.tv_food_flavor.setText(FlavorsUtils.showInSaleFlow(saleFlow.FlavorsIds));
                } else {
                    viewHolder.tv_food_flavor.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient)) {
                    viewHolder.tv_ingredient.setVisibility(View.VISIBLE);
                    // The ingredient text is built from the ingredient data together with the line
                    // quantity.
                    viewHolder.tv_ingredient.setText(IngredientUtils.showInSaleFlow(saleFlow.ingredient, saleFlow.Qty));
                } else {
                    viewHolder.tv_ingredient.setVisibility(View.GONE);
                }
            }
            viewHolder.tv_food_name.setText(saleFlow.ItemName);
            if (!TextUtils.isEmpty(saleFlow.itemSpecName) && !"null".equals(saleFlow.itemSpecName)) {
                viewHolder.tv_food_spec.setVisibility(View.VISIBLE);
                viewHolder.tv_food_spec.setText(saleFlow.itemSpecName);
            } else {
                viewHolder.tv_food_spec.setVisibility(View.GONE);
            }

            //数量
            if ("Y".equals(saleFlow.Weighted)) {
                double qty = saleFlow.Qty;
                viewHolder.tv_number.setText(String.valueOf(ExtFunc.round(qty, 2)));
            } else {
                int qty = (int) saleFlow.Qty;
                viewHolder.tv_number.setText(String.valueOf(qty));
            }
            //售价
            double money;
            // A line with package details adds each child's flavor and ingredient surcharges to
            // its own Amount. For example, Amount 30 with one child carrying flavor 2 and
            // ingredient 3 gives 35. A line without details adds only its own surcharges.
            if (saleFlow.PackageDetails != null) {
                money = saleFlow.Amount;
                for (SaleFlow sale : saleFlow.PackageDetails) {
                    money += sale.FlavorAddAmount + sale.IngredientAmount;
                }
            } else {
                money = saleFlow.Amount + saleFlow.FlavorAddAmount + saleFlow.IngredientAmount;
            }
            viewHolder.tv_money.setText(String.valueOf(ExtFunc.round(money, 2)));

            // Every type "2" row ends with price, symbol and discount icon hidden, including rows
            // whose name contains "[套]".
            if ("2".equals(packageType)) {
                viewHolder.tv_money.setVisibility(View.GONE);
                viewHolder.tv_money_symbol.setVisibility(View.GONE);
                viewHolder.iv_discount.setVisibility(View.GONE);
            } else {
                viewHolder.tv_money.setVisibility(View.VISIBLE);
                viewHolder.tv_money_symbol.setVisibility(View.VISIBLE);
                // The discount icon compares the rounded Amount with OriginalPrice times Qty. For
                // example, price 10 and quantity 3 give 30, so an Amount of 27 shows the icon and
                // an Amount of 30 hides it.
                double price = ExtFunc.round(saleFlow.OriginalPrice * saleFlow.Qty, 2);
                if (ExtFunc.round(saleFlow.Amount, 2) < price) {
                    viewHolder.iv_discount.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_discount.setVisibility(View.GONE);
                }
            }
            // The extras container follows the same "present" rule for spec, flavors and
            // ingredient. For type "1" rows it can therefore stay visible even though the flavor
            // and ingredient lines inside it are hidden.
            if ((!TextUtils.isEmpty(saleFlow.itemSpecName) && !"null".equals(saleFlow.itemSpecName))
                    || (!TextUtils.isEmpty(saleFlow.FlavorsIds) && !"null".equals(saleFlow.FlavorsIds))
                    || (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient))) {
                viewHolder.ll_food_add.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ll_food_add.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView tv_food_name;      //菜品名字
        TextView tv_food_spec;      //菜品规格
        TextView tv_food_flavor;    //口味
        TextView tv_ingredient;     //配料
        TextView tv_number;         //数量
        TextView tv_money;          //金额
        TextView tv_package_child;  //套餐子项
        TextView tv_money_symbol;   //￥符号
        ImageView iv_discount;
        LinearLayout ll_food_add;

    }
}
