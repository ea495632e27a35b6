/*
 * Runs the dish-ordering screen for a table bill. It lists items by category, turns taps into sale
 * rows, and keeps three things in step: the cart, the per-item counts shown in the list, and the
 * rows stored through DbSQLite. onCreate binds the views. initData then reads the intent extras,
 * opens a new bill number or loads the existing bill when adding dishes, and applies or clears the
 * member. Each add or remove edits the flat row list, writes the change to the database, adjusts
 * itemNumMap, then rebuilds the grouped cart list before the adapters and bottom bar refresh.
 * Settling passes the bill number to ConfirmBillActivity and reloads bill and rows when that
 * screen returns OK.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.adapter.ItemDetailAdapter;
import com.taltetro.cloud.pos.adapter.ShoppingCartAdapter;
import com.taltetro.cloud.pos.dataSynchronize.LocalServiceData;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.DialogPosGrantCheck;
import com.taltetro.cloud.pos.dialog.ItemSpecDialog;
import com.taltetro.cloud.pos.dialog.WeightDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Category;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.Item;
import com.taltetro.cloud.pos.entity.ItemDisplay;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.SpecItemDisplay;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.enumEntity.EnumSheetType;
import com.taltetro.cloud.pos.enumEntity.PosEnumBillType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.DateUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.pos.util.UIUtils;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fields and helpers used here but not declared here come from the OrderActivity hierarchy. These
 * include myListSaleFlow, mListSaleFlow, mBillInfo, PromotionsToofer, PromotionsEvenHalfPrice,
 * promotionRange, calculatePrice and addItemToSaleFlow.
 */
public class OrderDishesActivity extends OrderActivity {
    private static final String TAG = "OrderDishesActivity";
    /**
     * Holds this activity as a Context, so anonymous listeners and dialog constructors below can
     * use it without qualifying OrderDishesActivity.this.
     */
    private Context mContext = OrderDishesActivity.this;
    private RelativeLayout rl_back;
    private TextView tv_status_change;
    private RelativeLayout rl_search;
    private RelativeLayout rl_account_settle;
    //底部结算栏
    private TextView tv_shopping_number;
    private TextView tv_money_value;
    private TextView tv_bottom;
    private RelativeLayout rl_shopping_cart;
    private RelativeLayout rl_settle;
    private RelativeLayout rl_order_dishes;
    private TextView tv_settle;
    private LinearLayout ll_category_unit;
    private ListView lv_food_category_unit;
    /**
     * The three request codes are matched in onActivityResult, so each must stay distinct. A new
     * screen launched for a result needs its own value and its own case there.
     */
    private static final int SEARCH_REQUEST_CODE = 1;
    private static final int FLAVORS_REQUEST_CODE = 2;
    private static final int CONFIRM_BILL_CODE = 3;
    @SuppressLint("UseSparseArrays")
    public HashMap<Long, Integer> evenHalfNumber = new HashMap<>();//用于多个第二份半价的特价数量显示
    /**
     * Filled by getItemCategory. showItemCategories and showItemsByCategoryId also use it to find
     * the selected entry and its stored views.
     */
    private ArrayList<Category> categoriesArrayList = new ArrayList<>();
    /**
     * Backs itemDetailAdapter. The list-row callbacks use their position argument as an index into
     * this list, so it must only be replaced through showItemsByCategoryId, which clears it and
     * notifies the adapter.
     */
    private ArrayList<ItemDisplay> itemDisplayList = new ArrayList<>();
    private ItemDetailAdapter itemDetailAdapter = null;
    /**
     * Set by initPosMain for a new bill or by initAddFood for an existing one. doSettleAccount
     * copies it into billNo before ConfirmBillActivity is started.
     */
    public String mCurrentBillNo = "";
    /**
     * Holds the table name written into the bill's CardNo. When several linked tables are loaded,
     * it is the name of the table whose Id equals its MainTableId.
     */
    public String cardNo = "";
    /**
     * Starts as the bill number from the intent. After settling it holds mCurrentBillNo, and the
     * CONFIRM_BILL_CODE result uses it to reload the bill.
     */
    private String billNo = "";
    private ShoppingCartAdapter shoppingCartAdapter = null;
    //在点菜界面用来装每个商品的数量，因为itemDetail里面只有当每次上下拉列表时才会重新set,所以添加购物车的时候不能用这个做判断
    //key值用ItemCode,只要不同商品的规格做法什么都相同肯定ItemCode也相同
    public Map<String, Double> itemNumMap = new HashMap<>();
    /**
     * Tables loaded for tableId in getData. The first entry supplies custNum in doSettleAccount. A
     * reload after ConfirmBillActivity appends the bill's table.
     */
    private ArrayList<TablesInfo> tablesList = new ArrayList<>();
    /**
     * Built anew on every showShoppingDialog call. The cart-decrease and clear paths dismiss it
     * once the cart becomes empty.
     */
    Dialog bottomDialog;
    private ApplicationExt appcxt;
    /**
     * Zero means the screen was opened without a table. In that case getData sets hasTable to
     * false and no table lookup happens.
     */
    private int tableId = 0;//记录从上个界面传递过来的TableId
    /*记录是否是从已存在账单点菜
      有可能已存在账单上有一些菜品，在此基础上点菜，加菜的时候需要再点菜之前做些判断*/
    private boolean addFood = false;
    /*用于记录桌台是否为空桌，若切换过桌，则切换后的桌台则为非空桌，就不执行最后退出时候的清台操作*/
    private boolean hasTable = false;
    /**
     * Replaced in initData by the stored member when memberId is non-zero. It is applied to the
     * bill only if the loaded record has a positive Id.
     */
    private MemberInfo memberInfo = new MemberInfo();
    /**
     * Read from the MemberId extra. Zero makes initData call clearMember, so the bill carries no
     * member fields.
     */
    private long memberId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initView must bind the list view before initData sets its adapter.
        // clickListener must run last because it assigns callbacks onto the adapters that initData
        // creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_dishes);
        initView();
        initData();
        clickListener();
    }

    private void initView() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_account_settle = (RelativeLayout) findViewById(R.id.rl_account_settle);
        rl_settle = (RelativeLayout) findViewById(R.id.rl_settle);
        rl_shopping_cart = (RelativeLayout) findViewById(R.id.rl_shopping_cart);
        rl_order_dishes = (RelativeLayout) findViewById(R.id.rl_order_dishes);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        tv_status_change = (TextView) findViewById(R.id.tv_status_change);
        tv_shopping_number = (TextView) findViewById(R.id.tv_shopping_number);
        tv_money_value = (TextView) findViewById(R.id.tv_money_value);
        tv_bottom = (TextView) findViewById(R.id.tv_bottom);
        tv_settle = (TextView) findViewById(R.id.tv_settle);
        ll_category_unit = (LinearLayout) findViewById(R.id.ll_category_unit);
        lv_food_category_unit = (ListView) findViewById(R.id.lv_food_category_unit);
        appcxt = (ApplicationExt) getApplicationContext();
    }

    private void initData() {
        // Both row lists and the second-half-price counts are emptied first, so a newly opened
        // screen never shows rows left in the shared lists by an earlier order.
        myListSaleFlow.clear();//mListSaleFlow这个静态变量
        mListSaleFlow.clear();
        evenHalfNumber.clear();
        // Categories must be loaded before showItemCategories, which builds one view per entry and
        // then shows the items of the first one.
        getItemCategory();
        itemDetailAdapter = new ItemDetailAdapter(OrderDishesActivity.this, itemDisplayList);
        lv_food_category_unit.setAdapter(itemDetailAdapter);
        // The cart adapter is bound to the flat list, so the positions its listener reports index
        // myListSaleFlow. They do not index the grouped mListSaleFlow.
        shoppingCartAdapter = new ShoppingCartAdapter(OrderDishesActivity.this, myListSaleFlow);
        //showItemCategories
        showItemCategories();
        // Clears locally stored sale rows and current-bill data before any bill is set up. A
        // failure is only logged and setup continues.
        try {
            DbSQLite.deleteSaleFlow();
            DbSQLite.deleteCurrentBillData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getData must run before the branch below because it sets addFood, billNo, tableId and
        // memberId from the intent.
        getData();
        // A blank bill is created first. initAddFood replaces it with the stored bill; initPosMain
        // fills this one in and inserts it.
        mBillInfo = new BillInfo();
        if (addFood) {
            initAddFood();
        } else {
            initPosMain();
        }
        // The member is applied only after the bill exists, because both useMember and clearMember
        // write mBillInfo back through DbSQLite.updateBillInfo.
        if (memberId != 0) {
            try {
                memberInfo = DbSQLite.queryMemberById(memberId);
                if (memberInfo.Id > 0) {
                    useMember(memberInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            clearMember();
        }
        // Registers this screen with AtyContainer. The exit paths with an empty cart remove it
        // again through removeOrderActivity.
        AtyContainer.getInstance().addOrderActivity(this);
    }

    private void getData() {
        try {
            Bundle bundle = getIntent().getExtras();
            // With no extras at all, every field keeps its default: no table, no member, and a new
            // bill rather than adding dishes.
            if (bundle != null) {
                billNo = bundle.getString("BillNo");
                tableId = bundle.getInt("TableId");
                addFood = bundle.getBoolean("AddFood", false);
                memberId = bundle.getLong("MemberId");
                // A non-zero table id loads that table. If the table belongs to a group
                // (MainTableId non-zero), a second query by MainTableId loads the grouped tables
                // into tablesList.
                if (tableId != 0) {
                    DbSQLite.getTablesByIdOrMainId(tableId, 0, tablesList);
                    hasTable = true;
                    if (tablesList.size() > 0 && tablesList.get(0).MainTableId != 0) {
                        DbSQLite.getTablesByIdOrMainId(0, tablesList.get(0).MainTableId, tablesList);
                    }
                    // With several tables, the bill is named after the group's main table, found
                    // as the entry whose Id equals its own MainTableId. Example: tables 5 and 7
                    // both have MainTableId 5, so table 5's Name becomes cardNo. A single table
                    // supplies its own name.
                    if (tablesList.size() > 1) {
                        for (TablesInfo tableInfo : tablesList) {
                            if (tableInfo.Id == tableInfo.MainTableId) {
                                cardNo = tableInfo.Name;
                                break;
                            }
                        }
                    } else if (tablesList.size() > 0) {
                        cardNo = tablesList.get(0).Name;
                    }
                } else {
                    // hasTable stays false for a table-less order. onBackPressed relies on this to
                    // decide whether to reset the table named in the bill's CardNo.
                    hasTable = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化界面
    private void initPosMain() {
        try {
            // A bill that already has a number keeps it, and the number is saved as LastBillNo so
            // it can be reused if opening does not complete.
            if (mBillInfo.BillNo.length() > 0) {
                mCurrentBillNo = mBillInfo.BillNo;
                DbSQLite.SetSysParam("LastBillNo", mCurrentBillNo);
            } else {
                // A saved LastBillNo is reused only if it has exactly 21 characters and begins
                // with BranchCode, ClientCode and today's date as yyMMdd. The date is the yyyyMMdd
                // string with its first two characters dropped. Anything else is blanked so a new
                // number is generated.
                String LastBillNo = DbSQLite.GetSysParam("LastBillNo", "");
                if (LastBillNo.length() == 21) {
                    String BranchCode = DbSQLite.GetSysParam("BranchCode", "");
                    String ClientCode = DbSQLite.GetSysParam("ClientCode", "");
                    String dateToday = DateUtil.getLocalDateTime(new SimpleDateFormat("yyyyMMdd", Locale.CHINA))
                            .substring(2);
                    if (!LastBillNo.startsWith(BranchCode + ClientCode + dateToday))//是否处于同一个班次或者是否同一天,不是则重新生成订单编号
                        LastBillNo = "";
                } else
                    LastBillNo = "";
                // An empty candidate asks ExtFunc.getNewBillNo for a fresh number. Otherwise the
                // unfinished number from the last attempt is reused.
                if (LastBillNo.length() == 0)
                    mCurrentBillNo = ExtFunc.getNewBillNo();
                else// 如果上次未打开成功，继续用这个
                    mCurrentBillNo = LastBillNo;
            }
            Log.v("小票号：",mCurrentBillNo);
            // A new bill starts as a table sale owned by the current operator with dataFlag 0, and
            // is inserted before the label is updated.
            mBillInfo.OperatorCode = appcxt.OperatorCode;
            mBillInfo.BillNo = mCurrentBillNo;
            mBillInfo.SaleWay = PosEnumSellWay.SALE;
            mBillInfo.billType = PosEnumBillType.TABLE;
            mBillInfo.dataFlag = 0;
            DbSQLite.addBillInfo(mBillInfo);
            showSaleWay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAddFood() {
        try {
            // Adding dishes works on the stored bill itself. Its number and CardNo replace the
            // new-bill setup, and initPosMain is skipped entirely.
            mBillInfo = DbSQLite.getBillInfoByBillNo(billNo, 1);
            mCurrentBillNo = billNo;
            cardNo = mBillInfo.CardNo;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSaleWay() {
        // Compares the enum values, so the toggle label always reflects the bill's current
        // SaleWay: the cancel text while returning, the plain return text otherwise.
        if (mBillInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()) {
            tv_status_change.setText(mContext.getResources().getString(R.string.return_dishes_cancel));
        } else {
            tv_status_change.setText(mContext.getResources().getString(R.string.return_dishes));
        }
    }

    private void clickListener() {
        rl_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ButtonUtil.isFastDoubleClick filters rapid repeat taps, so only one
                // SearchActivity is started per burst.
                if (!ButtonUtil.isFastDoubleClick()) {
                    Intent intent = new Intent(OrderDishesActivity.this, SearchActivity.class);
                    startActivityForResult(intent, SEARCH_REQUEST_CODE);
                }
            }
        });

        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ButtonUtil.isFastDoubleClick()) {
                    cleanFood();
                }
            }
        });
        //去结算
        rl_settle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settling needs at least one row in the grouped cart. An empty cart only shows a
                // message.
                if (mListSaleFlow.size() == 0) {
                    showMessageDialog(getResources().getString(R.string.posmain_Message0001));
                } else {
                    // doSettleAccount must run before the bundle is built because it sets billNo
                    // to the current bill number that ConfirmBillActivity receives.
                    doSettleAccount();
                    Intent intent = new Intent(OrderDishesActivity.this, ConfirmBillActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("BillNo", billNo);
                    bundle.putInt("TableId", tableId);
                    bundle.putBoolean("AddFood", addFood);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, CONFIRM_BILL_CODE);
                }
            }
        });

        //lv_food_category_unit商品列表的点击函数
        lv_food_category_unit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap adds only when the shown count is zero. Once the item is in the cart
                // the tap does nothing, and the plus button goes through onAdd instead.
                double tem = getSelectNum(view);
                if (tem > 0) {
                    return;
                } else {
                    hasSpec(position, view, 0);
                }
            }
        });
        //切换退菜
        tv_status_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sale mode can change only while the cart is empty and the screen is not
                // adding dishes to an existing bill. Rows already priced for one mode would
                // otherwise be mixed with the other.
                if (mListSaleFlow.size() > 0) {
                    showMessageDialog("购物车中有商品,不能切换销售模式!");
                } else {
                    if (addFood) {
                        showMessageDialog("加菜情况下不允许切换销售模式!");
                    } else {
                        // Leaving return mode takes effect at once. Entering it goes through
                        // doReturnQuery, which asks for an authorisation when the operator lacks
                        // the ReturnItem grant.
                        if (mBillInfo.SaleWay.getValue() == PosEnumSellWay.RETURN.getValue()) {
                            tv_status_change.setText(mContext.getResources().getString(R.string.return_dishes));
                            mBillInfo.SaleWay = PosEnumSellWay.SALE;
                        } else {
                            doReturnQuery(ExtFunc.checkGrant(appcxt.PosGrant, PosEnumOperatorGrant.ReturnItem.getValue()));
                        }
                    }
                }
            }
        });
        //itemDetailAdapter点击函数
        itemDetailAdapter.onItemListener = new ItemDetailAdapter.OnItemListener() {
            @Override
            public void onAdd(int position, View view) {
                //为什么判断单品个数这里用getSelectNum(),而不用itemNumMap来判断，
                //因为当用itemNumMap来判断时商品统一数量就只会加到1
                //因为item,就只有在上下拉的时候才会进行更新
                double tem = getSelectNum(view);
                // addType 0 creates a first row with calculatePrice. addType 1 goes through
                // addItemOperation for an item that already has a shown count.
                if (tem == 0) {
                    hasSpec(position, view, 0);
                } else {
                    hasSpec(position, view, 1);
                }
            }

            @Override
            public void onDec(int position, View view) {
                try {
                    // saleCount is the number of stored sale rows for the item. It decides whether
                    // a list decrease can act directly or must send the user to the cart to pick a
                    // row.
                    int saleCount = DbSQLite.getSaleCount(itemDisplayList.get(position).ItemId);
                    Promotion promotion = DbSQLite.queryPromotionCode(itemDisplayList.get(position).ItemId);
                    int type = 0;
                    if (promotion != null) {
                        try {
                            // A ModeType that is not a number leaves type at 0, so the item is
                            // then handled as having no special promotion.
                            type = Integer.parseInt(promotion.ModeType);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                    // A single row can be decreased directly, and changeData runs after the
                    // change.
                    if (saleCount == 1) {
                        deleteItemFromSaleFlow(position, view, promotion);
                        changeData();
                    } else if (saleCount > 1) {
                        // Under the buy-one-get-one promotion within range, a price row and its
                        // zero-price row come as a pair. Two rows are therefore still one entry
                        // that can be decreased directly.
                        if (type == PromotionsToofer && promotionRange(mBillInfo, promotion)) {
                            if (saleCount == 2) {
                                deleteItemFromSaleFlow(position, view, promotion);
                                changeData();
                            } else {
                                // With more rows, a direct decrease is possible only for a plain
                                // item, meaning one with no spec and not weighted. Otherwise the
                                // choice is ambiguous, so the cart dialog opens for the user to
                                // pick a row.
                                SpecItemDisplay specItemDisplay = DbSQLite.getItemSpec(itemDisplayList.get(position).ItemId);
                                Item item = DbSQLite.getItem(itemDisplayList.get(position).ItemId);
                                if (specItemDisplay == null && !"Y".equals(item.Weighted)) {
                                    deleteItemFromSaleFlow(position, view, promotion);
                                    changeData();
                                } else {
                                    showShoppingDialog();
                                }
                            }
                        } else {
                            SpecItemDisplay specItemDisplay = DbSQLite.getItemSpec(itemDisplayList.get(position).ItemId);
                            Item item = DbSQLite.getItem(itemDisplayList.get(position).ItemId);
                            if (specItemDisplay == null && !"Y".equals(item.Weighted)) {
                                deleteItemFromSaleFlow(position, view, promotion);
                                changeData();
                            } else {
                                showShoppingDialog();
                            }
                        }
                    } else {
                        // A decrease with no stored row only reports the mismatch. Nothing in the
                        // lists changes.
                        showMessageDialog("No Such SaleFlow Record!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        rl_shopping_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShoppingDialog();
            }
        });

        //购物车内部点击函数
        shoppingCartAdapter.shopNumListener = new ShoppingCartAdapter.ShopNumListener() {
            // These fields belong to the listener object, not to a single call. mPromotion and
            // saleItem keep the last lookup and are reassigned at the start of each add or
            // decrease.
            Item saleItem = null;
            Promotion mPromotion = null;
            String specName = "";
            int price = 0;
            double originalPrice = 0;

            @Override
            public void onShopCartAdd(int position, View view) {
                int type = 0;
                // position indexes the flat list that backs the cart adapter. Rows of packageType
                // "3" and "2" are skipped, so only their parent rows can change quantity here.
                SaleFlow saleFlow = myListSaleFlow.get(position);
                if (!"3".equals(saleFlow.packageType) && !"2".equals(saleFlow.packageType)) {
                    try {
                        mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
                        saleItem = DbSQLite.getItem(saleFlow.ItemId);
                        specName = saleFlow.itemSpecName;
                        originalPrice = saleFlow.OriginalPrice;
                        if (mPromotion != null) {
                            type = Integer.parseInt(mPromotion.ModeType);
                            price = (int) saleFlow.Price;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (saleItem != null) {
                        // Within range, this row and its partner are increased together. The
                        // partner is the other row with the same flag but a different RowNo, so
                        // the two quantities stay equal.
                        if (type == PromotionsToofer) {
                            if (promotionRange(mBillInfo, mPromotion)) {
                                try {
                                    itemAdd(saleFlow);
                                    // The last argument tells updateSaleFlow whether this is the
                                    // zero-price row, keyed the same way as deleteSaleFlow
                                    // elsewhere.
                                    DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, PromotionsToofer, saleFlow.Price == 0);
                                    itemNumAdd(saleFlow, 1);
                                    SaleFlow sendSale = new SaleFlow();
                                    try {
                                        for (int i = 0; i < myListSaleFlow.size(); i++) {
                                            if (myListSaleFlow.get(i).flag == saleFlow.flag
                                                    && myListSaleFlow.get(i).RowNo != saleFlow.RowNo) {
                                                sendSale = myListSaleFlow.get(i);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    // The placeholder SaleFlow is used only when the loop replaced
                                    // it with a matching row. A positive ItemId marks that a
                                    // partner was found.
                                    if (sendSale.ItemId > 0) {
                                        itemAdd(sendSale);
                                        DbSQLite.updateSaleFlow(sendSale, saleFlow.flag, sendSale.DiscountType.getValue(),
                                                sendSale.Price == 0);
                                        itemNumAdd(sendSale, 1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    itemAdd(saleFlow);
                                    DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(),
                                            saleFlow.Price == 0);
                                    itemNumAdd(saleFlow, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (type == PromotionsEvenHalfPrice) {
                            if (promotionRange(mBillInfo, mPromotion)) {
                                SaleFlow saleFlow1 = new SaleFlow();
                                calculatePrice(saleItem, originalPrice, saleFlow1, mPromotion);
                                try {
                                    addItemToSaleFlow(saleItem, saleFlow1, saleFlow1.Price, specName,
                                            originalPrice, 1, mPromotion);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                itemNumAdd(saleFlow, 1);
                            } else {
                                itemAdd(saleFlow);
                                try {
                                    DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(),
                                            saleFlow.Price == 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                itemNumAdd(saleFlow, 1);
                            }
                        } else {
                            // Items without either promotion change quantity in place. The
                            // database write passes false for the zero-price flag.
                            itemAdd(saleFlow);
                            try {
                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            itemNumAdd(saleFlow, 1);
                            // Detail rows must directly follow their parent in the flat list. The
                            // walk stops at the first row that is not packageType "2" with the
                            // same flag, and each detail is rescaled to the parent's new quantity.
                            if ("1".equals(saleFlow.packageType)) {
                                for (int i = position + 1; i < myListSaleFlow.size(); i++) {
                                    if ("2".equals(myListSaleFlow.get(i).packageType) && saleFlow.flag == myListSaleFlow.get(i).flag) {
                                        itemPackageAdd(saleFlow.Qty, myListSaleFlow.get(i));
                                        try {
                                            DbSQLite.updateSaleFlow(myListSaleFlow.get(i), saleFlow.flag);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                        // After any change to the flat list, the grouped list is rebuilt before
                        // both adapters and the bottom bar refresh, because the totals read the
                        // grouped list.
                        rebuildCartFromSaleFlows();
                        shoppingCartAdapter.notifyDataSetChanged();
                        itemDetailAdapter.notifyDataSetChanged();
                        updateShoppingCart();
                    }
                }
            }

            @Override
            public void onShopCartDec(int position, View view) {
                int type = 0;
                // A negative position, such as one from a view no longer in the list, is ignored.
                if (position >= 0) {
                    SaleFlow saleFlow = myListSaleFlow.get(position);
                    if (!"3".equals(saleFlow.packageType) && !"2".equals(saleFlow.packageType)) {
                        // The quantity is read before any change. In return mode quantities are
                        // negative, so the single-unit limit is tested as num < -1 instead of num
                        // > 1.
                        double num = saleFlow.Qty;
                        try {
                            mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
                            saleItem = DbSQLite.getItem(saleFlow.ItemId);
                            if (mPromotion != null) {
                                type = Integer.parseInt(mPromotion.ModeType);
                                price = (int) saleFlow.Price;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (saleItem != null) {
                            if (type == PromotionsToofer) {
                                if (mBillInfo.SaleWay == PosEnumSellWay.SALE) {
                                    if (num > 1) {
                                        // More than one unit decreases both rows of the pair. One
                                        // unit removes the pair through promotionTooferDelete.
                                        promotionTooferDec(saleFlow, mPromotion, false);
                                    } else {
                                        try {
                                            promotionTooferDelete(saleFlow, mPromotion, position);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    if (num < -1) {
                                        promotionTooferDec(saleFlow, mPromotion, true);
                                    } else {
                                        promotionTooferDelete(saleFlow, mPromotion, position);
                                    }
                                }
                            } else if (type == PromotionsEvenHalfPrice) {
                                if (promotionRange(mBillInfo, mPromotion)) {
                                    try {
                                        // Rounding to two places keeps a weighted quantity such as
                                        // 1.004 from counting as more than one unit.
                                        if (ExtFunc.round(saleFlow.Qty, 2) > 1) {//大于1
                                            itemDec(saleFlow);
                                            itemNumDec(saleFlow, 1);
                                            try {
                                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(), false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {//点一份特价商品时
                                            // A single even-half unit is its own row. It is
                                            // deleted from the database here, and the rows after
                                            // it must then swap between full and half price to
                                            // keep the alternation.
                                            DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag, saleFlow.DiscountType.getValue(),
                                                    saleFlow.Price == 0);
                                            boolean isEvenHalf = false;//记录之前招待商品的多少
                                            int num1 = 0;//记录删除之后对应招待商品位置
                                            int i1 = 0;
                                            // Finds the parity of the removed row among this
                                            // item's rows: isEvenHalf ends true when the row
                                            // sharing its flag is an even-numbered row of the
                                            // item. Example: rows priced full, half, full, half;
                                            // removing the second gives true.
                                            for (int i = 0; i < myListSaleFlow.size(); i++) {
                                                if (myListSaleFlow.get(i).ItemId == saleFlow.ItemId) {
                                                    i1++;
                                                }
                                                if (myListSaleFlow.get(i).flag == saleFlow.flag) {//判断是否为偶数份招待优惠
                                                    if (i1 % 2 == 0) {
                                                        isEvenHalf = true;
                                                    } else {
                                                        isEvenHalf = false;
                                                    }
                                                }
                                            }
                                            itemNumDec(saleFlow, saleFlow.Qty);
                                            // The row is removed before the re-pricing loop, so
                                            // the loop starts at position, which now holds the row
                                            // that followed it.
                                            myListSaleFlow.remove(position);
                                            evenHalfNumDec(saleFlow);
                                            // num1 numbers the remaining later rows of the item.
                                            // Example: with full, half, full, half and the second
                                            // row removed, the old third row (num1 1) becomes half
                                            // and the old fourth (num1 2) becomes full. Removing
                                            // the first row instead gives full for num1 1 and half
                                            // for num1 2.
                                            for (int i = position; i < myListSaleFlow.size(); i++) {
                                                if (myListSaleFlow.get(i).ItemId == saleFlow.ItemId) {
                                                    num1++;//删除一个菜品之后记录总招待商品的位置
                                                    if (isEvenHalf) {//为偶数份
                                                        if (num1 % 2 == 1) {
                                                            changeFormerForHalf(myListSaleFlow.get(i));
                                                        } else {
                                                            changeHalfForFormer(myListSaleFlow.get(i));
                                                        }
                                                    } else {//为奇数份
                                                        if (num1 % 2 == 0) {//第一份变为招待原售价,第二份为招待半价
                                                            changeFormerForHalf(myListSaleFlow.get(i));
                                                        } else {
                                                            changeHalfForFormer(myListSaleFlow.get(i));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Outside the promotion range, even-half rows act like
                                    // ordinary rows: one unit less, or the row is deleted once it
                                    // is the last unit.
                                    if (mBillInfo.SaleWay == PosEnumSellWay.SALE) {
                                        if (num > 1) {
                                            itemDec(saleFlow);
                                            itemNumDec(saleFlow, 1);
                                            try {
                                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(),
                                                        saleFlow.Price == 0);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                itemNumDec(saleFlow, saleFlow.Qty);
                                                DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag,
                                                        saleFlow.DiscountType.getValue(), saleFlow.Price == 0);
                                                myListSaleFlow.remove(position);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        if (num < -1) {
                                            itemDec(saleFlow);
                                            itemNumDec(saleFlow, 1);
                                            try {
                                                DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(),
                                                        saleFlow.Price == 0);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                itemNumDec(saleFlow, saleFlow.Qty);
                                                DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag,
                                                        saleFlow.DiscountType.getValue(), saleFlow.Price == 0);
                                                myListSaleFlow.remove(position);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Ordinary rows lose one unit while more than one remains, in
                                // either sign. A parent's detail rows are shrunk in proportion
                                // through itemPackageDec.
                                if (num > 1 || num < -1) {
                                    itemDec(saleFlow);
                                    itemNumDec(saleFlow, 1);
                                    try {
                                        DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(), false);
                                        if ("1".equals(saleFlow.packageType)) {
                                            for (int i = position + 1; i < myListSaleFlow.size(); i++) {
                                                if ("2".equals(myListSaleFlow.get(i).packageType) && saleFlow.flag == myListSaleFlow.get(i).flag) {
                                                    itemPackageDec(saleFlow.Qty, myListSaleFlow.get(i));
                                                    try {
                                                        DbSQLite.updateSaleFlow(myListSaleFlow.get(i), saleFlow.flag);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    itemNumDec(saleFlow, saleFlow.Qty);
                                    try {
                                        DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag, saleFlow.DiscountType.getValue(),
                                                saleFlow.Price == 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The walk goes from the end back toward position. Removing a
                                    // detail row then never shifts an index still to be visited,
                                    // and position stays valid for the parent's own removal
                                    // afterwards.
                                    for (int i = myListSaleFlow.size() - 1; i > position; i--) {
                                        if ("2".equals(myListSaleFlow.get(i).packageType) && saleFlow.flag == myListSaleFlow.get(i).flag) {
                                            try {
                                                DbSQLite.deletePackage(myListSaleFlow.get(i).ItemId, myListSaleFlow.get(i).flag);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            myListSaleFlow.remove(i);
                                        }
                                    }
                                    myListSaleFlow.remove(position);
                                }
                            }
                            rebuildCartFromSaleFlows();
                            shoppingCartAdapter.notifyDataSetChanged();
                            itemDetailAdapter.notifyDataSetChanged();
                            updateShoppingCart();
                            // Once the grouped cart is empty there is nothing left to show, so the
                            // cart dialog is closed.
                            if (mListSaleFlow.size() == 0 && bottomDialog.isShowing()) {
                                bottomDialog.dismiss();
                            }
                        }
                    }
                }
            }

            @Override
            public void onShopCartEdit(int position, View view) {
                SaleFlow saleFlow = myListSaleFlow.get(position);
                // Any row except packageType "3" can be edited. The extras identify the stored row
                // by item id, flag, discount type and whether it is the zero-price row. The
                // FLAVORS_REQUEST_CODE case reads back the values FlavorsActivity returns.
                if (!"3".equals(saleFlow.packageType)) {
                    try {
                        mPromotion = DbSQLite.queryPromotionCode(saleFlow.ItemId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(OrderDishesActivity.this, FlavorsActivity.class);
                    Bundle bundle = new Bundle();
                    if (saleFlow.Price == 0) {
                        bundle.putBoolean("IsSend", true);
                    } else {
                        bundle.putBoolean("IsSend", false);
                    }
                    bundle.putString("SaleFlowId", saleFlow.ItemId + "");
                    bundle.putString("position", position + "");
                    bundle.putLong("Flag", saleFlow.flag);
                    bundle.putInt("DiscountType", saleFlow.DiscountType.getValue());
                    bundle.putBoolean("MemberRange", promotionRange(mBillInfo, mPromotion));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, FLAVORS_REQUEST_CODE);
                }
            }
        };
    }

    private void showShoppingDialog() {
        // The sheet is 44% of the screen root's height and the full display width, placed at the
        // bottom. Example: a 1000-pixel root gives a 440-pixel sheet.
        int height = (int) ((double) rl_order_dishes.getHeight() * 0.44);
        bottomDialog = new Dialog(mContext, R.style.TableStateDialog);
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_item_list, null);
        ListView lv_shoppingCartItem = (ListView) contentView.findViewById(R.id.lv_shopping_cart);
        lv_shoppingCartItem.setAdapter(shoppingCartAdapter);
        bottomDialog.setContentView(contentView);
        bottomDialog.setCanceledOnTouchOutside(true);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = height;
        contentView.setLayoutParams(layoutParams);
        if (bottomDialog.getWindow() != null) {
            bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        bottomDialog.show();
        RelativeLayout rl_clear = (RelativeLayout) contentView.findViewById(R.id.rl_clear);
        rl_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is 74% of the root's width by 26% of its height. The cart is
                // cleared only when the user confirms.
                int mWidth = (int) ((double) rl_order_dishes.getWidth() * 0.74);
                int mHeight = (int) ((double) rl_order_dishes.getHeight() * 0.26);
                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, mWidth, mHeight, R.style.BottomDialog,
                        mContext.getString(R.string.clear_confirm));
                confirmDialog.show();
                confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                    @Override
                    public void sure() {
                        deleteAllSaleFlow();
                    }
                };
            }
        });
    }


    //结算函数
    private void doSettleAccount() {
        // Only a new bill gets the table name, number and seat count written before settling. A
        // bill that is gaining dishes keeps its stored header.
        if (!addFood) {
            mBillInfo.CardNo = cardNo;
            mBillInfo.BillNo = mCurrentBillNo;
            //有多桌的时候TableId位于list第一个，将一个主ID补为其实人数
            if (tablesList.size() > 0) {
                // custNum comes from the first loaded table's CurrentSeats, which for a group is
                // the table the screen was opened with.
                mBillInfo.custNum = tablesList.get(0).CurrentSeats;
            }
            try {
                DbSQLite.updateBillInfo(mBillInfo, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs in both modes so ConfirmBillActivity and the later reload use the number of the
        // bill being edited.
        billNo = mCurrentBillNo;
    }

    /**
     * Adds one unit in the current direction: Qty + 1 for a sale, Qty - 1 in return mode, where
     * quantities are negative.
     */
    private void itemAdd(SaleFlow saleFlow) {
        try {
            if (mBillInfo.SaleWay == PosEnumSellWay.RETURN) {
                // The per-unit share is rescaled before Qty changes, since the division uses the
                // old quantity. Example: FlavorAddAmount 6 at Qty 2 becomes 6 / 2 * 3 = 9. In
                // return mode, -6 at -2 becomes -9 at -3.
                saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / saleFlow.Qty * (saleFlow.Qty - 1);
                saleFlow.IngredientAmount = saleFlow.IngredientAmount / saleFlow.Qty * (saleFlow.Qty - 1);
                // Only rows with a real ingredient string are touched. Each ingredient moves by
                // one unit, its Money is recomputed, and the string form is rebuilt from the list.
                if (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient)) {
                    if (saleFlow.IngredientList != null) {
                        for (Ingredient ingredient : saleFlow.IngredientList) {
                            ingredient.Qty = ingredient.Qty - 1;
                            ingredient.Money = ingredient.Qty * ingredient.Price;
                        }
                        saleFlow.ingredient = IngredientUtils.getIngredientString(saleFlow.IngredientList);
                    }
                }
                saleFlow.Qty = saleFlow.Qty - 1;
                // Amount is always recomputed from Price times the new Qty, so it matches the
                // quantity after every add.
                saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
            } else {
                saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / saleFlow.Qty * (saleFlow.Qty + 1);
                saleFlow.IngredientAmount = saleFlow.IngredientAmount / saleFlow.Qty * (saleFlow.Qty + 1);
                if (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient)) {
                    if (saleFlow.IngredientList != null) {
                        for (Ingredient ingredient : saleFlow.IngredientList) {
                            ingredient.Qty = ingredient.Qty + 1;
                            ingredient.Money = ingredient.Qty * ingredient.Price;
                        }
                        saleFlow.ingredient = IngredientUtils.getIngredientString(saleFlow.IngredientList);
                    }
                }
                saleFlow.Qty = saleFlow.Qty + 1;
                saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog("菜品数量错误，请退出重新进入点菜");
        }
    }

    /**
     * Rescales a detail row to its parent's new quantity qty, so this must run after the parent's
     * itemAdd. Example: parent 2 to 3 with detail Qty 4 gives 4 / 2 * 3 = 6. In return mode,
     * parent -2 to -3 with detail -4 gives -4 / -2 * -3 = -6.
     */
    private void itemPackageAdd(double qty, SaleFlow saleFlow) {
        if (mBillInfo.SaleWay == PosEnumSellWay.RETURN) {
            saleFlow.Qty = saleFlow.Qty / (qty + 1) * qty;
            saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / (qty + 1) * qty;
            saleFlow.IngredientAmount = saleFlow.IngredientAmount / (qty + 1) * qty;
            if (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient)) {
                if (saleFlow.IngredientList != null) {
                    for (Ingredient ingredient : saleFlow.IngredientList) {
                        ingredient.Qty = ingredient.Qty / (qty + 1) * qty;
                        ingredient.Money = ingredient.Qty * ingredient.Price;
                    }
                    saleFlow.ingredient = IngredientUtils.getIngredientString(saleFlow.IngredientList);
                }
            }
        } else {
            saleFlow.Qty = saleFlow.Qty / (qty - 1) * qty;
            saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / (qty - 1) * qty;
            saleFlow.IngredientAmount = saleFlow.IngredientAmount / (qty - 1) * qty;
            if (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient)) {
                if (saleFlow.IngredientList != null) {
                    for (Ingredient ingredient : saleFlow.IngredientList) {
                        ingredient.Qty = ingredient.Qty / (qty - 1) * qty;
                        ingredient.Money = ingredient.Qty * ingredient.Price;
                    }
                    saleFlow.ingredient = IngredientUtils.getIngredientString(saleFlow.IngredientList);
                }
            }
        }
    }

    /**
     * Adds qty to the shown count for this ItemCode, creating the entry when it is missing.
     */
    private void itemNumAdd(SaleFlow saleFlow, double qty) {
        if (itemNumMap.containsKey(saleFlow.ItemCode)) {
            double num = itemNumMap.get(saleFlow.ItemCode);
            num += qty;
            itemNumMap.put(saleFlow.ItemCode, num);
        } else {
            itemNumMap.put(saleFlow.ItemCode, qty);
        }
    }

    /**
     * Mirror of itemAdd: one unit less for a sale, one more in the negative direction for a
     * return. Amounts are rescaled from the old Qty, so the callers only use it while more than
     * one unit remains.
     */
    private void itemDec(SaleFlow saleFlow) {
        if (mBillInfo.SaleWay == PosEnumSellWay.RETURN) {
            saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / saleFlow.Qty * (saleFlow.Qty + 1);
            saleFlow.IngredientAmount = saleFlow.IngredientAmount / saleFlow.Qty * (saleFlow.Qty + 1);
            if (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient)) {
                if (saleFlow.IngredientList != null) {
                    for (Ingredient ingredient : saleFlow.IngredientList) {
                        ingredient.Qty = ingredient.Qty + 1;
                        ingredient.Money = ingredient.Qty * ingredient.Price;
                    }
                    saleFlow.ingredient = IngredientUtils.getIngredientString(saleFlow.IngredientList);
                }
            }
            saleFlow.Qty = saleFlow.Qty + 1;
            saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        } else {
            saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / saleFlow.Qty * (saleFlow.Qty - 1);
            saleFlow.IngredientAmount = saleFlow.IngredientAmount / saleFlow.Qty * (saleFlow.Qty - 1);
            if (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient)) {
                if (saleFlow.IngredientList != null) {
                    for (Ingredient ingredient : saleFlow.IngredientList) {
                        ingredient.Qty = ingredient.Qty - 1;
                        ingredient.Money = ingredient.Qty * ingredient.Price;
                    }
                    saleFlow.ingredient = IngredientUtils.getIngredientString(saleFlow.IngredientList);
                }
            }
            saleFlow.Qty = saleFlow.Qty - 1;
            saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        }
    }

    /**
     * Mirror of itemPackageAdd for a decrease. Example: parent 3 to 2 with detail 6 gives 6 / 3 *
     * 2 = 4. In return mode the old quantity is qty - 1, since the parent's quantities are
     * negative.
     */
    private void itemPackageDec(double qty, SaleFlow saleFlow) {
        try {
            if (mBillInfo.SaleWay == PosEnumSellWay.RETURN) {
                saleFlow.Qty = saleFlow.Qty / (qty - 1) * qty;
                saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / (qty - 1) * qty;
                saleFlow.IngredientAmount = saleFlow.IngredientAmount / (qty - 1) * qty;
                if (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient)) {
                    if (saleFlow.IngredientList != null) {
                        for (Ingredient ingredient : saleFlow.IngredientList) {
                            ingredient.Qty = ingredient.Qty / (qty - 1) * qty;
                            ingredient.Money = ingredient.Qty * ingredient.Price;
                        }
                        saleFlow.ingredient = IngredientUtils.getIngredientString(saleFlow.IngredientList);
                    }
                }
            } else {
                saleFlow.Qty = saleFlow.Qty / (qty + 1) * qty;
                saleFlow.FlavorAddAmount = saleFlow.FlavorAddAmount / (qty + 1) * qty;
                saleFlow.IngredientAmount = saleFlow.IngredientAmount / (qty + 1) * qty;
                if (!TextUtils.isEmpty(saleFlow.ingredient) && !"null".equals(saleFlow.ingredient)) {
                    if (saleFlow.IngredientList != null) {
                        for (Ingredient ingredient : saleFlow.IngredientList) {
                            ingredient.Qty = ingredient.Qty / (qty + 1) * qty;
                            ingredient.Money = ingredient.Qty * ingredient.Price;
                        }
                        saleFlow.ingredient = IngredientUtils.getIngredientString(saleFlow.IngredientList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog("菜品数量错误，请退出重新进入点菜");
        }
    }

    /**
     * Subtracts the absolute quantity, so return rows lower the count just as sale rows do. The
     * result never goes below zero; a missing key is stored as -1.0.
     */
    private void itemNumDec(SaleFlow saleFlow, double qty) {
        if (itemNumMap.containsKey(saleFlow.ItemCode)) {
            Double num = itemNumMap.get(saleFlow.ItemCode);
            num -= Math.abs(qty);
            if (num < 0.0) {
                itemNumMap.put(saleFlow.ItemCode, 0.0);
            } else {
                itemNumMap.put(saleFlow.ItemCode, num);
            }
        } else {
            itemNumMap.put(saleFlow.ItemCode, -1.0);
        }
    }

    /**
     * Counts second-half-price rows per ItemId. The entry is removed once it reaches zero, and a
     * missing key is stored as -1.
     */
    private void evenHalfNumDec(SaleFlow saleFlow) {
        if (evenHalfNumber.containsKey(saleFlow.ItemId)) {
            Integer num1 = evenHalfNumber.get(saleFlow.ItemId);
            num1 -= 1;
            if (num1 == 0) {
                evenHalfNumber.remove(saleFlow.ItemId);
            } else {
                evenHalfNumber.put(saleFlow.ItemId, num1);
            }
        } else {
            evenHalfNumber.put(saleFlow.ItemId, -1);
        }
    }

    /**
     * Decreases the price row first, then, within range, the partner row sharing its flag. The
     * partner is written with the PromotionsToofer type so the pair keeps matching quantities in
     * storage.
     */
    private void promotionTooferDec(SaleFlow saleFlow, Promotion mPromotion, boolean isReturn) {
        itemDec(saleFlow);
        itemNumDec(saleFlow, 1);
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.
                    getValue(), saleFlow.Price == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (promotionRange(mBillInfo, mPromotion)) {
            SaleFlow sendSale = new SaleFlow();
            try {
                for (int i = 0; i < myListSaleFlow.size(); i++) {
                    if (saleFlow.flag == myListSaleFlow.get(i).flag
                            && saleFlow.RowNo != myListSaleFlow.get(i).RowNo) {
                        sendSale = myListSaleFlow.get(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            itemDec(sendSale);
            itemNumDec(sendSale, 1);
            try {
                DbSQLite.updateSaleFlow(sendSale, saleFlow.flag, PromotionsToofer, sendSale.Price == 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The count is lowered by the row's full quantity before its stored row is deleted. The flag
     * is captured so the partner can still be matched after the list changes.
     */
    private void promotionTooferDelete(SaleFlow saleFlow, Promotion mPromotion, int position) {
        try {
            itemNumDec(saleFlow, saleFlow.Qty);
            long saleFlag = saleFlow.flag;
            DbSQLite.deleteSaleFlow(saleFlow.ItemId, saleFlow.flag, saleFlow.DiscountType.getValue(),
                    saleFlow.Price == 0);
            if (promotionRange(mBillInfo, mPromotion)) {
                SaleFlow sendSale = new SaleFlow();
                try {
                    for (int i = 0; i < myListSaleFlow.size(); i++) {
                        if (saleFlag == myListSaleFlow.get(i).flag
                                && saleFlow.RowNo != myListSaleFlow.get(i).RowNo) {
                            sendSale = myListSaleFlow.get(i);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // A partner was found only if its ItemId is positive. The count is then lowered a
                // second time by this row's Qty to cover the partner, and the partner's stored row
                // is deleted.
                if (sendSale.ItemId > 0) {
                    itemNumDec(saleFlow, saleFlow.Qty);
                    DbSQLite.deleteSaleFlow(sendSale.ItemId, saleFlow.flag, sendSale.DiscountType.getValue(),
                            sendSale.Price == 0);
                }
                // Partner rows are removed from the list first, then the row itself, both matched
                // by flag and RowNo rather than by position. Outside the range only the tapped
                // position is removed.
                for (int i = 0; i < myListSaleFlow.size(); i++) {
                    if (saleFlag == myListSaleFlow.get(i).flag && saleFlow.RowNo != myListSaleFlow.get(i).RowNo) {
                        myListSaleFlow.remove(i);
                    }
                }
                for (int i = 0; i < myListSaleFlow.size(); i++) {
                    if (saleFlag == myListSaleFlow.get(i).flag && saleFlow.RowNo == myListSaleFlow.get(i).RowNo) {
                        myListSaleFlow.remove(i);
                    }
                }
            } else {
                myListSaleFlow.remove(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by a list decrease. It lowers the zero-price row sendSale by one unit, then finds its
     * price partner in the grouped list and lowers that too.
     */
    private void promotionTooferDecFreeRow(Item model, SaleFlow sendSale, long sendFlag, int j) {
        itemDec(sendSale);
        try {
            DbSQLite.updateSaleFlow(sendSale, sendSale.flag, PromotionsToofer, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        itemNumDec(sendSale, 1);
        // Scans every row of the item. j ends at the last row with the same flag that is either a
        // PosPresent row or has a positive price, and keeps the passed value if none matches.
        for (int i = 0; i < mListSaleFlow.size(); i++) {
            if (mListSaleFlow.get(i).ItemId == model.Id) {
                if (mListSaleFlow.get(i).DiscountType.
                        getValue() == PosEnumDiscountType.PosPresent.getValue()) {
                    if (mListSaleFlow.get(i).flag == sendFlag) {
                        j = i;
                    }
                } else if (mListSaleFlow.get(i).flag == sendFlag && mListSaleFlow.get(i).Price > 0) {
                    j = i;
                }
            }
        }
        SaleFlow pSale1 = mListSaleFlow.get(j);
        itemDec(pSale1);
        try {
            DbSQLite.updateSaleFlow(pSale1, sendFlag, pSale1.DiscountType.
                    getValue(), pSale1.Price == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        itemNumDec(pSale1, 1);
    }

    /**
     * The zero-price row is deleted and removed at j first. The price partner is then found by a
     * fresh scan, because the removal shifted the indices after j.
     */
    private void promotionTooferDeleteFreeRow(SaleFlow sendSale, Item model, long sendFlag, int j) {
        try {
            DbSQLite.deleteSaleFlow(sendSale.ItemId, sendFlag, sendSale.DiscountType.getValue(),
                    sendSale.Price == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        itemNumDec(sendSale, sendSale.Qty);
        mListSaleFlow.remove(j);
        for (int i = 0; i < mListSaleFlow.size(); i++) {
            if (mListSaleFlow.get(i).ItemId == model.Id) {
                if (mListSaleFlow.get(i).DiscountType.
                        getValue() == PosEnumDiscountType.PosPresent.getValue()) {
                    if (mListSaleFlow.get(i).flag == sendFlag) {
                        j = i;
                    }
                } else if (mListSaleFlow.get(i).flag == sendFlag && mListSaleFlow.get(i).Price > 0) {
                    j = i;
                }
            }
        }
        SaleFlow pSale1 = mListSaleFlow.get(j);
        try {
            DbSQLite.deleteSaleFlow(pSale1.ItemId, sendFlag, pSale1.DiscountType.getValue(),
                    pSale1.Price == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        itemNumDec(pSale1, pSale1.Qty);
        mListSaleFlow.remove(j);
    }

    /**
     * Gives a row the half price, tagged as an even-half discount. Example: OriginalPrice 30 and
     * Qty 1 give Price 15 and Amount 15.
     */
    private void changeFormerForHalf(SaleFlow saleFlow) {
        saleFlow.Price = saleFlow.OriginalPrice / 2;
        saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
        saleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeHalfForFormer(SaleFlow saleFlow) {
        // A member with a DiscountRate below 100 gets the member price rounded to two places.
        // Example: 30 at rate 88 gives 26.4, tagged MemberPrice. Otherwise the full OriginalPrice
        // is restored.
        if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100) {
            saleFlow.Price = ExtFunc.round(saleFlow.OriginalPrice * mBillInfo.MemberInfo.DiscountRate * 0.01f, 2);
            saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
            saleFlow.DiscountType = PosEnumDiscountType.MemberPrice;
        } else {
            saleFlow.Price = saleFlow.OriginalPrice;
            saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
            saleFlow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
        }
        try {
            DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //清空购物车
    private void deleteAllSaleFlow() {
        // Clears the grouped list, the second-half counts, the stored sale rows and the shown
        // counts together, so the list badges and the bottom bar drop to zero at once.
        mListSaleFlow.clear();
        changeData();
        try {
            evenHalfNumber.clear();
            DbSQLite.deleteSaleFlow();
            itemNumMap.clear();
            itemDetailAdapter.notifyDataSetChanged();
            shoppingCartAdapter.notifyDataSetChanged();
            if (bottomDialog.isShowing()) {
                bottomDialog.dismiss();
            }
            updateShoppingCart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //储值，折扣
    public void useMember(MemberInfo memberInfo) {
        // Copies the member and its category settings into the bill's MemberInfo, then saves the
        // bill. changeHalfForFormer reads MemberId and DiscountRate from here when re-pricing.
        mBillInfo.MemberInfo.AccountScore = memberInfo.AccountScore;
        mBillInfo.MemberInfo.Birthday = memberInfo.Birthday;
        mBillInfo.MemberInfo.MemberCategoryId = memberInfo.category.Id;
        mBillInfo.MemberInfo.MemberCode = memberInfo.Code;
        mBillInfo.MemberInfo.MemberName = memberInfo.Name;
        mBillInfo.MemberInfo.CategoryName = memberInfo.category.Name;
        mBillInfo.MemberInfo.CategoryCode = memberInfo.category.Code;
        mBillInfo.MemberInfo.DiscountRate = memberInfo.category.DiscountRate;
        mBillInfo.MemberInfo.IsCountScore = memberInfo.category.IsCountScore;
        mBillInfo.MemberInfo.MemberCategoryId = memberInfo.category.Id;
        mBillInfo.MemberInfo.Scheme = memberInfo.category.Scheme;
        mBillInfo.MemberInfo.MemberId = memberInfo.Id;
        mBillInfo.MemberInfo.Sex = memberInfo.Sex;
        mBillInfo.MemberInfo.MemberPhone = memberInfo.Phone;
        mBillInfo.MemberInfo.remainValue = memberInfo.RemainAmt;
        mBillInfo.MemberInfo.remainScore = memberInfo.RemainScore;
        mBillInfo.MemberInfo.hasPwd = memberInfo.hasPwd;
        mBillInfo.MemberInfo.isSaving = memberInfo.isSaving;
        mBillInfo.MemberInfo.Status = memberInfo.Status;
        try {
            DbSQLite.updateBillInfo(mBillInfo, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearMember() {
        // Resets every member field to zero, empty or "N" and saves. MemberId 0 is what stops
        // changeHalfForFormer from applying a member price.
        mBillInfo.MemberInfo.AccountScore = 0;
        mBillInfo.MemberInfo.Birthday = "";
        mBillInfo.MemberInfo.MemberCategoryId = 0;
        mBillInfo.MemberInfo.MemberCode = "";
        mBillInfo.MemberInfo.MemberName = "";
        mBillInfo.MemberInfo.CategoryName = "";
        mBillInfo.MemberInfo.CategoryCode = "";
        mBillInfo.MemberInfo.DiscountRate = 0;
        mBillInfo.MemberInfo.IsCountScore = "N";
        mBillInfo.MemberInfo.MemberCategoryId = 0;
        mBillInfo.MemberInfo.Scheme = "N";
        mBillInfo.MemberInfo.MemberId = 0;
        mBillInfo.MemberInfo.Sex = "";
        mBillInfo.MemberInfo.MemberPhone = "";
        mBillInfo.MemberInfo.remainValue = "";
        mBillInfo.MemberInfo.remainScore = 0;
        mBillInfo.MemberInfo.hasPwd = false;
        mBillInfo.MemberInfo.isSaving = "N";
        mBillInfo.MemberInfo.Status = "0";
        try {
            DbSQLite.updateBillInfo(mBillInfo, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the in-memory bill header to a blank table sale. Nothing is written to the database,
     * and the screen is closing when it is called.
     */
    private void clearBillInfo() {
        mBillInfo.billType = PosEnumBillType.TABLE;
        mBillInfo.billDate = "";
        mBillInfo.BakDiscountType = PosEnumDiscountType.None;
        mBillInfo.BakDiscountAmt = 0;
        mBillInfo.custNum = 0;
        mBillInfo.change = 0;
        mBillInfo.CardNo = "";
        mBillInfo.dataFlag = 0;
        mBillInfo.DiscountType = PosEnumDiscountType.None;
        mBillInfo.DiscountAmt = 0;
        mBillInfo.hexId = "";
        mBillInfo.hexSourceBillId = "";
        mBillInfo.HasReadBill = 0;
        mBillInfo.isPrintKitBill = 1;
        mBillInfo.isreturn = false;
        mBillInfo.Id = 0;
        mBillInfo.IsTakeAway = false;
        mBillInfo.IsPrintAdvancePayBill = "N";
        mBillInfo.memo = "";
        mBillInfo.OperatorCode = "";
        mBillInfo.OperDate = "";
        mBillInfo.OperId = 0;
        mBillInfo.returnReason = "";
        mBillInfo.realpay = 0;
        mBillInfo.saleStatus = 0;
        mBillInfo.SaleMoney = 0;
        mBillInfo.SaleWay = PosEnumSellWay.SALE;
        mBillInfo.SourceBillNo = "";
        mBillInfo.SourceBillId = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AtyContainer.finishAllActivity runs on every resume, including a return from a child
        // screen. StatService.onResume is paired with the onPause call below.
        AtyContainer.getInstance().finishAllActivity();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With items in the cart, leaving needs confirmation. Confirming deletes the current bill
        // data and empties both row lists before the screen closes.
        if (mListSaleFlow.size() > 0) {
            int mWidth = (int) ((double) rl_order_dishes.getWidth() * 0.74);
            int mHeight = (int) ((double) rl_order_dishes.getHeight() * 0.26);
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, mWidth, mHeight, R.style.BottomDialog,
                    getResources().getString(R.string.tips_posmain_backpress));
            confirmDialog.show();
            confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                @Override
                public void sure() {
                    try {
                        DbSQLite.deleteCurrentBillData();
                        mListSaleFlow.clear();
                        myListSaleFlow.clear();
                        // Only for a table-less order whose bill still names a table: CardNo must
                        // be neither empty nor the literal "null".
                        if (!hasTable && !TextUtils.isEmpty(mBillInfo.CardNo) && !"null".equals(mBillInfo.CardNo)) {
                            TablesInfo tablesInfo = DbSQLite.getTablesByTableName(mBillInfo.CardNo);
                            //现在是主桌号并联时执行下列代码，要是是单桌台就不执行
                            if (tablesInfo.MainTableId != 0) {
                                ArrayList<TablesInfo> tablesInfos = new ArrayList<>();
                                DbSQLite.getTablesByIdOrMainId(0, tablesInfo.MainTableId, tablesInfos);
                                for (TablesInfo model : tablesInfos) {
                                    clearTable(model);
                                }
                                // 清台的时候判断该桌台是否存在未结算的账单，且刷新空桌状态
                            } else {
                                ArrayList<BillInfo> billList = new ArrayList<>();
                                DbSQLite.getBillInfoByCardNo(billList, tablesInfo.Name);
                                if (billList.size() <= 0) {
                                    clearTable(tablesInfo);
                                }
                            }
                        }
                        // The qualified super call is needed because this runs inside the
                        // anonymous listener, where a plain super would refer to the listener's
                        // own class.
                        OrderDishesActivity.super.onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            // With an empty cart, the bill header and member are reset, the screen leaves
            // AtyContainer, and it closes at once.
            clearBillInfo();
            clearMember();
            AtyContainer.getInstance().removeOrderActivity(this);
            super.onBackPressed();
        }
    }

    private void cleanFood() {
        // The back button in the layout takes the same path as the system back key, except that it
        // never resets tables and it closes through finish.
        if (mListSaleFlow.size() > 0) {
            int mWidth = (int) ((double) rl_order_dishes.getWidth() * 0.74);
            int mHeight = (int) ((double) rl_order_dishes.getHeight() * 0.26);
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, mWidth, mHeight, R.style.BottomDialog,
                    getResources().getString(R.string.tips_posmain_backpress));
            confirmDialog.show();
            confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                @Override
                public void sure() {
                    try {
                        DbSQLite.deleteCurrentBillData();
                        mListSaleFlow.clear();
                        myListSaleFlow.clear();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            clearBillInfo();
            clearMember();
            AtyContainer.getInstance().removeOrderActivity(this);
            finish();
        }
    }

    /**
     * Returns a table to its idle state and saves it. The change is also sent on when
     * tableSyncOperation's mode check allows.
     */
    private void clearTable(TablesInfo tablesInfo) {
        tablesInfo.OpenDate = "";
        tablesInfo.Status = 0;
        tablesInfo.MainTableId = 0;
        tablesInfo.OpenDate = "";
        tablesInfo.UseStatus = 0;
        tablesInfo.Memo = "";
        tablesInfo.CurrentSeats = 0;
        try {
            DbSQLite.updateTablesInfo(tablesInfo);
            tableSyncOperation(tablesInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void tableSyncOperation(TablesInfo tablesInfo) {
        // Tables are sent through LocalServiceData only when the CashierMode parameter is "1".
        // When the parameter is missing it reads as "0", so nothing is sent.
        String cashierMode = DbSQLite.GetSysParam("CashierMode", "0");
        if ("1".equals(cashierMode)) {
            LocalServiceData.updateTable(tablesInfo, mHandler);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        long saleFlowId = 0;
        int position = 0;
        int discountType2 = 0;
        boolean isSend = false;
        long backFlag = 0;
        switch (requestCode) {
            case SEARCH_REQUEST_CODE:
                // The search screen can add rows, so the shown counts are rebuilt from the grouped
                // cart, summing the absolute quantities per ItemCode. A cancelled search returns
                // without refreshing anything.
                if (resultCode == RESULT_OK) {
                    try {
                        itemNumMap.clear();
                        for (SaleFlow sale : mListSaleFlow) {
                            double itemCodeNum;
                            if (itemNumMap.containsKey(sale.ItemCode)) {
                                itemCodeNum = itemNumMap.get(sale.ItemCode);
                                itemCodeNum += Math.abs(sale.Qty);
                                itemNumMap.put(sale.ItemCode, itemCodeNum);
                            } else {
                                itemCodeNum = Math.abs(sale.Qty);
                                itemNumMap.put(sale.ItemCode, itemCodeNum);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
                break;
            case FLAVORS_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    String saleFlowIdString = intent.getStringExtra("SaleFlowId");
                    // The extras arrive as strings and are parsed. saleFlowId stays 0 when
                    // SaleFlowId is missing or empty, and then nothing is copied.
                    if (!TextUtils.isEmpty(saleFlowIdString)) {
                        saleFlowId = Integer.parseInt(intent.getStringExtra("SaleFlowId"));
                        position = Integer.parseInt(intent.getStringExtra("position"));
                        discountType2 = intent.getIntExtra("discountType", 0);
                        backFlag = intent.getLongExtra("Flag", 0);
                        isSend = intent.getBooleanExtra("IsSend", false);
                    }
                    if (saleFlowId != 0) {
                        // Only the flavor and ingredient fields are copied onto the in-memory row
                        // at the returned position, so its quantity and price stay as they are.
                        // The grouped list is then rebuilt.
                        SaleFlow saleFlow1 = myListSaleFlow.get(position);
                        SaleFlow saleFlow = new SaleFlow();
                        try {
                            saleFlow = DbSQLite.querySaleFlowById(saleFlowId, backFlag, discountType2,
                                    isSend);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        saleFlow1.FlavorAddAmount = saleFlow.FlavorAddAmount;
                        saleFlow1.FlavorsIds = saleFlow.FlavorsIds;
                        saleFlow1.ingredient = saleFlow.ingredient;
                        saleFlow1.IngredientAmount = saleFlow.IngredientAmount;
                        rebuildCartFromSaleFlows();
                    }
                } else {//暂无数据，就重新查询
                    // A non-OK result reloads every row from the database into the flat list,
                    // since FlavorsActivity may have changed stored rows.
                    DbSQLite.querySaleFlows(myListSaleFlow);
                    rebuildCartFromSaleFlows();
                }
                break;
            case CONFIRM_BILL_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        Log.v("由ConfirmBill返回到点菜---->", "billNo = " + billNo);
                        // The second argument differs from initAddFood's 1. After a successful
                        // confirm, the bill and its rows are reloaded from storage, package
                        // details are linked, and the table is looked up by name.
                        mBillInfo = DbSQLite.getBillInfoByBillNo(billNo, 0);
                        // `myListSaleFlow` is the flat list of every row. `mListSaleFlow` is
                        // rebuilt from it by rebuildCartFromSaleFlows, so after any change to the flat list
                        // rebuildCartFromSaleFlows must run before totals, cart or button states are read.
                        DbSQLite.queryTemporarySaleFlow(myListSaleFlow);
                        linkPackageDetails(myListSaleFlow);
                        Log.v("返回后获取的BillInfo-->", mBillInfo.toString() + "---mListSaleFlow.size = " + myListSaleFlow.size());
                        cardNo = mBillInfo.CardNo;
                        TablesInfo table = DbSQLite.getTablesByTableName(cardNo);
                        tableId = (int) table.Id;
                        tablesList.add(table);
                        rebuildCartFromSaleFlows();
                        putNumMap();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
                break;
        }
        // Every case that does not return ends here, refreshing both adapters and the bottom bar
        // from the updated lists.
        shoppingCartAdapter.notifyDataSetChanged();
        itemDetailAdapter.notifyDataSetChanged();
        updateShoppingCart();

    }

    /**
     * For each packageType "1" row, collects every other row that shares its flag into
     * PackageDetails, whatever the other row's type. Rows of type "2" are skipped as owners.
     */
    private void linkPackageDetails(ArrayList<SaleFlow> list) {
        for (int i = 0; i < list.size(); i++) {
            SaleFlow temp = list.get(i);
            if ("2".equals(temp.packageType)) {
                continue;
            } else if (temp.packageType.equals("1")) {
                ArrayList<SaleFlow> packageDetail = new ArrayList<>();
                for (int i1 = 0; i1 < list.size(); i1++) {
                    if (i1 != i) {
                        SaleFlow saleFlow = list.get(i1);
                        if (temp.flag == saleFlow.flag) {
                            packageDetail.add(saleFlow);
                        }
                    }
                }
                temp.PackageDetails = packageDetail;
            }
        }
    }

    /**
     * Used by the minus button in the item list. It works on the grouped list and picks the row
     * for the tapped item by scanning for the last match, since the list position indexes
     * itemDisplayList, not the cart.
     */
    private void deleteItemFromSaleFlow(int position, View view, Promotion promotion) {
        try {
            Log.i("OrderDishesActivity", "------deleteItemFromSaleFlow------");
            Item model = DbSQLite.getItem(itemDisplayList.get(position).ItemId);
            boolean isMemberUse = false;
            int modeType = 0;
            if (promotion != null) {
                isMemberUse = promotionRange(mBillInfo, promotion);
                try {
                    modeType = Integer.parseInt(promotion.ModeType);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            TextView tvNum = (TextView) view.findViewById(R.id.tv_num);
            int j = 0;
            //商品数量显示的textview的内容不能为0
            if (!TextUtils.isEmpty(tvNum.getText().toString())) {
                try {
                    if (Double.valueOf(tvNum.getText().toString()) == 0) {
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.item_num_wrong), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }
                if (modeType == PromotionsToofer) {
                    if (isMemberUse) {
                        // Within range, the zero-price row is the anchor. j ends at the last
                        // zero-price row of the item, and its quantity decides between lowering
                        // the pair and deleting it.
                        for (int i1 = 0; i1 < mListSaleFlow.size(); i1++) {
                            if (mListSaleFlow.get(i1).ItemId == model.Id && mListSaleFlow.get(i1).Price == 0) {
                                j = i1;
                            }
                        }
                        SaleFlow sendSale = mListSaleFlow.get(j);
                        long sendFlag = sendSale.flag;
                        if (sendSale.Qty > 1 || sendSale.Qty < -1) {
                            promotionTooferDecFreeRow(model, sendSale, sendFlag, j);
                        } else {
                            promotionTooferDeleteFreeRow(sendSale, model, sendFlag, j);
                        }
                    } else {
                        // Outside range the pair logic is skipped. The last row of the item loses
                        // one unit, or is deleted from storage and from the list once it has a
                        // single unit left.
                        for (int i1 = 0; i1 < mListSaleFlow.size(); i1++) {
                            if (mListSaleFlow.get(i1).ItemId == model.Id) {
                                j = i1;
                            }
                        }
                        SaleFlow sale = mListSaleFlow.get(j);
                        if (sale.Qty > 1 || sale.Qty < -1) {
                            itemDec(sale);
                            DbSQLite.updateSaleFlow(sale, sale.flag, sale.DiscountType.getValue(), sale.Price == 0);
                            itemNumDec(sale, 1);
                        } else {
                            DbSQLite.deleteSaleFlow(sale.ItemId, sale.flag, sale.DiscountType.getValue(),
                                    sale.Price == 0);
                            mListSaleFlow.remove(j);
                            itemNumDec(sale, sale.Qty);
                        }
                    }
                } else {
                    for (int i1 = 0; i1 < mListSaleFlow.size(); i1++) {
                        if (mListSaleFlow.get(i1).ItemId == model.Id) {
                            j = i1;
                        }
                    }
                    SaleFlow sale = mListSaleFlow.get(j);
                    //数量大于1的时候
                    if (sale.Qty > 1 || sale.Qty < -1) {
                        itemDec(sale);
                        DbSQLite.updateSaleFlow(sale, sale.flag, sale.DiscountType.getValue(), sale.Price == 0);
                        itemNumDec(sale, 1);
                        // A parent's details are shrunk to its new quantity in list order. The
                        // loop stops at the first entry that is not a same-flag "2" row, and
                        // missing details only produce a message.
                        if ("1".equals(sale.packageType)) {
                            if (sale.PackageDetails != null) {
                                for (int i1 = 0; i1 < sale.PackageDetails.size(); i1++) {
                                    if ("2".equals(sale.PackageDetails.get(i1).packageType)
                                            && sale.flag == sale.PackageDetails.get(i1).flag) {
                                        itemPackageDec(sale.Qty, sale.PackageDetails.get(i1));
                                        try {
                                            DbSQLite.updateSaleFlow(sale.PackageDetails.get(i1), sale.flag);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            } else {
                                showMessageDialog("套餐明细为空，请重新进入点菜!");
                            }
                        }
                    } else {
                        DbSQLite.deleteSaleFlow(sale.ItemId, sale.flag, sale.DiscountType.getValue(),
                                sale.Price == 0);
                        // Deleting a parent also deletes each of its details through
                        // deletePackage, matched by the parent's flag.
                        if ("1".equals(sale.packageType)) {
                            if (sale.PackageDetails != null) {
                                for (int i1 = 0; i1 < sale.PackageDetails.size(); i1++) {
                                    DbSQLite.deletePackage(sale.PackageDetails.get(i1).ItemId, sale.flag);
                                }
                            }
                        }
                        // An even-half row within range lowers that item's second-half count, and
                        // the key is dropped at zero, matching evenHalfNumDec.
                        if (modeType == PromotionsEvenHalfPrice && isMemberUse) {
                            if (evenHalfNumber.containsKey(sale.ItemId)) {
                                Integer num1 = evenHalfNumber.get(sale.ItemId);
                                num1 -= 1;
                                if (num1 == 0) {
                                    evenHalfNumber.remove(sale.ItemId);
                                } else {
                                    evenHalfNumber.put(sale.ItemId, num1);
                                }
                            }
                        }
                        mListSaleFlow.remove(j);
                        itemNumDec(sale, sale.Qty);
                    }
                }
                itemDetailAdapter.notifyDataSetChanged();
                updateShoppingCart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the count shown in a list row. Empty or unparseable text counts as zero, so a
     * malformed label reads as not in the cart.
     */
    private double getSelectNum(View view) {
        double tem;
        TextView tvNum = (TextView) view.findViewById(R.id.tv_num);
        try {
            if (!TextUtils.isEmpty(tvNum.getText().toString())) {
                tem = Double.valueOf(tvNum.getText().toString());
            } else {
                tem = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            tem = 0;
        }
        return tem;
    }

    /**
     * Routes one add: items with specs open ItemSpecDialog first; weighted items then ask for a
     * weight. The result is one priced row plus, under the buy-one-get-one promotion, a zero-price
     * row with the same quantity.
     */
    private void hasSpec(int position, View view, int addType) {
        try {
            final Item model = DbSQLite.getItem(itemDisplayList.get(position).ItemId);
            SpecItemDisplay specItemDisplay = DbSQLite.getItemSpec(model.Id);
            final Promotion promotion = DbSQLite.queryPromotionCode(model.Id);

            int width = (int) ((double) rl_order_dishes.getWidth() * 0.8);
            int height = (int) ((double) rl_order_dishes.getHeight() * 0.3);
            if (specItemDisplay != null) {
                ItemSpecDialog itemSpecDialog = new ItemSpecDialog(this, width, height, model,
                        specItemDisplay.itemId, view);
                itemSpecDialog.show();

                itemSpecDialog.specSelectListener = new ItemSpecDialog.SpecSelectListener() {
                    @Override
                    public void onSelect(Item model, double originalPrice, String specName, View view) {
                        try {
                            if ("Y".equals(model.Weighted)) {
                                SaleFlow saleFlow = new SaleFlow();
                                calculatePrice(model, originalPrice, saleFlow, promotion);
                                final SaleFlow sale = saleFlow;
                                // The dialog size is scaled back from the passed width and height
                                // to the root's size, giving 36% of its height and 82% of its
                                // width. Example: a 1000-pixel root gives height 300, then 300 /
                                // 0.3 * 0.36 = 360.
                                int mHeight = (int) ((double) height / 0.3d * 0.36);
                                int mWidth = (int) ((double) width / 0.8d * 0.82);
                                WeightDialog weightDialog = new WeightDialog(mContext, mWidth, mHeight, model,
                                        saleFlow.Price, view, originalPrice);
                                weightDialog.show();
                                weightDialog.weightListener = new WeightDialog.WeightListener() {
                                    @Override
                                    public void select(Item model, double price, double qty, View v, double originalPrice) {
                                        try {
                                            addItemToSaleFlow(model, sale, price, specName, originalPrice, qty,
                                                    promotion);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        // The zero-price partner is added with the same spec and
                                        // weight as the price row, so both can be matched by flag
                                        // later.
                                        if (promotionTooferUse(promotion)) {
                                            SaleFlow saleFlow1 = new SaleFlow();
                                            saleFlow1.DiscountType = PosEnumDiscountType.PromotionsToofer;
                                            try {
                                                addItemToSaleFlow(model, saleFlow1, 0, specName,
                                                        originalPrice, qty, promotion);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        updateItemNum(model, v, promotion, qty);
                                        updateShoppingCart();
                                    }
                                };
                            } else {
                                // An item already in the cart goes through addItemOperation. A
                                // first add prices a new row through calculatePrice.
                                if (addType == 1) {
                                    addItemOperation(model, promotion, specName, originalPrice);
                                } else {
                                    SaleFlow saleFlow = new SaleFlow();
                                    calculatePrice(model, originalPrice, saleFlow, promotion);
                                    addItemToSaleFlow(model, saleFlow, saleFlow.Price, specName,
                                            originalPrice, 1, promotion);
                                    if (promotionTooferUse(promotion)) {
                                        SaleFlow saleFlow1 = new SaleFlow();
                                        saleFlow1.DiscountType = PosEnumDiscountType.PromotionsToofer;
                                        addItemToSaleFlow(model, saleFlow1, 0, specName, originalPrice,
                                                1, promotion);
                                    }
                                }
                                // The shown count is updated after the rows are added, in every
                                // branch, so the list badge matches the rows just created.
                                updateItemNum(model, view, promotion, 1);
                                updateShoppingCart();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            } else {
                // Without specs, a weighted item still goes through WeightDialog using SalePrice
                // as the original price and an empty spec name.
                if ("Y".equals(model.Weighted)) {
                    int mHeight = (int) ((double) height / 0.3d * 0.36);
                    int mWidth = (int) ((double) width / 0.8d * 0.82);
                    SaleFlow saleFlow = new SaleFlow();
                    calculatePrice(model, model.SalePrice, saleFlow, promotion);
                    final SaleFlow sale = saleFlow;
                    WeightDialog weightDialog = new WeightDialog(mContext, mWidth, mHeight, model, saleFlow.Price,
                            view, model.SalePrice);
                    weightDialog.show();
                    weightDialog.weightListener = new WeightDialog.WeightListener() {
                        @Override
                        public void select(Item model, double price, double qty, View v, double originalPrice) {
                            try {
                                addItemToSaleFlow(model, sale, price, "", originalPrice, qty, promotion);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            if (promotionTooferUse(promotion)) {
                                SaleFlow saleFlow1 = new SaleFlow();
                                saleFlow1.DiscountType = PosEnumDiscountType.PromotionsToofer;
                                try {
                                    addItemToSaleFlow(model, saleFlow1, 0, "", model.SalePrice,
                                            qty, promotion);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            updateItemNum(model, v, promotion, qty);
                            updateShoppingCart();
                        }
                    };
                } else {
                    if (addType == 1) {
                        addItemOperation(model, promotion, "", model.SalePrice);
                    } else {
                        SaleFlow saleFlow = new SaleFlow();
                        calculatePrice(model, model.SalePrice, saleFlow, promotion);
                        addItemToSaleFlow(model, saleFlow, saleFlow.Price, "",
                                model.SalePrice, 1, promotion);
                        if (promotionTooferUse(promotion)) {
                            SaleFlow saleFlow1 = new SaleFlow();
                            saleFlow1.DiscountType = PosEnumDiscountType.PromotionsToofer;
                            addItemToSaleFlow(model, saleFlow1, 0, "", model.SalePrice,
                                    1, promotion);
                        }
                    }
                    updateItemNum(model, view, promotion, 1);
                    updateShoppingCart();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Adds qty to the count shown in the row and returns the new value. The count rises by twice
     * qty within buy-one-get-one range, because each add creates two rows. Example: shown 2, qty 1
     * gives 4.
     */
    public double updateItemNum(Item model, View view, Promotion promotion, double qty) {
        double tem;
        TextView tvNum = (TextView) view.findViewById(R.id.tv_num);
        RelativeLayout rlNumDec = (RelativeLayout) view.findViewById(R.id.rl_num_dec);
        if (TextUtils.isEmpty(tvNum.getText().toString())) {
            tem = 0;
        } else {
            try {
                tem = Double.valueOf(tvNum.getText().toString());
            } catch (NumberFormatException e) {
                tem = 0;
                e.printStackTrace();
            }
        }
        boolean isMemberUse = false;
        if (promotion != null && Integer.parseInt(promotion.ModeType) == PromotionsToofer) {
            isMemberUse = promotionRange(mBillInfo, promotion);
        }
        if (isMemberUse) {
            tem += 2 * qty;
        } else {
            tem += qty;
        }
        // Weighted items show two decimals and others show a whole number. A count of zero or less
        // hides both the number and the minus button.
        if (tem > 0) {
            tvNum.setVisibility(View.VISIBLE);
            if ("Y".equals(model.Weighted)) {
                tvNum.setText(String.valueOf(ExtFunc.round(tem, 2)));
            } else {
                tvNum.setText(String.valueOf((int) tem));
            }
            rlNumDec.setVisibility(View.VISIBLE);
        } else {
            tvNum.setVisibility(View.GONE);
            tvNum.setText(String.valueOf(tem));
            rlNumDec.setVisibility(View.GONE);
        }
        // Overwrites the stored count for the ItemCode with the displayed value, unlike
        // itemNumAdd, which adds to it.
        itemNumMap.put(model.ItemCode, tem);
        return tem;
    }

    private void updateShoppingCart() {
        double num = 0;
        double totalMoney = 0;
        // The totals skip detail rows of type "2" so they are not counted twice. A parent's money
        // still includes its details' flavor and ingredient surcharges.
        for (SaleFlow saleFlow : mListSaleFlow) {
            if ("2".equals(saleFlow.packageType)) {
                continue;
            } else {
                num += saleFlow.Qty;
                totalMoney += saleFlow.Amount + saleFlow.FlavorAddAmount + saleFlow.IngredientAmount;
                if (saleFlow.PackageDetails != null) {
                    for (SaleFlow saleFlow1 : saleFlow.PackageDetails) {
                        totalMoney += saleFlow1.FlavorAddAmount + saleFlow1.IngredientAmount;
                    }
                }
            }
        }
        if (num != 0) {
            tv_bottom.setVisibility(View.VISIBLE);
            rl_account_settle.setVisibility(View.VISIBLE);
            boolean flag = false;
            for (SaleFlow saleFlow : myListSaleFlow) {
                if ("Y".equals(saleFlow.Weighted)) {
                    flag = true;
                    break;
                }
            }
            // Decimals are shown if any row in the flat list is weighted. The absolute value is
            // shown, so a return cart of -3 reads as 3.
            if (flag) {
                tv_shopping_number.setText(String.valueOf(ExtFunc.round(Math.abs(num), 2)));
            } else {
                tv_shopping_number.setText(String.valueOf(Math.abs((int) num)));
            }
            tv_money_value.setText(String.valueOf(ExtFunc.round(totalMoney, 2)));
            // The button text follows the sale mode: the refund text in return mode, the
            // place-order text otherwise.
            if (mBillInfo.SaleWay == PosEnumSellWay.RETURN) {
                tv_settle.setText("退款");
            } else {
                tv_settle.setText("去下单");
            }
        } else {
            tv_shopping_number.setText("0");
            tv_money_value.setText(String.valueOf(0.0));
            rl_account_settle.setVisibility(View.GONE);
            tv_bottom.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the shown counts from the grouped cart. Each ItemCode's count is the sum of the
     * absolute quantities of its rows, including separate even-half rows.
     */
    private void putNumMap() {
        itemNumMap.clear();
        for (SaleFlow saleFlow : mListSaleFlow) {
            if (itemNumMap.containsKey(saleFlow.ItemCode)) {
                double num = itemNumMap.get(saleFlow.ItemCode);
                itemNumMap.put(saleFlow.ItemCode, num + Math.abs(saleFlow.Qty));
            } else {
                itemNumMap.put(saleFlow.ItemCode, Math.abs(saleFlow.Qty));
            }
        }
    }

    private void getItemCategory() {
        try {
            // The list is cleared first, so a reload never duplicates categories.
            categoriesArrayList.clear();
            DbSQLite.queryTopCategories(categoriesArrayList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showItemCategories() {
        ll_category_unit.removeAllViews();
        for (Category model : categoriesArrayList) {
            View v = initCategory(model);
            // Each category view gets a minimum height of 50 dp, converted to pixels for the
            // device.
            int height = UIUtils.dipToPx(mContext, 50);
            v.setMinimumHeight(height);
            ll_category_unit.addView(v);
        }
        // The first category is selected and shown by default. If there are no categories, the
        // item list stays empty.
        if (categoriesArrayList.size() > 0) {
            showItemsByCategoryId(categoriesArrayList.get(0).Id);
        }
    }

    private View initCategory(Category category) {
        View convertView = LayoutInflater.from(this).inflate(R.layout.adapter_category_list, null);
        RelativeLayout rl_category_name = (RelativeLayout) convertView.findViewById(R.id.rl_category_name);
        TextView tv_category_name = (TextView) convertView.findViewById(R.id.tv_category_name);
        TextView tv_line = (TextView) convertView.findViewById(R.id.tv_line);

        // The category id is stored as the view tag. The click handler parses it back, and id 0 is
        // ignored.
        convertView.setTag(category.Id);
        tv_category_name.setText(category.Name);
        tv_category_name.setTag(category.Id);
        // The views are stored on the Category so showItemsByCategoryId can restyle the selected
        // and previous entries without searching the layout.
        category.rlObject = rl_category_name;
        category.tvCategoryName = tv_category_name;
        category.tvDivideLine = tv_line;
        rl_category_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    long categoryId = Long.parseLong(v.getTag().toString());
                    if (categoryId != 0) {
                        showItemsByCategoryId(categoryId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ShowAlertMessage.ShowAlertDialog(OrderDishesActivity.this, e.getMessage());
                }
            }
        });
        return convertView;
    }

    private void showItemsByCategoryId(long categoryId) {
        Log.i("OrderDishesActivity", "---showItemsByCategoryId---");
        // The previously selected entry is restored to the normal style, then the target gets the
        // highlight, the red text and a hidden divider. Only one Selected flag stays true.
        for (Category model : categoriesArrayList) {
            if (model.Selected) {
                model.rlObject.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite3));
                model.tvCategoryName.setTextColor(ContextCompat.getColor(this, R.color.colorBlackLogin));
                model.Selected = false;
                model.tvDivideLine.setVisibility(View.VISIBLE);
            }
            if (model.Id == categoryId) {
                model.rlObject.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
                model.tvCategoryName.setTextColor(ContextCompat.getColor(this, R.color.colorRed2));
                model.Selected = true;
                model.tvDivideLine.setVisibility(View.GONE);
            }
        }
        itemDisplayList.clear();
        try {
            // The item list is replaced with the chosen category's items, queried with
            // EnumSheetType.SALE, then the adapter is notified.
            DbSQLite.queryItemByCategoryId(categoryId, itemDisplayList, EnumSheetType.SALE);
            itemDetailAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rebuildCartFromSaleFlows() {
        // Each "0" row becomes one cart entry. Each "1" row becomes an entry carrying clones of
        // every "2" row with its flag. Rows of type "2" and "3" get no entry of their own.
        mListSaleFlow.clear();
        for (int i = 0; i < myListSaleFlow.size(); i++) {
            SaleFlow flow = myListSaleFlow.get(i);
            SaleFlow sale = new SaleFlow();
            if ("0".equals(flow.packageType)) {
                changeSaleFlow(sale, flow);
                mListSaleFlow.add(sale);
            } else if ("1".equals(flow.packageType)) {
                changeSaleFlow(sale, flow);
                if (sale.PackageDetails == null) {
                    sale.PackageDetails = new ArrayList<>();
                }
                for (int k = 0; k < myListSaleFlow.size(); k++) {
                    SaleFlow saleFlow = myListSaleFlow.get(k);
                    if ("2".equals(saleFlow.packageType) && saleFlow.flag == flow.flag) {
                        sale.PackageDetails.add(saleFlow.clone());
                    }
                }
                mListSaleFlow.add(sale);
            }
        }
    }

    private void doReturnQuery(boolean isGranted) {
        // Without the ReturnItem grant, a grant dialog sized 84% by 36% of the root opens. Its
        // confirmation calls this method again with true, which is the only path that switches to
        // return mode.
        if (!isGranted) {
            int width = (int) ((double) rl_order_dishes.getWidth() * 0.84);
            int height = (int) ((double) rl_order_dishes.getHeight() * 0.36);
            ExtFunc.grantOperation(mContext, mContext.getString(R.string.grant_title_007), 100,
                    PosEnumOperatorGrant.ReturnItem, new DialogPosGrantCheck.OnSureListener() {
                        @Override
                        public void onSure() {
                            doReturnQuery(true);
                        }
                    }, width, height);
        } else {
            tv_status_change.setText(mContext.getResources().getString(R.string.return_dishes_cancel));
            mBillInfo.SaleWay = PosEnumSellWay.RETURN;
        }
    }

}
