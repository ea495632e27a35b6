/*
 * Lets an operator reprice one sale-flow row, and any package children, in one of three ways: a
 * percentage discount, a newly typed total, or giving away some or all of its quantity. initData
 * loads the row through DbSQLite using the extras of the launching Intent. Two TextWatchers then
 * keep tv_food_money showing the pending total and store it as a formatted string in afterPrice,
 * which the save button parses back. Each operation checks the operator's grant bits and discount
 * limit first; when these fall short, a confirm dialog and then a grant check appear, and approval
 * re-enters the same method with isGrant true. Results are written with DbSQLite.updateSaleFlow,
 * gifts add new rows through sendOperation, and the screen then either returns DiscountType,
 * IsSend and SendNum to its caller or closes every activity held by AtyContainer.
 */
package com.taltetro.cloud.pos.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.dialog.SendQtyDialog;
import com.taltetro.cloud.pos.dialog.WeightFoodOperDialog;
import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.FlavorsUtils;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 改价、折扣、赠送
 */
public class ChangePriceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The activity itself, used as the context for dialogs, toasts and string lookups throughout.
     */
    private Context mContext = this;
    /**
     * Set in initData from getApplicationContext; every permission check reads its PosGrant bit
     * mask and DiscountLimit.
     */
    private ApplicationExt mAppctx = null;

    private TextView tv_send,tv_discount,tv_change_price,tv_food_money,tv_price_text,tv_discount_text,tv_operation,tv_tip_no_discount;
    private LinearLayout ll_back;
    private RelativeLayout rl_discount,rl_change_price,rl_save;
    private ImageView iv_discount,iv_change_price;
    private EditText et_input_discount, et_input_price;
    /**
     * Root layout of the screen; its measured width and height are scaled to size every dialog
     * opened here.
     */
    private FrameLayout activity_change_price;

    /*口味属性*/
    private String afterFlavorsIds = "";
    /**
     * Ingredient string from the extras; it is applied to saleFlow only when the screen was not
     * opened from bill detail.
     */
    private String ingredient = "";// 配料
    /**
     * Sum of price and flavorsAndIngrePrice; initData formats it once into salePrice for display.
     */
    private double totalPrice;// 口味会改变价格(+)
    /**
     * OriginalPrice × Qty of the row, excluding extras; the discount watcher scales only this
     * part.
     */
    private double price;
    /**
     * Flavor plus ingredient amounts of the row and, for a package, of its children. It is
     * subtracted from an entered total to get the item Amount, and it is the lowest total the
     * change-price save accepts.
     */
    private double flavorsAndIngrePrice;//口味加上加料的的金额
    /**
     * Read from the extras and passed with the flow id to querySaleFlowById to locate the row.
     */
    private long flag = 0L;
    /**
     * Set to the current time in initData; every gift row built by saleFlowOperation takes it as
     * flag and, cast to int, as position.
     */
    private long addFlag = 0L;
    private SaleFlow saleFlow;
    /**
     * Only with a buy-and-gift promotion does this decide whether the companion promotion row is
     * reduced on a partial gift.
     */
    private boolean memberRange = false;//会员是否在活动范围内
    /**
     * Original discount type from the extras. It goes with the row to querySaleFlowById and
     * updateSaleFlow, and is returned as DiscountType after a partial gift from bill detail.
     */
    private int discountType;
    /**
     * Gift state of the row as passed in; it is given to the row query and to the discount and
     * price-change updates.
     */
    private boolean isSend = false; // true:赠送
    /**
     * Formatted starting total; it is put back into tv_food_money whenever either input starts
     * changing or a tab is switched.
     */
    private String salePrice;// 原始销售金额
    /**
     * Written only by the two watchers and parsed by the save button. It stays null until one of
     * them has seen non-empty input.
     */
    private String afterPrice;// 打折或改价之后的价格
    /**
     * Shared by initData, both watchers and the save parse. The pattern "#,##0.##" groups
     * thousands and keeps at most two decimals, so 1234.567 shows as "1,234.57", and parse reads
     * the comma back.
     */
    DecimalFormat formatter = new DecimalFormat();
    /**
     * Last quantity picked in SendQtyDialog; the partial-gift branch reads it after the dialog
     * callback stores it.
     */
    private int sendNum = 0;// 赠送数量
    /**
     * Promotion found for the flow id in initData; null means no promotion row is touched on a
     * partial gift.
     */
    private Promotion mPromotion;
    /**
     * Package children loaded in initData when the row is a package. Discount, price change and
     * the non-weighted gift all rewrite these same objects.
     */
    private ArrayList<SaleFlow> packageList = new ArrayList<>();
    /**
     * When true, operations return their outcome through setResult instead of closing all
     * activities, and the flavors and ingredients passed in are not reapplied.
     */
    private boolean isBillDetailEdit = false;// 是否由账单详情进行改价操作？
    /**
     * Integer value compared with the promotion's parsed ModeType to recognise a buy-and-gift
     * promotion.
     */
    private final int PromotionToofer = PosEnumDiscountType.PromotionsToofer.getValue();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_price);

        // initView must run before initData, which toggles the inputs and writes tv_food_money.
        // The watchers are attached afterwards, once price, flavorsAndIngrePrice and salePrice
        // hold their values.
        initView();
        initData();
        clickListener();
        touchListener();
    }

    /**
     * Binds every widget the handlers use; the IDs come from activity_change_price.
     */
    private void initView() {
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_discount = (TextView) findViewById(R.id.tv_discount);
        tv_change_price = (TextView) findViewById(R.id.tv_change_price);
        tv_food_money = (TextView) findViewById(R.id.tv_food_money);
        tv_price_text = (TextView) findViewById(R.id.tv_price_text);
        tv_discount_text = (TextView) findViewById(R.id.tv_discount_text);
        tv_operation = (TextView) findViewById(R.id.tv_operation);
        tv_tip_no_discount = (TextView) findViewById(R.id.tv_tip_no_discount);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        rl_discount = (RelativeLayout) findViewById(R.id.rl_discount);
        rl_change_price = (RelativeLayout) findViewById(R.id.rl_change_price);
        rl_save = (RelativeLayout) findViewById(R.id.rl_save);

        iv_discount = (ImageView) findViewById(R.id.iv_discount);
        iv_change_price = (ImageView) findViewById(R.id.iv_change_price);

        et_input_discount = (EditText) findViewById(R.id.et_input_discount);
        et_input_price = (EditText) findViewById(R.id.et_input_price);

        activity_change_price = (FrameLayout) findViewById(R.id.activity_change_price);
    }

    private void initData() {
        // Cast to ApplicationExt so grant bits and discount limit can be read later.
        mAppctx = (ApplicationExt) getApplicationContext();
        Bundle bundle = getIntent().getExtras();
        try {
            if (bundle != null) {
                // A missing id defaults to 0, which still goes to both DbSQLite queries.
                long flowId = bundle.getLong("SaleFlowId",0l);
                afterFlavorsIds = bundle.getString("afterFlavorsIds");
                ingredient = bundle.getString("Ingredient");
                // 原折扣类型
                discountType = bundle.getInt("DiscountType");
                flag = bundle.getLong("Flag");
                // 会员是否在活动范围内
                memberRange = bundle.getBoolean("MemberRange",false);
                // 是否已赠送
                isSend = bundle.getBoolean("IsSend",false);
                // 是否由账单详情进入
                isBillDetailEdit = bundle.getBoolean("BillDetailEdit",false);
                // Looked up before the row so the gift path can later check for a buy-and-gift
                // promotion.
                mPromotion = DbSQLite.queryPromotionCode(flowId);
                // The row is found by id together with the flag, original discount type and gift
                // state from the extras.
                saleFlow = DbSQLite.querySaleFlowById(flowId, flag, discountType,isSend); // 根据原消费流水的id获取本对象
                // Without a row this returns from initData at once, so addFlag, the totals and
                // tv_food_money are all left unset.
                if (saleFlow == null) {
                    showMessageDialog("获取商品数据异常，请重新登录");
                    return;
                }

                // The flavor amount is the per-unit sum times Qty: flavors worth 1.5 on a Qty of 2
                // give FlavorAddAmount 3. The ingredient amount comes from the parsed ingredient
                // list as a whole.
                if (!isBillDetailEdit){// 不是从账单详情进入时，使用传入的口味和配料
                    saleFlow.FlavorsIds = afterFlavorsIds;
                    saleFlow.ingredient = ingredient;
                    saleFlow.IngredientList = IngredientUtils.getIngredientList(ingredient);
                    saleFlow.IngredientAmount = IngredientUtils.getAmount(saleFlow.IngredientList);
                    List<Flavors> list = FlavorsUtils.getFlavorsList(afterFlavorsIds);
                    saleFlow.FlavorAddAmount = FlavorsUtils.getAmount(list) * saleFlow.Qty;
                }
                // For example, OriginalPrice 10 and Qty 2 give price 20.
                price = saleFlow.OriginalPrice * saleFlow.Qty;
                flavorsAndIngrePrice = saleFlow.FlavorAddAmount + saleFlow.IngredientAmount;
                // 如果是套餐,则把附加项金额加上.
                if ("1".equals(saleFlow.packageType)){
                    // Per the comment above, packageType "1" marks a package. Its children for
                    // saleFlow.flag are loaded into packageList, and their extras are added so the
                    // shown total covers the whole package.
                    DbSQLite.getPackageList(packageList, saleFlow.flag, 2);
                    for (SaleFlow p:packageList){
                        flavorsAndIngrePrice += (p.FlavorAddAmount + p.IngredientAmount);
                    }
                }
                // Continuing the example, extras of 5 give totalPrice 25, displayed as "25".
                totalPrice = price + flavorsAndIngrePrice;
                // A row flagged "N" shows the tip and disables both inputs; the save button writes
                // only for rows flagged "Y".
                if (saleFlow.isDiscounted.equalsIgnoreCase("N")) {// 不允许打折
                    tv_tip_no_discount.setVisibility(View.VISIBLE);
                    et_input_price.setEnabled(false);
                    et_input_discount.setEnabled(false);
                } else {
                    tv_tip_no_discount.setVisibility(View.GONE);
                    et_input_price.setEnabled(true);
                    et_input_discount.setEnabled(true);
                }
            }
            // Taken once per screen, so every gift row added in this session shares the same flag.
            addFlag = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 格式化显示
        formatter.applyPattern("#,##0.##");
        salePrice = formatter.format(totalPrice);
        tv_food_money.setText(salePrice);
    }

    /**
     * One click handler serves the back, tab, gift and save controls; the two watchers keep the
     * preview current.
     */
    private void clickListener() {
        ll_back.setOnClickListener(this);
        rl_change_price.setOnClickListener(this);
        rl_discount.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        rl_save.setOnClickListener(this);

        et_input_discount.addTextChangedListener(discountWatcher);
        et_input_price.addTextChangedListener(priceChangeWatcher);
    }

    private void touchListener() {
        // Uses the shared touch listener from ApplicationExt for the save button.
        rl_save.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            // Change-price tab: shows the price input and hides the discount input. setText(null)
            // fires the discount watcher's beforeTextChanged, which restores salePrice, and leaves
            // only one input with text.
            case R.id.rl_change_price:
                tv_operation.setText(getResources().getString(R.string.change_price));
                iv_change_price.setVisibility(View.VISIBLE);
                tv_change_price.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                iv_discount.setVisibility(View.GONE);
                tv_discount.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
                et_input_price.setVisibility(View.VISIBLE);
                tv_price_text.setVisibility(View.VISIBLE);
                et_input_discount.setVisibility(View.GONE);
                et_input_discount.setText(null);
                tv_discount_text.setVisibility(View.GONE);
                tv_food_money.setText(salePrice); // 改价打开后,恢复原来价格
                break;
            // Discount tab, the mirror of the change-price tab: clearing the price input keeps
            // only the discount input able to reach the save branches.
            case R.id.rl_discount:
                tv_operation.setText(getResources().getString(R.string.discount));
                iv_change_price.setVisibility(View.GONE);
                tv_change_price.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
                iv_discount.setVisibility(View.VISIBLE);
                tv_discount.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                et_input_discount.setVisibility(View.VISIBLE);
                tv_discount_text.setVisibility(View.VISIBLE);
                et_input_price.setVisibility(View.GONE);
                et_input_price.setText(null);
                tv_price_text.setVisibility(View.GONE);
                tv_food_money.setText(salePrice); // 折扣打开后,恢复原来价格
                break;
            case R.id.rl_save:
                // Any value other than "Y" closes the screen without writing anything.
                if (!saleFlow.isDiscounted.equalsIgnoreCase("Y")) {// 无法折扣,不计算
                    finish();
                } else if (TextUtils.isEmpty(et_input_discount.getText().toString().trim())
                        && TextUtils.isEmpty(et_input_price.getText().toString().trim())) {
                    Toast.makeText(mContext, "请输入改价金额或打折金额", Toast.LENGTH_SHORT).show();
                }else{
                    try {
                        // afterPrice is whatever the active watcher last produced. With "21" from
                        // an 80 percent discount, price becomes 21.0, and both branches below
                        // receive this parsed total.
                        double price = formatter.parse(afterPrice).doubleValue();
                        if (!TextUtils.isEmpty(et_input_discount.getText().toString().trim())) {
                            // The discount is a whole percentage; anything outside 1 to 100 shows
                            // a message and writes nothing.
                            int discount = Integer.valueOf(et_input_discount.getText().toString().trim());
                            if (discount <= 0 || discount > 100) {
                                Toast.makeText(mContext, mContext.getString(R.string.posmain_Message0006), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            saleFlowItemDiscount(discount, price, false);
                        }

                        if (!TextUtils.isEmpty(et_input_price.getText().toString().trim())) {
                            // Totals below 0 or above 9999999 return without a message.
                            if (price < 0 || price > 9999999) {// 该项目限制金额
                                return;
                            }
                            // Amount is computed as the total minus extras, so a total below the
                            // extras is refused: with extras of 5, an entry of 4 is rejected.
                            if (price < flavorsAndIngrePrice){
                                showMessageDialog("修改后的价格不能低于口味加上加料的价格,请重新修改!");
                                return;
                            }
                            saleFlowPriceChange(price, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.tv_send:
                // Starts the gift flow without a grant, so permission is checked first.
                saleFlowSend(false);
                break;
            default:
                break;
        }
    }

    /**
     * 单品折扣操作
     *
     * @param isGrant true：已经授权通过
     */
    private void saleFlowItemDiscount(final int discount, final double afterPrice, boolean isGrant) {
        // The grant is needed when the DiscountOne bit is missing from PosGrant or when
        // DiscountLimit is above the requested percent. With a limit of 80, a discount of 70 asks
        // for approval, while 90 goes straight through.
        if (!isGrant) {// 验证授权.
            int isPermission = mAppctx.PosGrant & PosEnumOperatorGrant.DiscountOne.getValue();
            if (isPermission == 0 || mAppctx.DiscountLimit > discount) {
                final int doDiscount = discount;
                final double changeToPrice = afterPrice;
                String alertMsg = "";
                if (isPermission == 0) {
                    alertMsg = mContext.getString(R.string.posmain_Message0010);
                } else if (mAppctx.DiscountLimit == 0 || mAppctx.DiscountLimit > discount) {
                    alertMsg = mContext.getString(R.string.posmain_Message0007, discount, mAppctx.DiscountLimit);
                }

                // Dialogs are 78 percent of the screen's width and 32 percent of its height.
                final int width = (int) (activity_change_price.getWidth() * 0.78);
                final int height = (int) (activity_change_price.getHeight() * 0.32);
                final ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, alertMsg);
                confirmDialog.show();
                // On confirm, ExtFunc.grantOperation asks for approval. Its onSure re-enters this
                // method with isGrant true, using the captured discount and total, which skips
                // this check.
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        String msgText = mContext.getString(R.string.posmain_Message0011); // 单品折扣授权
                        msgText = String.format(msgText, doDiscount);

                        ExtFunc.grantOperation(mContext, msgText, doDiscount, PosEnumOperatorGrant.DiscountOne,
                                new DialogPosGrantCheck.OnSureListener() {
                                    @Override
                                    public void onSure() {
                                        saleFlowItemDiscount(doDiscount, changeToPrice, true);
                                    }
                                }, width, height);
                    }
                };

                // Nothing is written until the approval path calls back in.
                return;
            }
        }

        // DiscountType is set even when the display is empty, in which case Amount and Price keep
        // their old values.
        saleFlow.ischangePrice = false;
        saleFlow.DiscountType = PosEnumDiscountType.DiscountOne;
        double money = 0;
        if (!TextUtils.isEmpty(tv_food_money.getText().toString().trim())) {
            // The amount is the afterPrice argument, the parsed value of the displayed total.
            // The displayed total already includes flavors and ingredients, so they are subtracted
            // to get the item amount. A total of 37 with extras of 5 and Qty 2 gives Amount 32 and
            // Price 16.
            money = afterPrice;// 是打折完了之后的价格.
            saleFlow.Amount = money - flavorsAndIngrePrice;
            saleFlow.Price = (money - flavorsAndIngrePrice) / saleFlow.Qty;   // 打折不修改原价,只修改品单价.
        }

        try {
            // The original discountType and isSend go along with the changed row.
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, discountType, isSend);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 如果是套餐。
        if ("1".equals(saleFlow.packageType)) {
            // Each child's Amount and Price are multiplied by the percent: 80 turns a child amount
            // of 10 into 8. The change applies to the values currently in packageList.
            for (SaleFlow packageSub : packageList) {
                packageSub.ischangePrice = false;
                packageSub.DiscountType = PosEnumDiscountType.DiscountOne;
                packageSub.Amount *= discount / 100.0;
                packageSub.Price *= discount / 100.0;

                try {
                    DbSQLite.updateSaleFlow(packageSub, saleFlow.flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 如果是由账单详情调出,则把消费流水回填回去
        if (isBillDetailEdit) {
            // The caller receives the new discount type and, through IsSend, whether the resulting
            // Amount is exactly 0.
            Intent intent = new Intent();
            intent.putExtra("DiscountType", saleFlow.DiscountType.getValue());
            if (saleFlow.Amount == 0) {
                intent.putExtra("IsSend", true);
            } else {
                intent.putExtra("IsSend", false);
            }

            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Outside bill detail, every activity tracked by AtyContainer is closed along with
            // this one.
            AtyContainer.getInstance().finishAllActivity();
            finish();
        }
    }

    /**
     * 单品改价操作
     */
    private void saleFlowPriceChange(final double afterPrice, boolean isGrant) {
        // The price change is compared with the discount limit as a whole percentage of
        // OriginalPrice × Qty, using the entered total, which includes extras.
        if (!isGrant) {
            int isPermission = mAppctx.PosGrant & PosEnumOperatorGrant.ChangePrice.getValue();
            double changeToPrice = afterPrice;
            final int discount;
            // A zero or negative original price counts as 100 percent, which avoids dividing by
            // it.
            if (saleFlow.OriginalPrice <= 0) { // 原价为0时按100计算
                discount = 100;
            } else {
                // For example, a total of 15 on OriginalPrice 10 and Qty 2 gives 15 / 20 × 100 =
                // 75; the int cast drops fractions, so 74.9 becomes 74.
                discount = (int) ((changeToPrice / (saleFlow.OriginalPrice * saleFlow.Qty)) * 100);
            }
            // Approval is needed when the ChangePrice bit is missing or when DiscountLimit is
            // above the derived percent, for example a limit of 80 against 75.
            if (isPermission == 0 || mAppctx.DiscountLimit > discount) {
                String alertMsg = "";
                if (isPermission == 0) {
                    alertMsg = mContext.getString(R.string.posmain_Message0008);
                } else if (mAppctx.DiscountLimit > discount) {
                    alertMsg = mContext.getString(R.string.posmain_Message0007, discount, mAppctx.DiscountLimit);
                }

                final int width = (int) (activity_change_price.getWidth() * 0.78);
                final int height = (int) (activity_change_price.getHeight() * 0.32);
                final ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, alertMsg);
                confirmDialog.show();

                // Approval re-enters with isGrant true and the same afterPrice, so the percent is
                // computed again but no longer checked.
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        String msgText = mContext.getString(R.string.posmain_Message0009);

                        ExtFunc.grantOperation(mContext, msgText, discount, PosEnumOperatorGrant.ChangePrice,
                                new DialogPosGrantCheck.OnSureListener() {
                                    @Override
                                    public void onSure() {
                                        saleFlowPriceChange(afterPrice, true);
                                    }
                                }, width, height);
                    }
                };
                return;
            }
        }

        // Extras are removed before splitting per unit: a total of 25 with extras of 5 and Qty 2
        // gives Amount 20 and Price 10.
        saleFlow.Price = (afterPrice - flavorsAndIngrePrice)/saleFlow.Qty;
        saleFlow.Amount = afterPrice - flavorsAndIngrePrice;
        saleFlow.DiscountType = PosEnumDiscountType.ChangePriceOne;
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, discountType, isSend);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 如果是套餐。
        if ("1".equals(saleFlow.packageType)) {
            // The package children are scaled by the same truncated percent the check used, for
            // example 75 turns a child Price of 4 into 3.
            int discount = 0;
            if (saleFlow.OriginalPrice <= 0) { // 原价为0时按100计算
                discount = 100;
            } else {
                discount = (int) ((afterPrice / (saleFlow.OriginalPrice * saleFlow.Qty)) * 100);
            }
            for (SaleFlow packageSub : packageList) {
                packageSub.ischangePrice = false;
                packageSub.DiscountType = PosEnumDiscountType.ChangePriceOne;
                packageSub.Amount *= discount / 100.0;
                packageSub.Price *= discount / 100.0;

                try {
                    DbSQLite.updateSaleFlow(packageSub, saleFlow.flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 如果是由账单详情调出,则把消费流水回填回去
        if (isBillDetailEdit) {
            // The result extras are the same as in the discount path: the new type, and IsSend
            // when Amount is 0.
            Intent intent = new Intent();
            intent.putExtra("DiscountType", saleFlow.DiscountType.getValue());
            if (saleFlow.Amount == 0) {
                intent.putExtra("IsSend", true);
            } else {
                intent.putExtra("IsSend", false);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            AtyContainer.getInstance().finishAllActivity();
            finish();
        }
    }

    /**
     * 单品赠送操作
     */
    private void saleFlowSend(boolean isGrant) {
        // A row whose Price is already 0 cannot be given away again.
        if (saleFlow.Price == 0) {// 已赠送的商品
            showMessageDialog("赠送的商品不允许赠送!");
            return;
        }

        if (!isGrant) {
            final int width = (int) (activity_change_price.getWidth() * 0.78);
            final int height = (int) (activity_change_price.getHeight() * 0.32);
            // Per the comment, giving away uses the ChangePrice grant bit.
            int isPermission = mAppctx.PosGrant & PosEnumOperatorGrant.ChangePrice.getValue(); // 赠送与改价使用相同的权限
            // A gift counts as 0 percent for priced items, so any positive DiscountLimit asks for
            // approval. Zero-priced items count as 100, so they ask only when the limit is above
            // 100.
            int discount = 0;
            if (saleFlow.OriginalPrice <= 0) {
                discount = 100;
            } else {
                discount = 0;
            }

            if (isPermission == 0 || mAppctx.DiscountLimit > discount) {
                final String alertMsg;
                if (isPermission == 0) {
                    alertMsg = mContext.getString(R.string.posmain_Message0037);
                } else {
                    alertMsg = mContext.getString(R.string.posmain_Message0007, discount, mAppctx.DiscountLimit);
                }

                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, width, height, R.style.BottomDialog, alertMsg);
                confirmDialog.show();
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        String msgText = mContext.getString(R.string.posmain_Message0036); // 单品赠送授权

                        // The grant is requested with an amount of 0.0; approval calls back with
                        // isGrant true.
                        ExtFunc.grantOperation(mContext, msgText, 0.0, PosEnumOperatorGrant.ChangePrice,
                                new DialogPosGrantCheck.OnSureListener() {
                                    @Override
                                    public void onSure() {
                                        saleFlowSend(true);
                                    }
                                }, width, height);
                    }
                };

                return;
            }
        }

        // Weighted items pick a decimal quantity in WeightFoodOperDialog; other items pick a whole
        // count in SendQtyDialog.
        if ("Y".equals(saleFlow.Weighted)) { // 如果是称重品
            final int width = (int) (activity_change_price.getWidth() * 0.78);
            final int height = (int) (activity_change_price.getHeight() * 0.34);
            // 选择数量
            final WeightFoodOperDialog weightFoodOperDialog = new WeightFoodOperDialog(
                    mContext, width, height, 3, saleFlow.Qty);
            weightFoodOperDialog.show();
            weightFoodOperDialog.weightListener = new WeightFoodOperDialog.WeightListener() {
                @Override
                public void select(double qty) {
                    // The database work runs before the dialog is dismissed and before the result
                    // is set.
                    weightSendOperation(qty);
                    if (weightFoodOperDialog.isShowing()) {
                        weightFoodOperDialog.dismiss();
                    }

                    if (isBillDetailEdit) {
                        Intent intent = new Intent();
                        // For weighted items, SendNum is the chosen decimal quantity.
                        intent.putExtra("SendNum", qty);
                        intent.putExtra("DiscountType", PosEnumDiscountType.PosPresent.getValue());
                        intent.putExtra("IsSend", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        AtyContainer.getInstance().finishAllActivity();
                        finish();
                    }
                }
            };
        } else {
            // The non-weighted dialog is 76 percent of the screen's width.
            final int width = (int) (activity_change_price.getWidth() * 0.76);
            final int height = (int) (activity_change_price.getHeight() * 0.32);
            // 选择数量
            final SendQtyDialog sendQtyDialog = new SendQtyDialog(
                    mContext, width, height, saleFlow.Qty);
            sendQtyDialog.show();
            sendQtyDialog.sendQtyListener = new SendQtyDialog.SendQtyListener() {
                @Override
                public void send(int num) {
                    if (sendQtyDialog.isShowing()) {
                        sendQtyDialog.dismiss();
                    }
                    sendNum = num; // 底下引用
                    // A count of 0 or less only dismisses the dialog and leaves the row unchanged.
                    if (sendNum > 0) {
                        // Qty is truncated to whole units before being compared with the chosen
                        // count.
                        int qty = (int) saleFlow.Qty;
                        if (qty == sendNum) {// 全部赠送
                            // Giving away everything zeroes Amount and Price in place; no separate
                            // gift row is added.
                            saleFlow.Amount = 0;
                            saleFlow.Price = 0; // 赠送，原价不变
                            saleFlow.DiscountType = PosEnumDiscountType.PosPresent;

                            try {
                                // The gift state is passed as false, matching the row before this
                                // change.
                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag,discountType, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // 如果是套餐。
                            if ("1".equals(saleFlow.packageType)) {
                                // Package children are zeroed and marked as gifts the same way.
                                for (SaleFlow packageSub : packageList) {
                                    packageSub.Amount = 0;
                                    packageSub.Price = 0; // 赠送，原价不变
                                    packageSub.DiscountType = PosEnumDiscountType.PosPresent;

                                    try {
                                        DbSQLite.updateSaleFlow(packageSub, saleFlow.flag);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // 如果是由账单详情调出,则把消费流水回填回去
                            if (isBillDetailEdit) {
                                Intent intent = new Intent();
                                intent.putExtra("DiscountType", PosEnumDiscountType.PosPresent.getValue());
                                intent.putExtra("IsSend", true);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                AtyContainer.getInstance().finishAllActivity();
                                finish();
                            }
                            return;
                        } else { // 部分赠送
                            // 按剩余数量计算.
                            int qty2 = qty - sendNum;
                            // The row is scaled to what remains: Qty 5 with 2 given leaves qty2 3,
                            // and an Amount of 50 becomes 50 / 5 × 3 = 30.
                            saleFlow.Amount = saleFlow.Amount / saleFlow.Qty * qty2;
                            saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / saleFlow.Qty * qty2;
                            saleFlow.IngredientAmount = saleFlow.IngredientAmount / saleFlow.Qty * qty2;
                            ArrayList<Ingredient> ingreList = IngredientUtils.getIngredientList(saleFlow.ingredient);

                            for (Ingredient ingrePojo : ingreList) {
                                // Each ingredient quantity is scaled by the same ratio and its
                                // Money recomputed from Price. This must happen before Qty is
                                // reassigned below, because it divides by the old Qty.
                                ingrePojo.Qty = ingrePojo.Qty / saleFlow.Qty * qty2;
                                ingrePojo.Money = ingrePojo.Price * ingrePojo.Qty;
                            }
                            saleFlow.ingredient = IngredientUtils.getIngredientString(ingreList);
                            saleFlow.Qty = qty2;

                            try {
                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, discountType,false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // From bill detail, the row and its package children are only reduced
                            // and the counts returned. No gift row is added here.
                            if(isBillDetailEdit) {
                                if ("1".equals(saleFlow.packageType)) {  // qty2--剩余数量.
                                    for (SaleFlow packageSub : packageList) {
                                        packageSub.Amount = packageSub.Amount / packageSub.Qty * qty2;
                                        packageSub.FlavorAddAmount = packageSub.FlavorAddAmount / packageSub.Qty * qty2;
                                        packageSub.IngredientAmount = packageSub.IngredientAmount / packageSub.Qty * qty2;
                                        ArrayList<Ingredient> list = IngredientUtils.getIngredientList(packageSub.ingredient);

                                        for (Ingredient ingrePojo : list) {
                                            ingrePojo.Qty = ingrePojo.Qty / packageSub.Qty * qty2;
                                            ingrePojo.Money = ingrePojo.Price * ingrePojo.Qty;
                                        }
                                        packageSub.ingredient = IngredientUtils.getIngredientString(list);
                                        packageSub.Qty = qty2;

                                        try {
                                            DbSQLite.updateSaleFlow(packageSub, saleFlow.flag);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }// end 套餐

                                // 如果是由账单详情调出,则把消费流水回填回去
                                Intent intent = new Intent();
                                // The caller receives the count given away, the original discount
                                // type, and IsSend false, because part of the row stays paid.
                                intent.putExtra("SendNum", sendNum);
                                intent.putExtra("DiscountType", discountType);
                                intent.putExtra("IsSend", false);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                                return;
                            }else{
                                // 否则从主页面赠送
                                sendOperation(saleFlow, sendNum);
                                if ("1".equals(saleFlow.packageType)) {  // qty2--剩余数量.
                                    for (SaleFlow packageSub : packageList) {
                                        // saleFlow.Qty is already reduced, so adding sendNum back
                                        // gives the original count. A child of Qty 6 on an item
                                        // now at 3 with 2 given gets rate 6 / 5 = 1.2 and is
                                        // reduced by 2.4.
                                        double packRate = packageSub.Qty / (saleFlow.Qty + sendNum);
                                        decSale(packageSub,sendNum * packRate);

                                        // The reduced child row is marked as a gift before it is
                                        // written; a matching child gift row is then added.
                                        packageSub.DiscountType = PosEnumDiscountType.PosPresent;
                                        try {
                                            DbSQLite.updateSaleFlow(packageSub, saleFlow.flag);// 将 解包 的金额更新上，
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        sendOperation(packageSub, sendNum * packRate);// 保存赠送流水
                                    }
                                }// end 套餐

                                // 买赠促销中对应的流水也相应减少数量
                                if (mPromotion != null) {
                                    // This local shadows the field, so the lookup and update below
                                    // use the promotion's mode value rather than the row's
                                    // original discount type.
                                    int discountType = 0;
                                    try {
                                        discountType = Integer.parseInt(mPromotion.ModeType);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    if (discountType == PromotionToofer && memberRange) {
                                        try {
                                            // The companion row for the same item and flag is
                                            // fetched with gift state true, cut to the remaining
                                            // quantity, written, and matched by a gift row of
                                            // sendNum.
                                            SaleFlow packageSub = DbSQLite.querySaleFlowById(saleFlow.ItemId, saleFlow.flag, discountType,true);
                                            packageSub.FlavorAddAmount = packageSub.FlavorAddAmount / packageSub.Qty * qty2;
                                            packageSub.IngredientAmount = packageSub.IngredientAmount / packageSub.Qty * qty2;
                                            packageSub.Qty = qty2;

                                            DbSQLite.updateSaleFlow(packageSub, saleFlow.flag, discountType,true);
                                            sendOperation(packageSub, sendNum);// 保存赠送流水
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // The main-page partial gift ends by closing every tracked
                                // activity.
                                AtyContainer.getInstance().finishAllActivity();
                                finish();
                            }
                        } // end 赠送数量相同不相同
                    }// end sendnum>0
                }
            };
        }
    }

    /**
     * 称重餐品赠送操作
     */
    private void weightSendOperation(double qty) {
        // A weight smaller than the row's Qty is a partial gift; an equal or larger one zeroes the
        // whole row.
        if (qty < saleFlow.Qty) {
            try {
                // 数量不相等, 金额按比例计算
                decSale(saleFlow, qty);

                // The row is updated with its current discount type and with whether its Price is
                // 0.
                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(), saleFlow.Price == 0);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if ("1".equals(saleFlow.packageType)) { // 如果是套餐。
                // This path takes package children from saleFlow.PackageDetails, not from
                // packageList.
                if (saleFlow.PackageDetails != null) {
                    for (SaleFlow packageSub : saleFlow.PackageDetails) {
                        // After decSale, saleFlow.Qty + qty is the original weight. A child of Qty
                        // 2 on a weight of 1.0 with 0.4 given gets rate 2 / 1.0 = 2 and is reduced
                        // by 0.8.
                        double packRate = packageSub.Qty / (saleFlow.Qty + qty);
                        decSale(packageSub, packRate * qty);
                        try {
                            DbSQLite.updateSaleFlow(packageSub, packageSub.flag);// 将 解包 的金额更新上，
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }// end for
                }
            }// end 套餐

            // A gift row for the given weight is added after the reductions.
            sendOperation(saleFlow, qty);// 保存赠送流水

        } else { // 数量相等，金额为0，原价不变
            // The old price state and discount type are captured before being overwritten, so the
            // update receives the values the row had before this change.
            boolean exitPrice = saleFlow.Price == 0;
            int exitDiscountType = saleFlow.DiscountType.getValue();
            saleFlow.Amount = 0;
            saleFlow.Price = 0; // 赠送，原价不变
            saleFlow.DiscountType = PosEnumDiscountType.PosPresent;
            try {
                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, exitDiscountType, exitPrice);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ("1".equals(saleFlow.packageType)) { // 如果是套餐。
                if (saleFlow.PackageDetails != null) {
                    for (SaleFlow packageSub : saleFlow.PackageDetails) {
                        packageSub.Amount = 0;
                        packageSub.Price = 0; // 赠送，原价不变
                        packageSub.DiscountType = PosEnumDiscountType.PosPresent;
                        try {
                            DbSQLite.updateSaleFlow(packageSub, packageSub.flag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }// end for
                }
            }// end 套餐
        } // end 金额、数量相等,不相等
    }

    /**
     * 按赠送数量扣减流水的数量和金额
     */
    private void decSale(SaleFlow saleFlow, double num) {
        // Extras shrink in proportion to what remains: Qty 3 with 1 given turns a FlavorAddAmount
        // of 6 into 6 / 3 × 2 = 4.
        saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / saleFlow.Qty * (saleFlow.Qty - num);
        saleFlow.IngredientAmount = saleFlow.IngredientAmount / saleFlow.Qty * (saleFlow.Qty - num);

        saleFlow.Qty = saleFlow.Qty - num; // 原数量减去赠送数量
        // Amount is rebuilt from the unchanged unit Price, so a Price of 10 leaves Amount 20 for
        // the remaining 2.
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;

        // 最后单品重新计算配料的价格、数量、金额
        String ingredient = saleFlow.ingredient;
        ArrayList<Ingredient> ingreList = IngredientUtils.getIngreList(ingredient);
        for (Ingredient ingrePojo : ingreList) {
            // Qty has already been reduced here, so Qty + num is the original count, and each
            // ingredient quantity keeps the same share of the item.
            ingrePojo.Qty = (ingrePojo.Qty / (saleFlow.Qty + num)) * saleFlow.Qty;
            ingrePojo.Money = ingrePojo.Qty * ingrePojo.Price;
        }
        saleFlow.ingredient = IngredientUtils.getIngredientString(ingreList);
    }

    /**
     * 新增一条赠送流水
     */
    private void sendOperation(SaleFlow saleFlow, double num) {
        // Builds a gift copy of the given row for num units and inserts it as a new sale-flow row.
        SaleFlow addSaleFlow = new SaleFlow();
        saleFlowOperation(addSaleFlow, saleFlow, num);

        // 添加销售流水
        try {
            DbSQLite.addSaleFlow(addSaleFlow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据原流水生成赠送流水
     */
    private void saleFlowOperation(SaleFlow addSaleFlow,
                                   SaleFlow sourceSaleFlow, double num) {
        // The row number comes from querySaleFlowQty: by bill number when opened from bill detail,
        // with an empty bill number and 0 otherwise. A failed query leaves it 0.
        int maxRowNo = 0;
        try {
            if (isBillDetailEdit) {// 从详情进入该页的
                maxRowNo = DbSQLite.querySaleFlowQty(sourceSaleFlow.BillNo, 1);
            } else {
                maxRowNo = DbSQLite.querySaleFlowQty("", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gift rows carry no money: amounts, backup money and prices are zeroed, and flavors and
        // ingredients are cleared.
        addSaleFlow.Amount = 0; // 赠送不算详情里金额.
        addSaleFlow.BakDiscountType = sourceSaleFlow.BakDiscountType;
        addSaleFlow.BakDiscountType2 = sourceSaleFlow.BakDiscountType2;
        addSaleFlow.BakFlavorAddAmount = sourceSaleFlow.BakFlavorAddAmount;
        addSaleFlow.BakSaleMoney = 0;
        addSaleFlow.BakSaleMoney2 = 0;
        addSaleFlow.BakSalePrice = 0;
        addSaleFlow.BakSalePrice2 = 0;
        addSaleFlow.BillNo = sourceSaleFlow.BillNo;
        addSaleFlow.CategoryId = sourceSaleFlow.CategoryId;
        addSaleFlow.CurrentReturnQty = sourceSaleFlow.CurrentReturnQty;
        addSaleFlow.DataFlag = sourceSaleFlow.DataFlag;
        addSaleFlow.DiscountType = PosEnumDiscountType.PosPresent;
        addSaleFlow.DeductType = sourceSaleFlow.DeductType;
        addSaleFlow.DeductValue = sourceSaleFlow.DeductValue;
        addSaleFlow.FlavorsIds = "";
        addSaleFlow.FlavorAddAmount = 0;// 赠送时，金额为0
        addSaleFlow.FlavorList = null;
        // The session flag from initData ties every gift row added here together.
        addSaleFlow.flag = addFlag;
        addSaleFlow.hexId = sourceSaleFlow.hexId;
        addSaleFlow.hexItemId = sourceSaleFlow.hexItemId;
        addSaleFlow.ItemId = sourceSaleFlow.ItemId;
        addSaleFlow.ItemCode = sourceSaleFlow.ItemCode;
        addSaleFlow.ItemName = sourceSaleFlow.ItemName;
        addSaleFlow.itemSpecName = sourceSaleFlow.itemSpecName;
        addSaleFlow.isEstimateCleared = sourceSaleFlow.isEstimateCleared;
        addSaleFlow.isLabelPrint = sourceSaleFlow.isLabelPrint;
        addSaleFlow.ischangePrice = sourceSaleFlow.ischangePrice;
        addSaleFlow.isDiscounted = sourceSaleFlow.isDiscounted;
        addSaleFlow.isFetch = sourceSaleFlow.isFetch;
        addSaleFlow.isPrint = sourceSaleFlow.isPrint;
        addSaleFlow.isPrintKitBill = sourceSaleFlow.isPrintKitBill;
        // The gift quantity is stored both as text here and as Qty further down.
        addSaleFlow.num = String.valueOf(num);
        addSaleFlow.OriginalPrice = sourceSaleFlow.OriginalPrice;
        addSaleFlow.Price = 0;
        addSaleFlow.Pic = sourceSaleFlow.Pic;

        // Each package child is copied as a zero-priced gift child. Its Qty is the child's
        // quantity per unit of the source's current Qty: a child at 6 on a source at 3 gives 2.
        if (sourceSaleFlow.PackageDetails != null) {
            if (addSaleFlow.PackageDetails == null) {
                addSaleFlow.PackageDetails = new ArrayList<>();
            } else {
                addSaleFlow.PackageDetails.clear();
            }
            for (int i = 0; i < sourceSaleFlow.PackageDetails.size(); i++) {
                SaleFlow saleFlowPackage = new SaleFlow();
                SaleFlow saleFlow = sourceSaleFlow.PackageDetails.get(i);
                saleFlowPackage.Amount = 0;
                saleFlowPackage.BakDiscountType = saleFlow.BakDiscountType;
                saleFlowPackage.BakDiscountType2 = saleFlow.BakDiscountType2;
                saleFlowPackage.BakFlavorAddAmount = saleFlow.BakFlavorAddAmount;
                saleFlowPackage.BakSaleMoney = 0;
                saleFlowPackage.BakSaleMoney2 = 0;
                saleFlowPackage.BakSalePrice = 0;
                saleFlowPackage.BakSalePrice2 = 0;
                saleFlowPackage.BillNo = saleFlow.BillNo;
                saleFlowPackage.CategoryId = saleFlow.CategoryId;
                saleFlowPackage.CurrentReturnQty = saleFlow.CurrentReturnQty;
                saleFlowPackage.DataFlag = saleFlow.DataFlag;
                saleFlowPackage.DiscountType = PosEnumDiscountType.PosPresent;
                saleFlowPackage.DeductType = saleFlow.DeductType;
                saleFlowPackage.DeductValue = saleFlow.DeductValue;
                saleFlowPackage.FlavorsIds = "";
                saleFlowPackage.FlavorAddAmount = 0; // 赠送时，金额为0
                saleFlowPackage.FlavorList = null;
                saleFlowPackage.flag = addFlag;
                saleFlowPackage.hexId = saleFlow.hexId;
                saleFlowPackage.hexItemId = saleFlow.hexItemId;
                saleFlowPackage.ItemId = saleFlow.ItemId;
                saleFlowPackage.ItemCode = saleFlow.ItemCode;
                saleFlowPackage.ItemName = saleFlow.ItemName;
                saleFlowPackage.itemSpecName = saleFlow.itemSpecName;
                saleFlowPackage.isEstimateCleared = saleFlow.isEstimateCleared;
                saleFlowPackage.isLabelPrint = saleFlow.isLabelPrint;
                saleFlowPackage.ischangePrice = saleFlow.ischangePrice;
                saleFlowPackage.isDiscounted = saleFlow.isDiscounted;
                saleFlowPackage.isFetch = saleFlow.isFetch;
                saleFlowPackage.isPrint = saleFlow.isPrint;
                saleFlowPackage.isPrintKitBill = saleFlow.isPrintKitBill;
                saleFlowPackage.num = String.valueOf(num);
                saleFlowPackage.OriginalPrice = saleFlow.OriginalPrice;
                saleFlowPackage.Price = 0;
                saleFlowPackage.Pic = saleFlow.Pic;
                saleFlowPackage.PackageDetailsTotalPrice = saleFlow.PackageDetailsTotalPrice;
                saleFlowPackage.PackageSaleFlowId = saleFlow.PackageSaleFlowId;
                saleFlowPackage.packageItemId = saleFlow.packageItemId;
                saleFlowPackage.printNo = saleFlow.printNo;
                saleFlowPackage.packageType = saleFlow.packageType;
                saleFlowPackage.position = (int) addFlag;
                saleFlowPackage.Qty = saleFlow.Qty / sourceSaleFlow.Qty;
                saleFlowPackage.ReturnQty = saleFlow.ReturnQty;
                saleFlowPackage.RowNo = maxRowNo;
                saleFlowPackage.SalesmanAmt = saleFlow.SalesmanAmt;
                saleFlowPackage.SalesmanId = saleFlow.SalesmanId;
                saleFlowPackage.SalesmanCode = saleFlow.SalesmanCode;
                saleFlowPackage.time = saleFlow.time;
                saleFlowPackage.type = saleFlow.type;
                saleFlowPackage.ingredient = "";
                saleFlowPackage.IngredientAmount = 0;
                saleFlowPackage.BakIngredientAmount = 0;
                addSaleFlow.PackageDetails.add(saleFlowPackage);
            }
        } else {
            // Without package details on the source, the gift row's details stay null too.
            addSaleFlow.PackageDetails = sourceSaleFlow.PackageDetails;
        }
        addSaleFlow.PackageDetailsTotalPrice = sourceSaleFlow.PackageDetailsTotalPrice;
        addSaleFlow.PackageSaleFlowId = sourceSaleFlow.PackageSaleFlowId;
        addSaleFlow.packageItemId = sourceSaleFlow.packageItemId;
        addSaleFlow.printNo = sourceSaleFlow.printNo;
        addSaleFlow.packageType = sourceSaleFlow.packageType;

        addSaleFlow.position = (int) addFlag;
        // The new row's Qty is the given quantity, while the source row keeps its reduced Qty.
        addSaleFlow.Qty = num;
        addSaleFlow.ReturnQty = sourceSaleFlow.ReturnQty;
        addSaleFlow.RowNo = maxRowNo;
        addSaleFlow.SalesmanAmt = sourceSaleFlow.SalesmanAmt;
        addSaleFlow.SalesmanId = sourceSaleFlow.SalesmanId;
        addSaleFlow.SalesmanCode = sourceSaleFlow.SalesmanCode;
        addSaleFlow.time = sourceSaleFlow.time;
        addSaleFlow.type = sourceSaleFlow.type;
        addSaleFlow.ingredient = "";
        addSaleFlow.IngredientAmount = 0;
        addSaleFlow.BakIngredientAmount = 0;
        // The Weighted flag is copied so the gift row keeps its weighing type.
        addSaleFlow.Weighted = sourceSaleFlow.Weighted;
    }

    /**
     * 折扣输入监听
     */
    private TextWatcher discountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The display is reset first, so clearing the input leaves the original total showing.
            tv_food_money.setText(salePrice);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (et_input_discount.getText().toString().trim().length() > 0) {
                double discount = Double.valueOf(et_input_discount.getText().toString().trim());
                // Only OriginalPrice × Qty is discounted and the extras are added back: price 20,
                // extras 5 and 80 percent give 20 × 80 / 100 + 5 = 21.
                double afterPrice = (price * discount) / 100 + flavorsAndIngrePrice;
                formatter.applyPattern("#,##0.##");
                ChangePriceActivity.this.afterPrice = formatter.format(afterPrice);
                tv_food_money.setText(ChangePriceActivity.this.afterPrice);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * 改价输入监听
     */
    private TextWatcher priceChangeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The display is reset first, so an emptied input shows the original total again.
            tv_food_money.setText(salePrice);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (et_input_price.getText().toString().trim().length() > 0) {
                // The typed value is the whole new total, extras included; it is only formatted
                // here and checked against the extras when saved.
                double price = ExtFunc.parseDouble(et_input_price.getText().toString().trim());
                formatter.applyPattern("#,##0.##");
                afterPrice = formatter.format(price);
                tv_food_money.setText(afterPrice);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
