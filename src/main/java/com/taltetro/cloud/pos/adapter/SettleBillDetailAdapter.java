/*
 * Renders the line items of a bill (账单详情). It handles packages specially: packageType "1" marks a
 * package parent and "2" marks a package child. Parent rows hide their add-on details, and their
 * amount sums their own price times quantity plus the add-on amounts of later child rows with the
 * same flag. Child rows hide the amount and show a package mark. Other rows show spec, flavors,
 * ingredients, temporary flavor, quantity, amount, discount mark and returned quantity. Because
 * rows are recycled, each visibility is set on both branches of every check.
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

import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.FlavorsUtils;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * 账单详情列表
 */
public class SettleBillDetailAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * This may be null. Order matters, because a parent row's amount scans forward from its own
     * position for its child rows.
     */
    private ArrayList<SaleFlow> saleFlowList;

    public SettleBillDetailAdapter(Context context, ArrayList<SaleFlow> saleFlowList) {
        this.mContext = context;
        this.saleFlowList = saleFlowList;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView is never reached with it.
        return saleFlowList == null ? 0 : saleFlowList.size();
    }

    @Override
    public Object getItem(int position) {
        return saleFlowList == null ? null : saleFlowList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return saleFlowList == null ? 0 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        SaleFlow saleFlow = saleFlowList.get(position);
        // 60 dp, converted to pixels, becomes the minimum row height, applied only when the row is
        // first inflated.
        int height = UIUtils.dipToPx(mContext, 60);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bill_detail, null);
            convertView.setMinimumHeight(height);
            viewHolder.tv_food_name = (TextView) convertView.findViewById(R.id.tv_food_name);
            viewHolder.tv_food_spec = (TextView) convertView.findViewById(R.id.tv_food_spec);
            viewHolder.tv_food_flavor = (TextView) convertView.findViewById(R.id.tv_food_flavor);
            viewHolder.tv_temp_flavor = (TextView) convertView.findViewById(R.id.tv_temp_flavor);
            viewHolder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
            viewHolder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
            viewHolder.tv_ingredient = (TextView) convertView.findViewById(R.id.tv_ingredient);
            viewHolder.tv_package_child = (TextView) convertView.findViewById(R.id.tv_package_child);
            viewHolder.tv_money_symbol = (TextView) convertView.findViewById(R.id.tv_money_symbol);
            viewHolder.tv_return_qty = (TextView) convertView.findViewById(R.id.tv_return_qty);
            viewHolder.iv_discount = (ImageView) convertView.findViewById(R.id.iv_discount);
            viewHolder.ll_food_add = (LinearLayout) convertView.findViewById(R.id.ll_food_add);
            viewHolder.ll_return_qty = (LinearLayout) convertView.findViewById(R.id.ll_return_qty);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null entry skips all binding, so a recycled row keeps its previous contents.
        if (saleFlow != null) {
            String type = saleFlow.packageType;    //类型（1 套餐主商品，2 套餐子商品）
            //套餐子商品
            if ("2".equals(type)) {
                viewHolder.tv_package_child.setVisibility(View.VISIBLE);
                viewHolder.tv_money.setVisibility(View.GONE);
                viewHolder.tv_money_symbol.setVisibility(View.GONE);
            } else {
                viewHolder.tv_package_child.setVisibility(View.GONE);
                viewHolder.tv_money.setVisibility(View.VISIBLE);
                viewHolder.tv_money_symbol.setVisibility(View.VISIBLE);
            }

            //套餐父商品,不显示口味加料配料
            if ("1".equals(type)) {
                viewHolder.ll_food_add.setVisibility(View.GONE);
                viewHolder.tv_food_flavor.setVisibility(View.GONE);
                viewHolder.tv_ingredient.setVisibility(View.GONE);
                viewHolder.tv_temp_flavor.setVisibility(View.GONE);
            } else {

                //口味加料
                if (saleFlow.FlavorList != null && saleFlow.FlavorList.size() > 0) {
                    viewHolder.tv_food_flavor.setVisibility(View.VISIBLE);
                    StringBuilder sb = new StringBuilder();
                    for (Flavors f : saleFlow.FlavorList) {
                        sb.append(f.Name).append("￥").append(f.price).append(" ");
                    }
                    viewHolder.tv_food_flavor.setText(sb.toString());
                } else {
                    viewHolder.tv_food_flavor.setVisibility(View.GONE);
                }

                //配料
                if (TextUtils.isEmpty(saleFlow.ingredient) || "null".equals(saleFlow.ingredient)) {
                    viewHolder.tv_ingredient.setVisibility(View.GONE);
                } else {
                    viewHolder.tv_ingredient.setVisibility(View.VISIBLE);
                    viewHolder.tv_ingredient.setText(IngredientUtils.showInSaleFlow(saleFlow.ingredient, saleFlow.Qty));
                }

                //临时口味
                if (TextUtils.isEmpty(saleFlow.FlavorTemp) || "null".equals(saleFlow.FlavorTemp)) {
                    viewHolder.tv_temp_flavor.setVisibility(View.GONE);
                } else {
                    viewHolder.tv_temp_flavor.setVisibility(View.VISIBLE);
                    viewHolder.tv_temp_flavor.setText(FlavorsUtils.showFlavorTemp(saleFlow.FlavorTemp));
                }
            }

            //设置商品名
            viewHolder.tv_food_name.setText(saleFlow.ItemName);

            //规格
            if (!TextUtils.isEmpty(saleFlow.itemSpecName) && !"null".equals(saleFlow.itemSpecName)) {
                viewHolder.tv_food_spec.setVisibility(View.VISIBLE);
                viewHolder.tv_food_spec.setText(saleFlow.itemSpecName);
            } else {
                viewHolder.tv_food_spec.setVisibility(View.GONE);
                // The text is cleared as well as hidden, so a recycled row carries no stale spec.
                viewHolder.tv_food_spec.setText(null);
            }

            //数量
            if ("Y".equals(saleFlow.Weighted)) {
                double qty = saleFlow.Qty;
                viewHolder.tv_num.setText(String.valueOf(ExtFunc.round(qty, 2)));
            } else {
                int qty = (int) saleFlow.Qty;
                viewHolder.tv_num.setText(String.valueOf(qty));
            }

            //金额
            double money;
            // The scan runs to the end of the list and does not stop at the next parent, so only
            // the flag ties a child to its parent. Example: Price 30 and Qty 2 give 60. Two
            // matching children with add-ons 3+0 and 0+2 bring the total to 65. Child rows placed
            // before the parent are not counted.
            if ("1".equals(type)) {
                money = saleFlow.Price * saleFlow.Qty;
                for (int i = position + 1; i < saleFlowList.size(); i++) {
                    if ("2".equals(saleFlowList.get(i).packageType) && saleFlow.flag == saleFlowList.get(i).flag) {
                        money += (saleFlowList.get(i).FlavorAddAmount + saleFlowList.get(i).IngredientAmount);
                    }
                }
            } else {
                // A plain or child row adds its own add-ons: Price 12, Qty 2, IngredientAmount 3
                // and FlavorAddAmount 1 give 28.
                money = saleFlow.Price * saleFlow.Qty + saleFlow.IngredientAmount + saleFlow.FlavorAddAmount;
            }

            // The amount is formatted even for child rows, where the next block hides it.
            viewHolder.tv_money.setText(ExtFunc.CutLastZero(money));

            //套餐子商品
            if ("2".equals(type)) {
                viewHolder.tv_money.setVisibility(View.GONE);
                viewHolder.tv_money_symbol.setVisibility(View.GONE);
                viewHolder.iv_discount.setVisibility(View.GONE);
            } else {
                viewHolder.tv_money.setVisibility(View.VISIBLE);
                viewHolder.tv_money_symbol.setVisibility(View.VISIBLE);
                //打折标志
                if (saleFlow.Price < saleFlow.OriginalPrice) {
                    viewHolder.iv_discount.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_discount.setVisibility(View.GONE);
                }
            }

            //显示或隐藏口味,配方等
            if ((!TextUtils.isEmpty(saleFlow.itemSpecName) && !"null".equals(saleFlow.itemSpecName))
                    || saleFlow.FlavorList != null
                    || (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient))) {
                viewHolder.ll_food_add.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ll_food_add.setVisibility(View.GONE);
            }

            //退货数量
            if (saleFlow.ReturnQty > 0) {
                viewHolder.ll_return_qty.setVisibility(View.VISIBLE);
                viewHolder.tv_return_qty.setText(ExtFunc.CutLastZero(saleFlow.ReturnQty));
            } else {
                viewHolder.ll_return_qty.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_food_name;     //商品名
        TextView tv_food_spec;   //商品规格
        TextView tv_food_flavor;   //口味加料
        TextView tv_temp_flavor;   //临时口味
        TextView tv_num;           //数量
        TextView tv_money;         //金额
        TextView tv_money_symbol;   //金额前的￥符号
        TextView tv_ingredient;    //配料
        TextView tv_package_child;  // 套餐子商品标志
        TextView tv_return_qty;     //退货数量
        ImageView iv_discount;        //折扣标签
        LinearLayout ll_food_add;   //口味添加区域
        LinearLayout ll_return_qty;   //退货数量区域
    }

}
