/*
 * Lists search results as tappable rows with picture, name, code and a formatted sale price.
 * Images load through the shared ImageLoader singleton. A picture path without "http" is prefixed
 * with the application's HTTPURL. Each bind installs a fresh click handler that captures the
 * current position and row view. The handler forwards taps to the public onItemSelectListener
 * field, which the host assigns.
 */
package com.taltetro.cloud.pos.adapter;

import android.app.Activity;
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
import com.taltetro.cloud.pos.entity.ItemDisplay;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SearchItemAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ItemDisplay> itemDisplayList = new ArrayList<ItemDisplay>();
    /**
     * The ImageLoader singleton is fetched once in the constructor and reused for every row.
     */
    private ImageLoader imageLoader;

    public SearchItemAdapter(Activity activity,
                             ArrayList<ItemDisplay> itemDetailArrayList) {
        this.itemDisplayList = itemDetailArrayList;
        this.mContext = activity;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return itemDisplayList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemDisplayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder viewHolder;
        // 85 dp is converted to pixels, but it is applied only when a row is first inflated;
        // recycled rows already carry it.
        int height = UIUtils.dipToPx(mContext, 85);
        ItemDisplay itemDisplay = itemDisplayList.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_search_result, null);
            convertView.setMinimumHeight(height);
            viewHolder.rl_item = (RelativeLayout) convertView
                    .findViewById(R.id.rl_item);
            viewHolder.iv_food_pic = (ImageView) convertView
                    .findViewById(R.id.iv_food_pic);
            viewHolder.tv_food_name = (TextView) convertView
                    .findViewById(R.id.tv_food_name);
            viewHolder.tv_food_code = (TextView) convertView
                    .findViewById(R.id.tv_food_code);
            viewHolder.tv_food_price = (TextView) convertView
                    .findViewById(R.id.tv_food_price);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The application object supplies HTTPURL, the base prepended to relative picture paths.
        ApplicationExt appcts = (ApplicationExt) mContext.getApplicationContext();
        //插入图片
        viewHolder.iv_food_pic.setScaleType(ImageView.ScaleType.FIT_XY);
        // Any pic containing "http" anywhere is used as is. Otherwise "img/a.jpg" becomes HTTPURL
        // + "img/a.jpg". A null pic throws here.
        if (itemDisplay.pic.contains("http")) {
            imageLoader.displayImage(itemDisplay.pic, viewHolder.iv_food_pic);
        } else {
            imageLoader.displayImage(appcts.HTTPURL + itemDisplay.pic, viewHolder.iv_food_pic);
        }
        // This pattern gives grouping and exactly two decimals: 1234.5 becomes "1,234.50" and 0
        // becomes "0.00". The separators follow the default locale because the formatter is built
        // with the no-argument constructor.
        DecimalFormat formatter = new DecimalFormat();
        formatter.applyPattern("#,##0.00");
        String unitPrice = formatter.format(itemDisplay.SalePrice);
        viewHolder.tv_food_name.setText(itemDisplay.ItemName);
        viewHolder.tv_food_code.setText(itemDisplay.ItemCode);
        viewHolder.tv_food_price.setText(unitPrice);
        // A final copy lets the anonymous listener hand the row view to the callback.
        final View temp = convertView;
        // The listener is replaced on every bind so that a recycled row reports its new position,
        // not the one it was first created for.
        viewHolder.rl_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ButtonUtil.isFastDoubleClick drops rapid repeat taps. When no listener is
                // assigned, taps are ignored.
                if (!ButtonUtil.isFastDoubleClick()) {
                    if (null != onItemSelectListener) {
                        onItemSelectListener.onSelect(position, temp);
                    }
                }
            }
        });


        return convertView;
    }

    class ViewHolder {
        RelativeLayout rl_item;
        ImageView iv_food_pic;
        TextView tv_food_name;
        TextView tv_food_code;
        TextView tv_food_price;
    }

    /**
     * Set by the host after construction. While it is null, row taps do nothing.
     */
    public OnItemSelectListener onItemSelectListener = null;

    /**
     * Receives the tapped row's position and its row view.
     */
    public interface OnItemSelectListener {
        void onSelect(int position, View view);
    }

}
