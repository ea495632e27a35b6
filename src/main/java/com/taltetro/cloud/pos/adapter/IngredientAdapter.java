/*
 * Binds a list of Ingredient entries to rows showing a name, a formatted price and a quantity
 * editor inside FlavorsActivity. getView reads each ingredient's quantity from the activity's
 * ingreNumMap, keyed by ingredient Id. That count, together with the ingredient's isSelected flag,
 * decides whether a row is drawn highlighted with its editor visible. The add and decrement
 * buttons do not change counts here; they hand the row position and row view to
 * ingredientListener, so count changes happen in whoever implements that listener.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.FlavorsActivity;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class IngredientAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list passed in is stored as is, and getCount, getItem and getView read it directly.
     */
    private ArrayList<Ingredient> ingredients;

    /**
     * Kept as the concrete FlavorsActivity because getView reads its ingreNumMap field; the same
     * object also serves as the Context.
     */
    private FlavorsActivity activity;
    /**
     * Public and null by default; taps on the add and decrement buttons are ignored until a
     * listener is assigned.
     */
    public IngredientListener ingredientListener = null;

    public IngredientAdapter(FlavorsActivity activity, ArrayList<Ingredient> ingredients) {
        this.context = activity;
        this.activity = activity;
        this.ingredients = ingredients;
    }

    @Override
    public int getCount() {
        return ingredients.size();
    }

    @Override
    public Object getItem(int position) {
        return ingredients.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final Ingredient ingredient = ingredients.get(position);
        // 70 dp converted to pixels for the current screen density, used as the minimum row
        // height.
        int itemViewHeight = UIUtils.dipToPx(context, 70);
        ViewHolder mHolder;
        // A row is inflated only when no recycled view is passed; the ViewHolder kept in the
        // view's tag avoids repeating the findViewById lookups.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_ingredient, null);
            view.setMinimumHeight(itemViewHeight);
            mHolder = new ViewHolder();
            mHolder.iv_dec = (ImageView) view.findViewById(R.id.iv_dec);
            mHolder.iv_add = (ImageView) view.findViewById(R.id.iv_add);
            mHolder.ll_ingredient = (LinearLayout) view.findViewById(R.id.ll_ingredient);
            mHolder.rl_num_edit = (RelativeLayout) view.findViewById(R.id.rl_num_edit);
            mHolder.tv_ingredient_name = (TextView) view.findViewById(R.id.tv_ingredient_name);
            mHolder.tv_money = (TextView) view.findViewById(R.id.tv_money);
            mHolder.tv_money_symbol = (TextView) view.findViewById(R.id.tv_money_symbol);
            mHolder.tv_num = (TextView) view.findViewById(R.id.tv_num);
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }

        DecimalFormat decimalFormat = new DecimalFormat();//格式化设置
        // Grouping separators and exactly two decimals, so in a US-style locale 1234.5 is shown as
        // 1,234.50 and 0 as 0.00.
        decimalFormat.applyPattern("#,##0.00");
        String price = decimalFormat.format(ingredient.Price);

        mHolder.tv_money.setText(price);
        mHolder.tv_ingredient_name.setText(ingredient.Name);

        // Both branches set every style property because a recycled row may still carry the other
        // state's colours and visibility.
        if (ingredient.isSelected) {
            mHolder.ll_ingredient.setBackgroundResource(R.drawable.shape_flavors_bg_sel);
            mHolder.tv_ingredient_name.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            mHolder.tv_money.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            mHolder.tv_money_symbol.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            mHolder.rl_num_edit.setVisibility(View.VISIBLE);
        } else {
            mHolder.ll_ingredient.setBackgroundResource(R.drawable.shape_flavors_bg_unsel);
            mHolder.tv_ingredient_name.setTextColor(ContextCompat.getColor(context, R.color.colorBlack7));
            mHolder.tv_money.setTextColor(ContextCompat.getColor(context, R.color.colorRed2));
            mHolder.tv_money_symbol.setTextColor(ContextCompat.getColor(context, R.color.colorRed2));
            mHolder.rl_num_edit.setVisibility(View.GONE);
        }

        // An ingredient missing from the map counts as zero.
        double itemNum = 0;
        if (activity.ingreNumMap.containsKey(ingredient.Id)) {
            itemNum = activity.ingreNumMap.get(ingredient.Id);
        }

        // A positive count forces the selected look even if isSelected was false, and writes
        // isSelected back to true on the shared Ingredient object, so drawing changes the model.
        if (itemNum > 0) {
            mHolder.ll_ingredient.setBackgroundResource(R.drawable.shape_flavors_bg_sel);
            mHolder.tv_ingredient_name.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            mHolder.tv_money.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            mHolder.tv_money_symbol.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            mHolder.rl_num_edit.setVisibility(View.VISIBLE);
            mHolder.tv_num.setVisibility(View.VISIBLE);

            // String.valueOf on a double always keeps a decimal part, so a count of 2 is shown as
            // 2.0.
            mHolder.tv_num.setText(String.valueOf(itemNum));
            ingredient.isSelected = true;
        } else {
            // With a zero count only the number is hidden; the background and the rl_num_edit
            // container still follow isSelected as set above.
            mHolder.tv_num.setVisibility(View.GONE);
        }

        // Listeners are replaced on every bind so that a recycled row reports its current
        // position, not the one it was created for.
        final View finalView = view;
        mHolder.iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ingredientListener != null) {
                    ingredientListener.onAdd(position, finalView);
                }
            }
        });

        mHolder.iv_dec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ingredientListener != null) {
                    ingredientListener.onDec(position, finalView);
                }
            }
        });

        return view;
    }

    /**
     * Caches the child views of one row and is stored as that row's tag.
     */
    class ViewHolder {
        ImageView iv_dec;
        ImageView iv_add;
        LinearLayout ll_ingredient;
        TextView tv_ingredient_name;
        TextView tv_money;
        TextView tv_money_symbol;
        RelativeLayout rl_num_edit;
        TextView tv_num;
    }

    /**
     * Callbacks receive the list position and the whole row view, not the button that was tapped.
     */
    public interface IngredientListener {
        void onAdd(int position, View view);
        void onDec(int position, View view);
    }

}
