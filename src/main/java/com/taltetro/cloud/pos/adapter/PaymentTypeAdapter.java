/*
 * Supplies a RecyclerView with payment methods. Each tile has a name, an optional icon, and a
 * selected or plain background taken from Payment.Selected. The adapter registers itself as the
 * click handler of every tile it creates. onBindViewHolder stores the bound position in the tile's
 * tag, and onClick reads it back to tell paymentClickListener which payment was tapped.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class PaymentTypeAdapter extends RecyclerView.Adapter<PaymentTypeAdapter.ViewHolder> implements View.OnClickListener{

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The empty list is replaced by the constructor argument, which is stored by reference.
     */
    private ArrayList<Payment> payments = new ArrayList<>();
    /**
     * Can be set directly or through setOnItemClickListener; while it is null, taps are ignored.
     */
    public PaymentClickListener paymentClickListener = null;
    
    public PaymentTypeAdapter(Context context, ArrayList<Payment> payments) {
        this.mContext = context;
        this.payments = payments;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_payment_type, viewGroup, false);
        ViewHolder holder = new ViewHolder(view);

        // A single click handler, the adapter itself, is shared by all tiles, which it tells apart
        // by the tag written in onBindViewHolder.
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        Payment payment = payments.get(position);
        int type = 0;
        // If PaymentType is not an integer, the exception is printed and type stays 0, so the tile
        // is treated as type 0 and gets an icon.
        try {
            type = Integer.parseInt(payment.PaymentType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only type 0 payments show an icon, chosen by Code; any other number hides it.
        if(type != 0){
            viewHolder.iv_payment.setVisibility(View.GONE);
        }else if(type == 0){
            viewHolder.iv_payment.setVisibility(View.VISIBLE);

            switch (payment.Code){
                case "WX": // 微信
                    viewHolder.iv_payment.setBackgroundResource(R.drawable.pay_wechat);
                    break;

                case "ZFB": // 支付寶
                    viewHolder.iv_payment.setBackgroundResource(R.drawable.pay_ali);
                    break;

                case "CRD": // 银行卡
                    viewHolder.iv_payment.setBackgroundResource(R.drawable.pay_bank);
                    break;

                case "SAV":     // 储值卡
                    viewHolder.iv_payment.setBackgroundResource(R.drawable.pay_stored_value);
                    break;

                case "SCO":     // 积分
                    viewHolder.iv_payment.setBackgroundResource(R.drawable.pay_integration);
                    break;

                case "SXP":
                    viewHolder.iv_payment.setBackgroundResource(R.drawable.pay_siss);
                    break;

                // An unknown code clears the background, leaving the icon view visible but empty.
                default:
                    viewHolder.iv_payment.setBackgroundResource(0);
                    break;

            }
        }

        viewHolder.tv_payment_name.setText(payment.Name);
        if(payment.Selected){
            viewHolder.ll_payment.setBackgroundResource(R.drawable.shape_payment_sel);
        }else{
            viewHolder.ll_payment.setBackgroundResource(R.drawable.info_bg);
        }

        // Rewritten on every bind, so a recycled tile reports its new position; onClick casts this
        // tag back to int.
        viewHolder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public void onClick(View view) {
        if (paymentClickListener != null) {
            // The reported position is the one from this view's most recent bind.
            paymentClickListener.onItemClick(view, (int) view.getTag());
        }
    }

    public void setOnItemClickListener(PaymentClickListener listener) {
        this.paymentClickListener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout ll_payment;
        ImageView iv_payment;
        TextView tv_payment_name;

        public ViewHolder(View itemView) {
            super(itemView);

            ll_payment = (RelativeLayout)itemView.findViewById(R.id.rl_payment);
            iv_payment = (ImageView) itemView.findViewById(R.id.iv_payment);
            tv_payment_name = (TextView) itemView.findViewById(R.id.tv_payment_name);
        }
    }

    public interface PaymentClickListener {
        void onItemClick(View view, int position);
    }

}
