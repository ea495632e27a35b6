/*
 * Lists the SaleFlow rows of a bill for choosing how much of each item to return. Each row shows
 * the returnable quantity Qty minus ReturnQty, along with its spec, flavors, temporary flavors and
 * ingredients. Package headers ("1") hide their add-on lines. The plus and minus areas do no
 * counting themselves: each click passes the row's position and view to the RefundNumListener
 * assigned to the public field, and while that field is null the clicks do nothing.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.FlavorsUtils;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class BillReturnAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<SaleFlow> saleFlowList = new ArrayList<>();
    /**
     * Set by the owning screen, which carries out the quantity changes; a null value makes both
     * buttons no-ops.
     */
    public RefundNumListener refundNumListener = null;

    /**
     * Holds the caller's list directly, so changes the listener makes to it show on the next
     * rebind.
     */
    public BillReturnAdapter(Context mContext, ArrayList<SaleFlow> saleFlowList) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        // The entry is used without a null check, so every position must hold a SaleFlow.
        SaleFlow saleFlow = saleFlowList.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_food_return, null);
            viewHolder.rl_add_num = (LinearLayout) convertView.findViewById(R.id.rl_add_num);
            viewHolder.rl_dec_num = (LinearLayout) convertView.findViewById(R.id.rl_dec_num);
            viewHolder.ll_food_add = (LinearLayout) convertView.findViewById(R.id.ll_food_add);
            viewHolder.tv_item_name = (TextView) convertView
                    .findViewById(R.id.tv_item_name);
            viewHolder.tv_flavors = (TextView) convertView.findViewById(R.id.tv_flavors);
            viewHolder.tv_temp_flavors = (TextView) convertView.findViewById(R.id.tv_temp_flavors);
            viewHolder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
            viewHolder.tv_spec = (TextView) convertView.findViewById(R.id.tv_spec);
            viewHolder.tv_item_num = (TextView) convertView.findViewById(R.id.tv_item_num);
            viewHolder.tv_ingredient = (TextView) convertView.findViewById(R.id.tv_ingredient);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final String currItemName = saleFlow.ItemName;
        String currPackageType = saleFlow.packageType ;
        // Texts are cleared as well as hidden so that a recycled row never carries add-on text
        // from an earlier item.
        if("1".equals(currPackageType)){
            viewHolder.ll_food_add.setVisibility(View.GONE);
            viewHolder.tv_flavors.setText(null);
            viewHolder.tv_flavors.setVisibility(View.GONE);
            viewHolder.tv_ingredient.setText(null);
            viewHolder.tv_ingredient.setVisibility(View.GONE);
            viewHolder.tv_temp_flavors.setText(null);
            viewHolder.tv_temp_flavors.setVisibility(View.GONE);

        }else{
            // The add-on views are made visible first, and each one is hidden again below when its
            // data is empty.
            viewHolder.ll_food_add.setVisibility(View.VISIBLE);
            viewHolder.tv_flavors.setVisibility(View.VISIBLE);
            viewHolder.tv_ingredient.setVisibility(View.VISIBLE);
            String currItemFlavorsIds = saleFlow.FlavorsIds;
            String currIngredients = saleFlow.ingredient;
            // Flavors come from the parsed FlavorList rather than from FlavorsIds. Each entry adds
            // its name, "¥", its price and a space, so two flavors form one line of text.
            if (saleFlow.FlavorList != null&&saleFlow.FlavorList.size()>0) {
                viewHolder.tv_flavors.setVisibility(View.VISIBLE);
                StringBuilder sbFlavors = new StringBuilder();
                for (Flavors flavors : saleFlow.FlavorList) {
                    sbFlavors.append(flavors.Name).append("¥").append(flavors.price).append(" ");
                }
                viewHolder.tv_flavors.setText(sbFlavors.toString());
            } else {
                viewHolder.tv_flavors.setVisibility(View.GONE);
            }

            // Temporary flavors show only when the text is non-empty and not the literal "null".
            if (!TextUtils.isEmpty(saleFlow.FlavorTemp) && !"null".equals(saleFlow.FlavorTemp)) {
                viewHolder.tv_temp_flavors.setVisibility(View.VISIBLE);
                viewHolder.tv_temp_flavors.setText(FlavorsUtils.showFlavorTemp(saleFlow.FlavorTemp));
            } else {
                viewHolder.tv_temp_flavors.setVisibility(View.GONE);
            }

            // Ingredient text is built from the ingredient string and the row's Qty, like the bill
            // detail rows.
            if (!TextUtils.isEmpty(currIngredients)
                    && !"null".equals(currIngredients)) {
                IngredientUtils.getIngredientList(saleFlow.ingredient);
                viewHolder.tv_ingredient.setVisibility(View.VISIBLE);
                viewHolder.tv_ingredient.setText(IngredientUtils.showInSaleFlow(saleFlow.ingredient,saleFlow.Qty));
            } else {
                viewHolder.tv_ingredient.setText(null);
                viewHolder.tv_ingredient.setVisibility(View.GONE);
            }
        }
        viewHolder.tv_item_name.setText(currItemName);

        // Shows what can still be returned, for example Qty 3 with ReturnQty 1 shows 2, rounded to
        // two places so weighted quantities stay short.
        double currItemNum = saleFlow.Qty - saleFlow.ReturnQty;
        viewHolder.tv_item_num.setText(String.valueOf(ExtFunc.round(currItemNum,2)));
        // An absent spec, empty or the literal "null", clears and hides the spec view.
        if(!TextUtils.isEmpty(saleFlow.itemSpecName) && !"null".equals(saleFlow.itemSpecName)){
            viewHolder.tv_spec.setVisibility(View.VISIBLE);
            viewHolder.tv_spec.setText(saleFlow.itemSpecName);
        }else{
            viewHolder.tv_spec.setText(null);
            viewHolder.tv_spec.setVisibility(View.GONE);
        }

        // 退菜数量增加
        final View finalConvertView = convertView;
        // Listeners are replaced on every bind so that a recycled row reports its current position
        // and view. The final copy of convertView lets the anonymous classes capture it.
        viewHolder.rl_add_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(refundNumListener !=null){
                    refundNumListener.onAdd(position, finalConvertView);
                }
            }
        });

        // 退菜数量减少
        viewHolder.rl_dec_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(refundNumListener !=null){
                    refundNumListener.onDec(position, finalConvertView);
                }
            }
        });


        return convertView;

    }

    /**
     * Holds the row's views. The listener uses the row view passed to it to reach and refresh them
     * after a count change.
     */
    class ViewHolder {
        public LinearLayout rl_add_num;
        public LinearLayout rl_dec_num;
        public LinearLayout ll_food_add ;
        public TextView tv_flavors;
        public TextView tv_temp_flavors;
        public TextView tv_item_name;
        public TextView tv_num;
        public TextView tv_spec;
        public TextView tv_item_num;
        public TextView tv_ingredient;
    }

    /**
     * Both callbacks get the position and the row view, so the implementer can update the list
     * entry and refresh that row's text directly.
     */
    public interface RefundNumListener {
        void onAdd(final int position,final View view);
        void onDec(final int position,final View view);
    }
}
