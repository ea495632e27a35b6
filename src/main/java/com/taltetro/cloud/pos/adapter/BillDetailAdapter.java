/*
 * Renders each SaleFlow of a bill as a read-only list row showing name, spec, flavors,
 * ingredients, quantity, amount and a discount marker. getView reuses inflated rows through a
 * ViewHolder kept in the view's tag and then rebinds every field from the row at that position.
 * Rows are split by packageType. Rows with "1" hide their own add-on lines and show a price that
 * also includes the flavor and ingredient surcharges of the "2" rows directly after them with the
 * same flag. Rows with "2" hide all money views, so the list order decides which surcharges a
 * header sums.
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

public class BillDetailAdapter extends BaseAdapter {

    private Context context;
    /**
     * The empty list is replaced by the constructor argument; getCount calls size() with no null
     * check, so a null list throws on the first layout pass.
     */
    private ArrayList<SaleFlow> saleFlowList = new ArrayList<>();

    /**
     * Keeps the caller's list itself, not a copy, so later edits to it show up on the next rebind.
     */
    public BillDetailAdapter(Context mContext,ArrayList<SaleFlow> saleFlowList) {
        this.context = mContext;
        this.saleFlowList = saleFlowList;
    }

    @Override
    public int getCount() {

        return saleFlowList.size();
    }

    @Override
    public Object getItem(int position) {
        return saleFlowList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder ;
        final SaleFlow saleFlow = saleFlowList.get(position);
        // 60dp is converted to pixels on every call but is applied only when a new row is
        // inflated.
        int minHeight = UIUtils.dipToPx(context, 60);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so the minimum height is set in code on the new row.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bill_unsettle, null);
            convertView.setMinimumHeight(minHeight);
            viewHolder.iv_discount = (ImageView) convertView.findViewById(R.id.iv_discount);
            viewHolder.tv_package_child = (TextView) convertView.findViewById(R.id.tv_package_child);
            viewHolder.tv_food_name = (TextView) convertView
                    .findViewById(R.id.tv_food_name);
            viewHolder.tv_food_spec = (TextView) convertView.findViewById(R.id.tv_food_spec);
            viewHolder.tv_food_flavor = (TextView) convertView
                    .findViewById(R.id.tv_food_flavor);
            viewHolder.tv_temp_flavor = (TextView) convertView.findViewById(R.id.tv_temp_flavor);
            viewHolder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
            viewHolder.tv_money_symbol = (TextView)convertView.findViewById(R.id.tv_money_symbol);
            viewHolder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
            viewHolder.tv_symbol_edit = (TextView)convertView.findViewById(R.id.tv_symbol_edit);
            viewHolder.tv_ingredient = (TextView) convertView.findViewById(R.id.tv_ingredient);
            viewHolder.ll_food_add = (LinearLayout) convertView
                    .findViewById(R.id.ll_food_add);
            // The holder rides in the tag so a recycled row skips the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A null entry skips all binding, so a recycled row keeps whatever it showed for its
        // previous position.
        if (saleFlow != null) {
            String packageType = saleFlow.packageType;
            // Needs packageType "2" and a name without "[套]". Only tv_package_child really depends
            // on this test, because the money views are set again for every "2" row further down.
            if ("2".equals(packageType) && !saleFlow.ItemName.contains("[套]")) {
                //套餐子项
                viewHolder.tv_package_child.setVisibility(View.VISIBLE);
                viewHolder.tv_money.setVisibility(View.GONE);
                viewHolder.tv_money_symbol.setVisibility(View.GONE);
                viewHolder.tv_symbol_edit.setVisibility(View.GONE);
            } else {
                //非套餐子项
                viewHolder.tv_package_child.setVisibility(View.GONE);
                viewHolder.tv_money.setVisibility(View.VISIBLE);
                viewHolder.tv_money_symbol.setVisibility(View.VISIBLE);
                viewHolder.tv_symbol_edit.setVisibility(View.VISIBLE);
            }
            // Package headers hide their add-on lines because their children's surcharges are
            // folded into the header's price below.
            if("1".equals(packageType)){
                viewHolder.ll_food_add.setVisibility(View.GONE);
                viewHolder.tv_food_flavor.setVisibility(View.GONE);
                viewHolder.tv_ingredient.setVisibility(View.GONE);
                viewHolder.tv_temp_flavor.setVisibility(View.GONE);

            }else{
                // Flavor IDs count as present unless they are empty, the literal "null" or "0".
                if (!TextUtils.isEmpty(saleFlow.FlavorsIds)
                        && !"null".equals(saleFlow.FlavorsIds)
                        && !"0".equals(saleFlow.FlavorsIds)) {
                    viewHolder.tv_food_flavor.setVisibility(View.VISIBLE);
                    viewHolder.tv_food_flavor.setText(FlavorsUtils.showInSaleFlow(saleFlow.FlavorsIds));
                }else{
                    viewHolder.tv_food_flavor.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(saleFlow.ingredient)
                        && !"null".equals(saleFlow.ingredient)) {
                    viewHolder.tv_ingredient.setVisibility(View.VISIBLE);
                    // The ingredient text is built from the ingredient string together with the
                    // row's Qty.
                    viewHolder.tv_ingredient.setText(IngredientUtils.showInSaleFlow(saleFlow.ingredient,saleFlow.Qty));
                }else{
                    viewHolder.tv_ingredient.setVisibility(View.GONE);
                }
                if(!TextUtils.isEmpty(saleFlow.FlavorTemp)&&!"null".equals(saleFlow.FlavorTemp)){
                    viewHolder.tv_temp_flavor.setVisibility(View.VISIBLE);
                    viewHolder.tv_temp_flavor.setText(FlavorsUtils.showFlavorTemp(saleFlow.FlavorTemp));
                }else{
                    viewHolder.tv_temp_flavor.setVisibility(View.GONE);
                }


            }

            viewHolder.tv_food_name.setText(saleFlow.ItemName);
            if(TextUtils.isEmpty(saleFlow.itemSpecName)||"null".equals(saleFlow.itemSpecName)){
                viewHolder.tv_food_spec.setVisibility(View.GONE);
            }else{
                viewHolder.tv_food_spec.setVisibility(View.VISIBLE);
                viewHolder.tv_food_spec.setText(saleFlow.itemSpecName);
            }

            String tempNumber ;
            // Weighted items show Qty to two decimals via ExtFunc.round. Other items cast to int,
            // which truncates, so a Qty of 2.9 shows as "2".
            if("Y".equals(saleFlow.Weighted)){
                tempNumber = String.valueOf(ExtFunc.round(saleFlow.Qty, 2));
                viewHolder.tv_number.setText(tempNumber);
            }else{
                tempNumber = String.valueOf((int) saleFlow.Qty);
                viewHolder.tv_number.setText(tempNumber);
            }
            /**
             * 刷新实收价格
             */
            //计算实际售价,套餐含其子项的口味和配料加价
            double realAmount ;
            // A header starts from its own Amount and scans forward from the next row. It adds
            // FlavorAddAmount plus IngredientAmount of each "2" row with the same flag and stops
            // at the first row that breaks either condition. Example: Amount 30 with children
            // adding 2+3 and 1+0 gives 36.
            if ("1".equals(saleFlow.packageType)) {
                realAmount = saleFlow.Amount ;
                for (int i = position+1; i < saleFlowList.size(); i++) {
                    if("2".equals(saleFlowList.get(i).packageType) && saleFlow.flag==saleFlowList.get(i).flag){
                        realAmount += saleFlowList.get(i).FlavorAddAmount
                                + saleFlowList.get(i).IngredientAmount;
                    }else{
                        break;
                    }
                }

            }else{
                // Rows that are not headers add only their own surcharges. For "2" rows this value
                // is set but hidden just below.
                realAmount = saleFlow.Amount + saleFlow.FlavorAddAmount + saleFlow.IngredientAmount ;
            }
            viewHolder.tv_money.setText(ExtFunc.CutLastZero(realAmount));
            // Every "2" row hides its price, currency symbol, edit symbol and discount marker,
            // whatever its name contains.
            if ("2".equals(packageType)) {
                viewHolder.tv_money.setVisibility(View.GONE);
                viewHolder.tv_money_symbol.setVisibility(View.GONE);
                viewHolder.iv_discount.setVisibility(View.GONE);
                viewHolder.tv_symbol_edit.setVisibility(View.GONE);
            } else{
                viewHolder.tv_money.setVisibility(View.VISIBLE);
                viewHolder.tv_money_symbol.setVisibility(View.VISIBLE);
                viewHolder.tv_symbol_edit.setVisibility(View.VISIBLE);
                //比较原价的总计和实收的总计，实收较少时显示折扣标记
                double totalOriginal = ExtFunc.round(saleFlow.OriginalPrice * saleFlow.Qty, 2);
                double totalAmount = ExtFunc.round(saleFlow.Amount, 2);

                if (totalAmount < totalOriginal) {
                    viewHolder.iv_discount.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_discount.setVisibility(View.GONE);
                }
            }

            // This sets the final visibility of the add-on container for every row type, including
            // "1" headers hidden earlier. Any present spec, flavor IDs or ingredient makes it
            // visible.
            if((!TextUtils.isEmpty(saleFlow.itemSpecName) && !"null".equals(saleFlow.itemSpecName))
                    || (!TextUtils.isEmpty(saleFlow.FlavorsIds) && !"null".equals(saleFlow.FlavorsIds))
                    || (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient))){
                //规格、口味、配料三者有一样存在则显示
                viewHolder.ll_food_add.setVisibility(View.VISIBLE);
            }else{
                //三项均不存在则隐藏
                viewHolder.ll_food_add.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Caches the row's child views so rebinding a recycled row needs no lookups.
     */
    class ViewHolder {

        public ImageView iv_discount;
        public TextView tv_package_child;
        public LinearLayout ll_food_add;
        public TextView tv_food_spec;
        public TextView tv_temp_flavor;
        public TextView tv_food_flavor;
        public TextView tv_food_name;
        public TextView tv_ingredient;
        public TextView tv_number;
        public TextView tv_money_symbol;
        public TextView tv_money;
        public TextView tv_symbol_edit;
    }
}
