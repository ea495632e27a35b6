/*
 * Renders the product list of OrderDishesActivity. Each row shows a picture loaded through
 * Universal Image Loader, the item name and code, its price and the quantity already ordered.
 * Quantities come from the activity's itemNumMap, keyed by ItemCode, so the adapter keeps no count
 * of its own. Add and decrement taps are passed on to onItemListener with the row position and row
 * view. Weighted items show fractional quantities; other items show whole numbers.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.activity.OrderDishesActivity;
import com.taltetro.cloud.pos.entity.ItemDisplay;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class ItemDetailAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Public and initially null; taps on the add and decrement areas do nothing until it is set.
     */
    public OnItemListener onItemListener = null;
    /**
     * Needed as the concrete OrderDishesActivity for itemNumMap; it also supplies the Context and
     * the application object.
     */
    private OrderDishesActivity activity = null;
    private ArrayList<ItemDisplay> itemArrayList = null;

    public int num = 0;
    /**
     * The library's shared singleton, fetched once when the adapter is built.
     */
    private ImageLoader imageLoader;

    public ItemDetailAdapter(OrderDishesActivity orderDishesActivity, ArrayList<ItemDisplay> itemArrayList) {
        activity = orderDishesActivity;
        mContext = activity;
        this.itemArrayList = itemArrayList;
        imageLoader = ImageLoader.getInstance();
    }


    @Override
    public int getCount() {
        return itemArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {

        // 80 dp in pixels, used as the minimum row height.
        int itemViewHeight = UIUtils.dipToPx(activity, 80);
        ViewHolder mHolder;
        ItemDisplay goodsBaseClass = itemArrayList.get(position);
        // New rows are inflated only when no recycled view is offered; otherwise the cached
        // ViewHolder is taken from the tag.
        if (view == null) {
            mHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.adapter_foods_list, null);
            view.setMinimumHeight(itemViewHeight);
            mHolder.iv_food_pic = (ImageView) view.findViewById(R.id.iv_food_pic);
            mHolder.tv_food_name = (TextView) view.findViewById(R.id.tv_food_name);
            mHolder.tv_food_code = (TextView) view.findViewById(R.id.tv_food_code);
            mHolder.tv_food_price = (TextView) view.findViewById(R.id.tv_food_price);
            mHolder.rl_num_dec = (RelativeLayout) view.findViewById(R.id.rl_num_dec);
            mHolder.rl_num_add = (RelativeLayout) view.findViewById(R.id.rl_num_add);
            mHolder.tv_num = (TextView) view.findViewById(R.id.tv_num);
            mHolder.rl_spec = (RelativeLayout) view.findViewById(R.id.rl_spec);
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }

        // The application object supplies HTTPURL, which is put in front of picture paths that do
        // not contain http.
        ApplicationExt appcts = (ApplicationExt) activity.getApplicationContext();

        String imgUrl;
        mHolder.iv_food_pic.setScaleType(ImageView.ScaleType.FIT_XY);
        // Relative picture paths are resolved against the server base URL
        if (goodsBaseClass.pic.contains("http"))
            imgUrl = goodsBaseClass.pic;
        else
            imgUrl = appcts.HTTPURL + goodsBaseClass.pic;
        // Called on every bind, so a recycled row's ImageView is pointed at this row's URL.
        imageLoader.displayImage(imgUrl, mHolder.iv_food_pic);

        // Exceptions while filling in the text and quantity are printed and swallowed. The row is
        // still returned, with whatever had been set before the failure.
        try {
            mHolder.tv_food_name.setText(goodsBaseClass.ItemName);
            mHolder.tv_food_code.setText(goodsBaseClass.ItemCode);
            mHolder.tv_food_price.setText(String.valueOf(ExtFunc.round(goodsBaseClass.SalePrice, 2)));
            double itemNum = 0;
            // Items missing from the map count as zero.
            if (activity.itemNumMap.containsKey(goodsBaseClass.ItemCode)) {
                itemNum = activity.itemNumMap.get(goodsBaseClass.ItemCode);
            }

            if (itemNum > 0) {
                mHolder.tv_num.setVisibility(View.VISIBLE);
                // Items whose Weighted flag equals "Y" keep two decimals. Other items are cast to
                // int, which truncates, so 2.9 is shown as 2.
                if ("Y".equals(goodsBaseClass.Weighted)) {
                    mHolder.tv_num.setText(String.valueOf(ExtFunc.round(itemNum, 2)));
                } else {
                    mHolder.tv_num.setText(String.valueOf((int)itemNum));
                }

                // The decrement control appears only once the item's count is positive.
                mHolder.rl_num_dec.setVisibility(View.VISIBLE);
            } else {
                // Every count-related view is reset here, and rl_spec is hidden, because a
                // recycled row may have shown a positive count.
                mHolder.tv_num.setText("0");
                mHolder.tv_num.setVisibility(View.GONE);
                mHolder.rl_num_dec.setVisibility(View.GONE);
                mHolder.rl_spec.setVisibility(View.GONE);
            }

            // Listeners are replaced on each bind so the position they capture matches the row's
            // current data.
            final View finalView = view;
            mHolder.rl_num_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemListener != null)
                        onItemListener.onAdd(position, finalView);
                }
            });

            mHolder.rl_num_dec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemListener != null)
                       onItemListener.onDec(position, finalView);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


        return view;
    }


    class ViewHolder {
        ImageView iv_food_pic;
        TextView tv_food_name;
        TextView tv_food_code;
        TextView tv_food_price;
        RelativeLayout rl_num_dec;
        RelativeLayout rl_num_add;
        TextView tv_num;
        RelativeLayout rl_spec;
    }

    /**
     * Callbacks get the list position and the entire row view.
     */
    public interface OnItemListener {
        void onAdd(int position, View view);
        void onDec(int position, View view);
    }
}
