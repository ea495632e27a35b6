/*
 * Backs a single-line list that shows either retail formats or regions, never a mix of the two.
 * The isRetail flag, fixed at construction, decides which list getCount, getItem and getView read.
 * The other list is not read at all.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.RegionEntity;
import com.taltetro.cloud.pos.entity.RetailFormat;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class RetailAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<RetailFormat> retailFormatList = new ArrayList<>();
    private ArrayList<RegionEntity> regionList = new ArrayList<>();
    /**
     * true selects retailFormatList; false selects regionList.
     */
    private boolean isRetail;

    public RetailAdapter(Context context,  ArrayList<RetailFormat> retailFormats, ArrayList<RegionEntity> regions, boolean isRetail){
        this.context = context;
        this.retailFormatList = retailFormats;
        this.regionList = regions;
        this.isRetail = isRetail;
    }


    @Override
    public int getCount() {
        // The count follows the same flag as getView, so positions always index into the list that
        // is being shown.
        return isRetail ?  retailFormatList.size() : regionList.size();
    }

    @Override
    public Object getItem(int position) {
        return isRetail ? retailFormatList.get(position) : regionList.get(position) ;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;

        // A new row is inflated only when none is recycled; its single TextView is cached in the
        // tag.
        if(view == null){
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_retail_format,null);
            viewHolder.tv_retail_name = (TextView)view.findViewById(R.id.tv_retail_name);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)view.getTag();
        }

        // Regions show their Name field, and retail formats show their retailName field.
        if(!isRetail){
            RegionEntity region = regionList.get(position);
            viewHolder.tv_retail_name.setText(region.Name);
        }else{
            RetailFormat retailFormat = retailFormatList.get(position);
            viewHolder.tv_retail_name.setText(retailFormat.retailName);
        }


        return view;
    }

    class ViewHolder{
        TextView tv_retail_name;
    }
}
