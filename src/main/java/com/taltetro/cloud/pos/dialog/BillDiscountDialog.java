/*
 * A bill-level discount dialog for the settlement screen with three actions: a percentage
 * discount, a change to a fixed total price, or waiving the whole bill. When it opens, it splits
 * the bill's lines into a discountable total, a non-discountable total, and a flavor/add-on total.
 * The text watchers use these totals to preview the new amount while the user types. On save, the
 * chosen action rewrites each SaleFlow and the BillInfo in place, then asks the owning
 * SettleAccountActivity to recompute the amount due. If the operator's grant bit or discount limit
 * does not allow the rate, an authorization dialog runs first and then re-enters the same method
 * with isGrant true.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * 订单折扣
 */

public class BillDiscountDialog extends Dialog  implements View.OnClickListener{



    private TextView tv_bill_free,tv_food_money,tv_discount,tv_change_price;
    private TextView tv_discount_text,tv_price_text;
    private LinearLayout ll_back;
    private RelativeLayout rl_discount,rl_change_price,rl_save;
    private EditText et_input_discount,et_input_price;
    private ImageView iv_change_price,iv_discount;
    private FrameLayout dialog_pay_discount;
    private ApplicationExt mAppctx = null;

    private SettleAccountActivity settleAccount;
    private Context context;
    /**
     * Sum of Amount over top-level lines that allow discount and are not packageType "3". Only
     * initData fills it, and the divisor and preview math depend on it.
     */
    private double canDiscountValue = 0;    //可以打折的金额
    /**
     * Sum of Amount over top-level lines marked "N" or packageType "3". These amounts stay fixed
     * under any discount.
     */
    private double noDiscountValue = 0;     //不参与折扣的金额
    private ArrayList<SaleFlow> saleFlows;
    /**
     * Set by showDiscount/showChangePrice; doDiscount reads it to decide which input field to use.
     */
    private int discountType = 0;   //0=折扣 1=改价
    /**
     * Snapshot of the bill total taken at open. DiscountAmt is later computed as this value minus
     * the new SaleMoney, and the watchers use it to reset the preview.
     */
    private double money;   //原订单总金额
    private BillInfo billInfo;
    /**
     * Added over every line, including packageType "2" child lines. It is a floor that a changed
     * price cannot go below.
     */
    private double flavorsAndIngrePrice;    //口味和加料的总金额

    /**
     * saleFlows and billInfo are not copied; doDiscount and doBillFree modify these same objects
     * that the activity holds.
     */
    public BillDiscountDialog(SettleAccountActivity settleAccount,Context context, int theme, ArrayList<SaleFlow> saleFlows, BillInfo billInfo) {
        super(context, theme);
        this.settleAccount=settleAccount;
        this.context=context;
        this.saleFlows=saleFlows;
        this.billInfo=billInfo;
        mAppctx=(ApplicationExt) context.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_discount);
        // initView must run first because initData and the listener setup read the view fields it
        // assigns. Any exception here is only printed, so the dialog can stay open with partial
        // wiring.
        try {
            initView();
            initData();
            clickListener();
            touchListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView(){
        tv_bill_free= (TextView) findViewById(R.id.tv_bill_free);
        tv_food_money= (TextView) findViewById(R.id.tv_food_money);
        tv_discount= (TextView) findViewById(R.id.tv_discount);
        tv_change_price= (TextView) findViewById(R.id.tv_change_price);
        tv_discount_text= (TextView) findViewById(R.id.tv_discount_text);
        tv_price_text= (TextView) findViewById(R.id.tv_price_text);
        ll_back= (LinearLayout) findViewById(R.id.ll_back);
        rl_discount= (RelativeLayout) findViewById(R.id.rl_discount);
        rl_change_price= (RelativeLayout) findViewById(R.id.rl_change_price);
        rl_save= (RelativeLayout) findViewById(R.id.rl_save);
        et_input_discount= (EditText) findViewById(R.id.et_input_discount);
        et_input_price= (EditText) findViewById(R.id.et_input_price);
        iv_change_price= (ImageView) findViewById(R.id.iv_change_price);
        iv_discount= (ImageView) findViewById(R.id.iv_discount);
        dialog_pay_discount= (FrameLayout) findViewById(R.id.dialog_pay_discount);
    }

    private void initData(){



        // Example: SaleMoney 150.456 is shown as 150.46 after rounding to two places.
        money=billInfo.SaleMoney;
        tv_food_money.setText(String.valueOf(ExtFunc.round(money,2)));

        // Example: lines A (Amount 100, allowed), B (Amount 20, isDiscounted "N") and flavors
        // totalling 10 give canDiscountValue 100, noDiscountValue 20 and flavorsAndIngrePrice 10.
        for(SaleFlow flow : saleFlows){
            flavorsAndIngrePrice+=flow.FlavorAddAmount+flow.IngredientAmount;
            if("2".equals(flow.packageType)){
                //明细：子商品不累加金额

            }else{
                //明细：如果该商品不允许打折或packageType为3，将金额累加到noDiscountValue
                if(flow.isDiscounted.equals("N") || "3".equals(flow.packageType)){
                    noDiscountValue+=flow.Amount;
                }else{
                    //可以打折的金额
                    canDiscountValue+=flow.Amount;
                }
            }
        }




    }

    private void clickListener(){

        ll_back.setOnClickListener(this);
        rl_change_price.setOnClickListener(this);
        rl_discount.setOnClickListener(this);
        rl_save.setOnClickListener(this);
        tv_bill_free.setOnClickListener(this);

        // Both watchers overwrite tv_food_money with a live preview; the stored bill is only
        // changed on save.
        et_input_price.addTextChangedListener(priceWatcher);
        et_input_discount.addTextChangedListener(discountWatcher);
    }

    private void touchListener(){
        // Only the save button gets the shared touch listener from ApplicationExt.
        rl_save.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    /**
     * Switches to change-price mode. Clearing the price field fires priceWatcher, which resets the
     * preview to the original total.
     */
    private void showChangePrice(){
        discountType=1;
        iv_discount.setVisibility(View.GONE);
        tv_discount.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        iv_change_price.setVisibility(View.VISIBLE);
        tv_change_price.setTextColor(ContextCompat.getColor(context,R.color.colorWhite));
        //折扣
        et_input_discount.setVisibility(View.GONE);
        et_input_discount.setEnabled(false);
        tv_discount_text.setVisibility(View.GONE);
        //折后
        et_input_price.setVisibility(View.VISIBLE);
        et_input_price.setEnabled(true);
        tv_price_text.setVisibility(View.VISIBLE);
        et_input_price.setText(null);
    }

    /**
     * Reverse of showChangePrice. Clearing the discount field resets the preview through
     * discountWatcher.
     */
    private void showDiscount(){
        discountType=0;
        iv_change_price.setVisibility(View.GONE);
        tv_change_price.setTextColor(ContextCompat.getColor(context, R.color.colorBlackLogin));
        iv_discount.setVisibility(View.VISIBLE);
        tv_discount.setTextColor(ContextCompat.getColor(context,R.color.colorWhite));
        //折后
        et_input_price.setVisibility(View.GONE);
        et_input_price.setEnabled(false);
        tv_price_text.setVisibility(View.GONE);
        //折扣
        et_input_discount.setVisibility(View.VISIBLE);
        et_input_discount.setEnabled(true);
        tv_discount_text.setVisibility(View.VISIBLE);
        et_input_discount.setText(null);
    }


    /**
     * Turns either mode into a percentage rate and applies it to the discountable lines. It then
     * writes the new totals into billInfo, triggers the activity's recalculation and closes the
     * dialog. When isGrant is false, it may stop early and resume from the authorization callback.
     */
    private void doDiscount(boolean isGrant){
        double priceValue=0;    //改价金额
        double discountValue;
        if(discountType==0){
            String discountText=et_input_discount.getText().toString().trim();  //取折扣值
            // The rate is a percentage rounded to two places; for example, "85.555" becomes 85.56,
            // meaning 85.56% of the original price.
            discountValue= ExtFunc.round(ExtFunc.parseDouble(discountText),2);
            if (TextUtils.isEmpty(discountText)){
                ShowAlertMessage.showMessageDialog(context,"折扣值不能为空");
                return;
            }
        }else{
            String priceText=et_input_price.getText().toString().trim();    //取改价值
            if (TextUtils.isEmpty(priceText)){
                ShowAlertMessage.showMessageDialog(context,"改价值不能为空");
                return;
            }
            priceValue= ExtFunc.parseDouble(priceText);
            // Flavors, add-ons and non-discountable lines keep their full price, so the new total
            // must cover at least their sum.
            double limitPrice=flavorsAndIngrePrice+noDiscountValue;
            if(priceValue<limitPrice){
                ShowAlertMessage.showMessageDialog(context,"改价金额不能够低于"+limitPrice
                        +"\n原因：该订单的加料、口味和不允许打折菜品的金额为"+limitPrice);
                return;
            }

            // Example with the initData figures: priceValue 90 gives (90 − 10 − 20) / 100 × 100 =
            // 60, so discountable lines are priced at 60%.
            discountValue=(priceValue-flavorsAndIngrePrice-noDiscountValue)/canDiscountValue*100;

        }
        double discountRate = discountValue;


        if(!isGrant){
            int result = mAppctx.PosGrant & PosEnumOperatorGrant.DiscountBill.getValue();
            // Authorization is required if the operator lacks the DiscountBill grant bit. It is
            // also required if the configured DiscountLimit is greater than the rate; for example,
            // limit 70 and rate 60 needs authorization, while rate 80 does not.
            if(result == 0 || mAppctx.DiscountLimit > discountValue){
                //需要授权的情况
                double doDiscountRate = discountValue;
                // The sizes of the confirm dialog and the grant dialog are fractions of this
                // dialog's current on-screen size.
                final int width = (int) (dialog_pay_discount.getWidth() * 0.8);
                final int height = (int) (dialog_pay_discount.getHeight() * 0.34);
                int height1 = (int) (dialog_pay_discount.getHeight() * 0.3);

                final ConfirmDialog confirmDialog=new ConfirmDialog(context,width,height1,R.style.BottomDialog, context.getString(R.string.pospay_Message1017));
                confirmDialog.show();
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        //授权信息
                        String msg = String.format(context.getString(R.string.pospay_Message1018), doDiscountRate);
                        // On successful authorization, doDiscount(true) runs again and reads the
                        // input fields anew, skipping this check.
                        ExtFunc.grantOperation(context, msg, discountRate, PosEnumOperatorGrant.DiscountBill, new DialogPosGrantCheck.OnSureListener() {
                            @Override
                            public void onSure() {
                                doDiscount(true);
                            }
                        }, width, height);
                    }
                };
                return;
            }
        }



        double tempMoney=0; //根据 折扣 重新计算后的新订单金额
        // Rebuilds the bill total from scratch while rewriting discountable lines. Flavor and
        // add-on amounts are always added unchanged.
        for(SaleFlow flow : saleFlows){
            tempMoney+=flow.FlavorAddAmount+flow.IngredientAmount;

            //不允许打折的情况
            if(flow.Price==0
                    ||flow.DiscountType==PosEnumDiscountType.PosPresent
                    ||flow.DiscountType==PosEnumDiscountType.PromotionsAutoPresent){
                // Zero-price and gift lines keep their Amount. Child lines with packageType "2"
                // are still not counted, the same as in initData.
                if(!"2".equals(flow.packageType)){
                    tempMoney+=flow.Amount;
                }
                continue;
            }


            //如果 明细 是可折扣的商品
            if(!"N".equals(flow.isDiscounted) && !"3".equals(flow.packageType)){
                // The current type, price and amount are copied into the "2" backup fields before
                // they are overwritten.
                flow.BakDiscountType2=flow.BakDiscountType;
                flow.BakSalePrice2=flow.Price;
                flow.BakSaleMoney2=flow.Amount;

                //整单折扣  单价=原价*折扣
                flow.Price = (flow.Price*discountValue/100);
                flow.Amount = (flow.Price * flow.Qty);
                flow.DiscountType=PosEnumDiscountType.DiscountBill;
            }

            // Child-line amounts are left out so that package contents are not counted on top of
            // their parent.
            if(!"2".equals(flow.packageType)){
                //如果是明细是子商品 则不累加金额；
                //如果是明细是主商品 则累加金额；
                tempMoney+=flow.Amount;
            }



            // For these discount kinds, DiscountPrice mirrors the current unit price; other kinds
            // leave it as it was.
            if(flow.DiscountType==PosEnumDiscountType.DiscountBill
                    || flow.DiscountType==PosEnumDiscountType.MemberPrice
                    || flow.DiscountType== PosEnumDiscountType.ChangePriceOne
                    || flow.DiscountType==PosEnumDiscountType.PromotionsSpecPrice
                    || flow.DiscountType==PosEnumDiscountType.PromotionsSpecDiscount
                    || flow.DiscountType==PosEnumDiscountType.PromotionsEvenHalfPrice){
                flow.DiscountPrice = flow.Price;
            }

        }

        //取绝对值
        tempMoney = Math.abs(tempMoney);

        // In change-price mode the bill total is exactly the entered price, even if the per-line
        // recomputation rounds differently.
        if(discountType==1){
            billInfo.SaleMoney=priceValue;
        }else{
            billInfo.SaleMoney=tempMoney;
        }


        //如果 改价 总金额变了
        if(discountType==1 && tempMoney!=priceValue){
            // The rounding gap between the entered price and the recomputed sum. For example, 90 −
            // 89.99 gives 0.01, which is put onto the last DiscountBill line so the lines add up
            // to the entered price.
            tempMoney=priceValue-tempMoney;
            //从最后一个明细
            for(int i=saleFlows.size()-1;i>=0;i--){
                SaleFlow flow=saleFlows.get(i);
                //找到第一个参与折扣的  商品明细
                if(flow.DiscountType.getValue() == PosEnumDiscountType.DiscountBill.getValue()){
                    // For SaleWay SALE the gap is added to the line's Amount; for any other sell
                    // way it is subtracted. The unit price is then re-derived as |Amount/Qty|.
                    if (billInfo.SaleWay == PosEnumSellWay.SALE){
                        flow.Amount += tempMoney;
                    }else{
                        flow.Amount -= tempMoney;
                    }


                    flow.Price = flow.Amount/flow.Qty;
                    flow.Price = Math.abs(flow.Price);
                    flow.DiscountPrice = flow.Price;
                    break;
                }
            }
        }


        // Example: money 150 and new SaleMoney 90 give DiscountAmt 60. The previous amount and
        // type are backed up first.
        billInfo.BakDiscountAmt = billInfo.DiscountAmt;
        billInfo.DiscountAmt = money - billInfo.SaleMoney;
        billInfo.BakDiscountType = billInfo.DiscountType;
        billInfo.DiscountType = PosEnumDiscountType.DiscountBill;

        // Recalculates the amount due only after every bill field is set. The DiscountPrice backup
        // was taken before this dialog opened.
        settleAccount.calculateNeedPayAmt();

        // Dismissed only on the success path; validation and authorization returns keep the dialog
        // open.
        dismiss();
    }

    /**
     * Waives the whole bill. It is allowed only if no line is marked "N" for discount. Like
     * doDiscount, it may first ask for authorization and resume with isGrant true.
     */
    private  void doBillFree(boolean isGrant) {
        //订单免单
        boolean canFree=true;
        //如果订单中的商品全是可以打折的
        for(SaleFlow flow : saleFlows){
            if("N".equals(flow.isDiscounted)){
                canFree=false;
                break;
            }
        }

        if(canFree){

            // The free rate is 0, so authorization is required whenever DiscountLimit is above 0
            // or the grant bit is missing.
            int discountRate = 0;
            if(!isGrant){
                int result = mAppctx.PosGrant & PosEnumOperatorGrant.DiscountBill.getValue();
                if(result == 0 || mAppctx.DiscountLimit > discountRate){
                    //需要授权的情况
                    double doDiscountRate = discountRate;
                    final int width = (int) (dialog_pay_discount.getWidth() * 0.8);
                    final int height = (int) (dialog_pay_discount.getHeight() * 0.34);
                    int height1 = (int) (dialog_pay_discount.getHeight() * 0.3);

                    final ConfirmDialog confirmDialog=new ConfirmDialog(context,width,height1,R.style.BottomDialog, context.getString(R.string.pospay_Message1017));
                    confirmDialog.show();
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            //授权信息
                            String msg = String.format(context.getString(R.string.pospay_Message1018), doDiscountRate);
                            ExtFunc.grantOperation(context, msg, doDiscountRate, PosEnumOperatorGrant.DiscountBill, new DialogPosGrantCheck.OnSureListener() {
                                @Override
                                public void onSure() {
                                    doBillFree(true);
                                }
                            }, width, height);
                        }
                    };
                    return;
                }
            }



            //进入免单状态
            for(SaleFlow flow : saleFlows){

                // Backs up type, price, amount, DiscountPrice, add-on and flavor amounts, then
                // sets DiscountPrice to the pre-free Amount before zeroing.
                flow.BakDiscountType2 = flow.BakDiscountType;
                flow.BakSalePrice2 = flow.Price;
                flow.BakSaleMoney2 = flow.Amount;
                flow.BakDiscountPrice = flow.DiscountPrice;//备份DiscountPrice
                flow.DiscountPrice = flow.Amount;

                flow.BakIngredientAmount = flow.IngredientAmount;
                flow.BakFlavorAddAmount = flow.FlavorAddAmount;


                // Price, Amount, flavor and add-on amounts all become 0 for every line, child
                // lines included.
                flow.Price = 0;
                flow.Amount = flow.Price * flow.Qty;
                flow.DiscountType=PosEnumDiscountType.DiscountBill;
                flow.FlavorAddAmount = 0;
                flow.IngredientAmount = 0;

            }

            billInfo.SaleMoney = 0;

            billInfo.BakDiscountAmt = billInfo.DiscountAmt;
            billInfo.BakDiscountType = billInfo.DiscountType;

            // The whole original total becomes the discount, and the bill type becomes Free rather
            // than DiscountBill.
            billInfo.DiscountAmt = money;
            billInfo.DiscountType = PosEnumDiscountType.Free;
            settleAccount.calculateNeedPayAmt();


            dismiss();
        }else{
            ShowAlertMessage.showMessageDialog(context,"订单中存在不允许打折的商品，不能进行免单操作!");
        }






    }



    @Override
    public void onClick(View view) {
        // Back closes without changing anything. Save applies the current mode, and the free
        // button tries a full waiver; both saves start with isGrant false.
        switch (view.getId()){
            case R.id.ll_back:
                dismiss();
                break;
            case R.id.rl_change_price:
                showChangePrice();
                break;
            case R.id.rl_discount:
                showDiscount();
                break;
            case R.id.rl_save:
                doDiscount(false);
                break;
            case R.id.tv_bill_free:
                doBillFree(false);
                break;
        }
    }


    /**
     * beforeTextChanged resets the preview to the original total on every edit, and onTextChanged
     * replaces it when the field is non-empty. Example: rate 80 gives 100 × 80 / 100 + 10 + 20 =
     * 110.
     */
    private TextWatcher discountWatcher =new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            tv_food_money.setText(ExtFunc.CutLastZero(money));
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(et_input_discount.getText().toString().trim().length()>0){
                double discountValue = ExtFunc.parseDouble(et_input_discount.getText().toString().trim());
                double value = canDiscountValue*discountValue/100+flavorsAndIngrePrice+noDiscountValue;
                tv_food_money.setText(String.valueOf(ExtFunc.round(value,2)));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The preview is updated only when the typed price reaches the floor. For example, with a
     * floor of 30, typing 25 leaves the original total shown from beforeTextChanged.
     */
    private TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            tv_food_money.setText(ExtFunc.CutLastZero(money));
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(et_input_price.getText().toString().trim().length()>0){
                double priceValue =ExtFunc.parseDouble(et_input_price.getText().toString().trim());

                double limitPrice=flavorsAndIngrePrice+noDiscountValue;
                if(priceValue>=limitPrice){
                    tv_food_money.setText(String.valueOf(ExtFunc.round(priceValue,2)));

                }


            }
        }
    };
}
