/*
 * Lists Branch entries as a name plus an adjustable counter stored in each Branch's years field.
 * Tapping plus or minus reads the number shown in the row, writes the new value to both the
 * TextView and the Branch object, and then calls the optional change listener. Minus stops at
 * zero.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.Branch;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;

public class BranchAdapter extends BaseAdapter {
    private List<Branch> list;
    private Context mContext;

    public BranchAdapter(List<Branch> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
    }
    /**
     * Called after each successful increment or decrement so the owner can react, for example by
     * recomputing totals.
     */
    public interface onNumChangeListenner{
        void change();
    }
    /**
     * Optional; while it is null, changes still update the row and its Branch but no one is
     * notified.
     */
    public BranchAdapter.onNumChangeListenner listenner;

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row in that case.
        return list == null ? 0:list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null:list.get(position);
    }




    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int postion, View v, ViewGroup parent) {
        ViewHoder hoder;
        if (v == null){
            hoder = new ViewHoder();
            v = LayoutInflater.from(mContext).inflate(R.layout.adapter_branch,null);
            hoder.tvName = (TextView) v.findViewById(R.id.tvName);
            hoder.ivDes = (TextView) v.findViewById(R.id.ivDes);
            hoder.ivAdd = (TextView) v.findViewById(R.id.ivAdd);
            hoder.tvNum = (TextView) v.findViewById(R.id.tvNum);
            v.setTag(hoder);
        }
        else {
            hoder = (ViewHoder) v.getTag();
        }
        Branch branch = list.get(postion);
        hoder.tvName.setText(branch.name);
        // Writes years as text; the click handler later parses this text back, so it must hold a
        // plain integer.
        hoder.tvNum.setText(""+branch.years);
        // Both buttons get a fresh handler bound to the current position and counter, so a
        // recycled row never edits an earlier Branch.
        hoder.ivAdd.setOnClickListener(new MyAddOnclickListenner(postion,hoder.tvNum));
        hoder.ivDes.setOnClickListener(new MyAddOnclickListenner(postion,hoder.tvNum));

        return v;
    }
    public class MyAddOnclickListenner implements View.OnClickListener{
        private int pos;
        private TextView tvNum;

        public MyAddOnclickListenner(int pos, TextView tvNum) {
            this.pos = pos;
            this.tvNum = tvNum;
        }

        @Override
        public void onClick(View v) {
            // The current value comes from the displayed text rather than the Branch, and both are
            // kept equal after every change.
            int num = Integer.parseInt(tvNum.getText().toString());
            switch (v.getId()){
                case R.id.ivAdd:
                    tvNum.setText(""+(num + 1));
                    list.get(pos).years = num + 1;
                    if (listenner != null)
                        listenner.change();
                    break;
                case R.id.ivDes:
                    // At zero, minus does nothing and no callback fires, so the counter never goes
                    // negative.
                    if (num != 0){
                        tvNum.setText(""+(num -1));
                        list.get(pos).years = num - 1;
                        if (listenner != null)
                            listenner.change();
                    }

                    break;
            }
        }
    }

    class ViewHoder{
        TextView tvName;
        TextView tvNum;
        TextView ivAdd,ivDes;

    }
}
