/*
 * Binds a list of per-payment-method settlement summaries to list rows. Each row shows total,
 * charge, return and sale counts and amounts. Counts get the "笔" suffix and amounts the "元"
 * suffix. getCount and getItem treat a null list as empty. getView inflates the row layout only
 * when no view is recycled, keeps its child views in a holder stored as the view's tag, and then
 * rebinds every field for the position. The return section is hidden for the two bank card payment
 * names.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.CheckMoneyData;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;

public class CheckMoneyAdapter extends BaseAdapter {

    /**
     * The constructor keeps the caller's list reference, so later changes to that list show up
     * after the adapter is told to refresh.
     */
    private List<CheckMoneyData> list;
    private Context mContext;

    public CheckMoneyAdapter(List<CheckMoneyData> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
    }


    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int i) {
        return list == null ? null : list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the position itself, so an id stays with a position rather than with a
        // summary entry when the list changes.
        return i;
    }

    @Override
    public View getView(int postion, View view, ViewGroup viewGroup) {
        ViewHoder viewHoder;
        // Only a new row inflates the layout and looks up its children. A recycled row reuses the
        // holder from its tag, which is why every field below is set on every call.
        if (view == null) {
            viewHoder = new ViewHoder();
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_checkmoney, null);
            viewHoder.tvAllNum = (TextView) view.findViewById(R.id.tvAllNum);
            viewHoder.tvAllMoney = (TextView) view.findViewById(R.id.tvAllMoney);
            viewHoder.tvChargeNum = (TextView) view.findViewById(R.id.tvChargeNum);
            viewHoder.tvChargeMoney = (TextView) view.findViewById(R.id.tvChargeMoney);
            viewHoder.tvReturnNum = (TextView) view.findViewById(R.id.tvReturnNum);
            viewHoder.tvReturnMoney = (TextView) view.findViewById(R.id.tvReturnMoney);
            viewHoder.tvSaleNum = (TextView) view.findViewById(R.id.tvSaleNum);
            viewHoder.tvSaleMoney = (TextView) view.findViewById(R.id.tvSaleMoney);
            viewHoder.tvPayName = (TextView) view.findViewById(R.id.tvPayName);
            viewHoder.ll_return = (LinearLayout) view.findViewById(R.id.ll_return);
            view.setTag(viewHoder);
        } else {
            viewHoder = (ViewHoder) view.getTag();
        }
        CheckMoneyData checkMoneyData = list.get(postion);
        // Values are joined to their unit by string concatenation, so an AllNum of 3 shows as
        // "3笔".
        viewHoder.tvAllNum.setText(checkMoneyData.AllNum + "笔");
        viewHoder.tvAllMoney.setText(checkMoneyData.AllMoney + "元");
        viewHoder.tvChargeMoney.setText(checkMoneyData.ChargeMoney + "元");
        viewHoder.tvChargeNum.setText(checkMoneyData.ChargeNum + "笔");
        viewHoder.tvReturnMoney.setText(checkMoneyData.ReturnMoney + "元");
        viewHoder.tvReturnNum.setText(checkMoneyData.ReturnNum + "笔");
        viewHoder.tvSaleMoney.setText(checkMoneyData.SaleMoney + "元");
        viewHoder.tvSaleNum.setText(checkMoneyData.SaleNum + "笔");
        viewHoder.tvPayName.setText(checkMoneyData.name);
        //银行卡支付不显示退款相关的项
        if ("银行卡".equals(checkMoneyData.name) || "银行卡充值".equals(checkMoneyData.name)) {
            viewHoder.ll_return.setVisibility(View.GONE);
        } else {
            viewHoder.ll_return.setVisibility(View.VISIBLE);
        }
        return view;
    }

    class ViewHoder {
        TextView tvAllNum;
        TextView tvAllMoney;
        TextView tvChargeNum;
        TextView tvChargeMoney;
        TextView tvReturnNum;
        TextView tvReturnMoney;
        TextView tvSaleNum;
        TextView tvSaleMoney;
        TextView tvPayName;
        LinearLayout ll_return;
    }
}
