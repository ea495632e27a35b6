/*
 * Collects the merchant's remaining registration details (shop name, business format,
 * province/city/county region, address, contact and an optional invite code) and submits them with
 * the phone, code and password received in the RegisterInfo bundle. Business formats come from a
 * JSON string in that bundle and are picked from a popup list. Regions are fetched one level at a
 * time on background threads; each result comes back through myMessageHandler and opens a popup,
 * and a click in that popup starts the fetch for the next level. The click handlers, the popups
 * and that handler share the fields regionState, regionList, isSelectRetail and currentView. The
 * province fetch relies on regionState already being 1, while the handler sets 2 or 3 itself.
 * Submission runs on a thread, and mHandler receives the outcome: it opens FinishInfoActivity on
 * success or shows the server message otherwise.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.adapter.RetailAdapter;
import com.taltetro.cloud.pos.dialog.ConfirmDialog;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.RegionEntity;
import com.taltetro.cloud.pos.entity.RetailFormat;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善注册基本信息
 */

public class FinishBasicInfoActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rl_back;     // 返回键
    private RelativeLayout rl_step_next;    // 下一步
    private RelativeLayout rl_format_retail_select;     // 业态选择
    private RelativeLayout activity_improve_basic_info; // 完善信息页面
    private EditText et_input_name_account;     // 商户名称输入框
    private EditText et_input_format_retail;    // 业态输入框
    private EditText et_input_region;       // 区域输入框
    private EditText et_input_address_detail;   // 详细地址输入框
    private EditText et_input_contact;  // 联系人真实姓名
    private EditText et_input_code_invite;  // 邀请码输入框

    /**
     * Holds this activity and is used for inflating, toasts, dialogs and the registration request;
     * onCreate assigns it before any other setup.
     */
    private Context mContext;

    /**
     * Shared by the province fetch and the submission; both handlers dismiss it when any message
     * arrives.
     */
    private WaitDialog waitDialog;  // 加载等待框

    /**
     * Supplies AppName, PKV and Encrypt for the registration payload; created in onCreate before
     * any click can reach commitRegister.
     */
    private CloudUtil mUtil;

    private int REGISTER_GET_REQUEST_OK = 2000; // 请求成功
    /**
     * Message codes handed to HttpHelper.HttpGetRequest so that myMessageHandler can tell which
     * region level a reply belongs to.
     */
    private final int REGISTER_GET_PROVINCE = 2002; // 获取省份商圈
    private final int REGISTER_GET_CITY = 2003; // 获取城市商圈
    private final int REGISTER_GET_COUNTY = 2004;   // 获取区县商圈

    /**
     * Set true when the format picker opens and false when the region field is tapped; while it is
     * true, region replies are dropped so a late region list does not pop up over the format list.
     */
    private boolean isSelectRetail = false; // 是否选择业态

    /**
     * Tells the region popup's item click what the list on screen holds; it is set to 1 before a
     * province fetch and to 2 or 3 by myMessageHandler once a city or county list has been parsed.
     */
    private int regionState = 0;        // 当前选择级别：1省份、2城市、3区县

    /**
     * Becomes true only when a county is picked; the region popup's dismiss listener reads it to
     * decide whether to check the three ids.
     */
    private boolean selectRegionFinish = false; // 完成选择区域

    private String Phone;       // 手机号
    private String ValidateCode;     // 验证码
    /**
     * Never changed in the shown code, so every submission sends 0.
     */
    private int RegisterType = 0;    // 注册来源

    /**
     * Anchor view for every region popup; it is set to the region field on tap and reused for the
     * city and county popups.
     */
    private View currentView;

    private String Password;    // 密码
    /**
     * Stays 0 until a format is picked, and falls back to 0 when the picked value does not parse
     * as a number.
     */
    private long IndustryId = 0; // 行业Id
    /**
     * Filled once in initData; the format popup's adapter reads it, and clicks index into it by
     * position.
     */
    private ArrayList<RetailFormat> retailList = new ArrayList<>();     // 业态列表
    /**
     * An id of 0 means that level has not been chosen; commitRegister sends these ids and names as
     * they are.
     */
    private long ProvinceId;    // 省份Id
    private String ProvinceName;    // 省份名称
    private long CityId;    // 城市Id
    private String CityName;    // 城市名称
    private long CountyId;    // 区县Id
    private String CountyName;  // 区县名称
    /**
     * The region adapter shares this list, and every region reply clears and refills it, so a
     * popup always shows and indexes the latest level.
     */
    private ArrayList<RegionEntity> regionList = new ArrayList<>();     // 商圈列表

    /**
     * JSON text from the bundle that holds the IndustryList array; it stays empty when no bundle
     * was passed.
     */
    private String industryList = "";

    /**
     * Runs on the main thread. Codes 2002 to 2004 carry a JSON array text in obj, and codes 1001
     * and 1002 are handled as a failed region fetch with a retry prompt.
     */
    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Any message ends the wait started by getProvinceRegion, including failures and
            // dropped replies.
            if (waitDialog != null && waitDialog.isShowing()){
                waitDialog.dismiss();
            }
            JSONObject jsonObject;
            switch (msg.what){
                case REGISTER_GET_PROVINCE:
                    // The reply is ignored if the user has switched to the format picker since the
                    // fetch started.
                    if (isSelectRetail){
                        break;
                    }
                    // Each array item becomes a RegionEntity. optLong and optString give 0 or an
                    // empty string for missing keys, so an item without Id gets Id 0 and cannot be
                    // picked in the popup.
                    if(msg.obj != null){
                        String result = msg.obj.toString();
                        try{
                            JSONArray jsonArray = new JSONArray(result);
                            // 清空数据
                            regionList.clear();
                            for (int i = 0; i < jsonArray.length(); i++){
                                jsonObject = jsonArray.getJSONObject(i);
                                RegionEntity regionEntity = new RegionEntity();
                                regionEntity.Id = jsonObject.optLong("Id");
                                regionEntity.ParentId = jsonObject.optLong("ParentId");
                                regionEntity.NationId = jsonObject.optLong("NationId");
                                regionEntity.Flag = jsonObject.optLong("Flag");
                                regionEntity.Name = jsonObject.optString("Name");
                                regionEntity.RowNo = jsonObject.optInt("RowNo");
                                regionEntity.Code = jsonObject.optString("Code");
                                regionEntity.CityLevel = jsonObject.optString("CityLevel");
                                regionEntity.InitialIndex = jsonObject.optString("InitialIndex");
                                regionEntity.IsLeaf = jsonObject.optString("IsLeaf");
                                regionList.add(regionEntity);
                            }
                            // regionState is left alone here; the region-field click or the retry
                            // has already set it to 1.
                            showRegionWindow(currentView);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    break;
                // Parsed exactly like the province case; only the level set before showing
                // differs.
                case REGISTER_GET_CITY:
                    if (isSelectRetail){
                        break;
                    }
                    if(msg.obj != null){
                        String result = msg.obj.toString();
                        try{
                            JSONArray jsonArray = new JSONArray(result);
                            // 清空数据
                            regionList.clear();
                            for (int i = 0; i < jsonArray.length(); i++){
                                jsonObject = jsonArray.getJSONObject(i);
                                RegionEntity regionEntity = new RegionEntity();
                                regionEntity.Id = jsonObject.optLong("Id");
                                regionEntity.ParentId = jsonObject.optLong("ParentId");
                                regionEntity.NationId = jsonObject.optLong("NationId");
                                regionEntity.Flag = jsonObject.optLong("Flag");
                                regionEntity.Name = jsonObject.optString("Name");
                                regionEntity.RowNo = jsonObject.optInt("RowNo");
                                regionEntity.Code = jsonObject.optString("Code");
                                regionEntity.CityLevel = jsonObject.optString("CityLevel");
                                regionEntity.InitialIndex = jsonObject.optString("InitialIndex");
                                regionEntity.IsLeaf = jsonObject.optString("IsLeaf");
                                regionList.add(regionEntity);
                            }
                            // Set only once the city list is ready, so the next click in the new
                            // popup is read as a city choice.
                            regionState = 2;
                            showRegionWindow(currentView);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    break;
                // Same parsing again; this reply holds the counties of the chosen city.
                case REGISTER_GET_COUNTY:
                    if (isSelectRetail){
                        break;
                    }
                    if(msg.obj != null){
                        String result = msg.obj.toString();
                        try{
                            JSONArray jsonArray = new JSONArray(result);
                            // 清空数据
                            regionList.clear();
                            for (int i = 0; i < jsonArray.length(); i++){
                                jsonObject = jsonArray.getJSONObject(i);
                                RegionEntity regionEntity = new RegionEntity();
                                regionEntity.Id = jsonObject.optLong("Id");
                                regionEntity.ParentId = jsonObject.optLong("ParentId");
                                regionEntity.NationId = jsonObject.optLong("NationId");
                                regionEntity.Flag = jsonObject.optLong("Flag");
                                regionEntity.Name = jsonObject.optString("Name");
                                regionEntity.RowNo = jsonObject.optInt("RowNo");
                                regionEntity.Code = jsonObject.optString("Code");
                                regionEntity.CityLevel = jsonObject.optString("CityLevel");
                                regionEntity.InitialIndex = jsonObject.optString("InitialIndex");
                                regionEntity.IsLeaf = jsonObject.optString("IsLeaf");
                                regionList.add(regionEntity);
                            }
                            // Marks the next pick as the last level, which completes the
                            // selection.
                            regionState = 3;
                            showRegionWindow(currentView);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    break;
                // Both failure codes share one path: an optional toast with the server text, then
                // a confirm dialog sized from the root layout. For example, a 1080x1920 layout
                // gives a 820x537 dialog after the int casts.
                case 1001:
                case 1002:
                    int dialogWidth = (int)(activity_improve_basic_info.getWidth()*0.76);
                    int dialogHeight = (int) (activity_improve_basic_info.getHeight()*0.28);
                    if (msg.obj != null){
                        Toast.makeText(mContext,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    }
                    final ConfirmDialog confirmDialog = new ConfirmDialog(mContext, dialogWidth, dialogHeight,R.style.BottomDialog,"获取区域信息失败，是否重新获取?");
                    confirmDialog.show();
                    // Confirming restarts at the province level with regionState 1, without
                    // showing the wait dialog; the reply returns as code 2002 and reopens the
                    // province popup at currentView.
                    confirmDialog.sureListener = new ConfirmDialog.SureListener() {
                        @Override
                        public void sure() {
                            // 获取商圈
                            regionState = 1;
                            new Thread(){
                                @Override
                                public void run() {
                                    String url =  String.format("http://api.platform.example/platform/api/AdminRegion/GetListByParentId?parentId=%s","0");
                                    JSONObject jsonObject = HttpHelper.HttpGetRequest(url,myMessageHandler,REGISTER_GET_PROVINCE);
                                    if (jsonObject != null){
                                        Log.d("FinishBasicInfoActivity",jsonObject.toString());
                                    }
                                }
                            }.start();
                        }
                    };
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives the registration outcome from HttpHelper.RegisterRequest: code 1000 with a
     * JSONObject in obj on success, or code 1001 or 1002 with a message text.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (waitDialog != null && waitDialog.isShowing()){
                waitDialog.dismiss();
            }
            switch (msg.what){
                case 1000:
                    if (msg.obj != null){
                        // obj is cast directly, so a success message must carry a JSONObject
                        // rather than text.
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        String TenantCode = jsonObject.optString("TenantCode");
                        String OperatorCode = jsonObject.optString("OperatorCode");
                        Bundle bundle = new Bundle();
                        bundle.putString("TenantCode",TenantCode);
                        bundle.putString("OperatorCode",OperatorCode);
                        // The password from the incoming bundle is forwarded, together with the
                        // codes the server returned, in the UserInfo bundle; this activity is not
                        // finished and stays underneath.
                        bundle.putString("Password",Password);
                        Intent intent = new Intent(FinishBasicInfoActivity.this,FinishInfoActivity.class);
                        intent.putExtra("UserInfo",bundle);
                        startActivity(intent);
                    }else{
                        // A success code without a body is reported to the user instead of
                        // continuing.
                        showMessageDialog("请求返回参数为空");
                    }
                    break;
                // Both error codes show the server text; nothing is shown when obj is null.
                case 1001:
                    if (msg.obj != null){
                        showMessageDialog(msg.obj.toString());
                    }
                    break;
                case 1002:
                    if (msg.obj != null){
                        showMessageDialog(msg.obj.toString());
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: mContext, mUtil and waitDialog must exist before the views and listeners
        // that use them, and initView must run before listeners are attached to the found views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_basic_info);
        mContext = this;
        mUtil = new CloudUtil(mContext);
        waitDialog = new WaitDialog(mContext);
        initView();
        initData();
        touchListener();
        clickListener();
    }

    /**
     * 初始化view
     */
    private void initView(){
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        // The next-step row uses the rl_save id, which is why onClick handles it under
        // R.id.rl_save.
        rl_step_next = (RelativeLayout) findViewById(R.id.rl_save);
        rl_format_retail_select = (RelativeLayout) findViewById(R.id.rl_format_retail_select);
        activity_improve_basic_info = (RelativeLayout) findViewById(R.id.activity_improve_basic_info);
        et_input_name_account = (EditText) findViewById(R.id.et_input_name_account);
        et_input_format_retail = (EditText) findViewById(R.id.et_input_format_retail);
        et_input_region = (EditText) findViewById(R.id.et_input_region);
        et_input_address_detail = (EditText) findViewById(R.id.et_input_address_detail);
        et_input_contact = (EditText) findViewById(R.id.et_input_contact);
        et_input_code_invite = (EditText) findViewById(R.id.et_input_code_invite);

        // 初始化输入框状态
        et_input_region.setCursorVisible(false);
        // A non-focusable region field keeps the keyboard away, so a tap arrives as a click and
        // opens the region picker instead of editing text.
        et_input_region.setFocusable(false);
        et_input_region.setFocusableInTouchMode(false);

    }

    /**
     * 初始化数据
     */
    private void initData(){
        // Registers this activity with AtyContainer; the back row, onBackPressed and onDestroy
        // each remove it again.
        AtyContainer.getInstance().addActivity(this);
        // The bundle carries the phone, identify code, password and the format list text from the
        // previous step.
        Bundle bundle = getIntent().getBundleExtra("RegisterInfo");

        if(bundle != null){
            Phone = bundle.getString("PhoneNumber");
            ValidateCode = bundle.getString("IdentifyCode");
            Password = bundle.getString("Password");
            industryList = bundle.getString("REGISTER_RETURN_INFO");
        }
        // 解析获取的业态信息
        try{
            // The Text and Value of each IndustryList item become one RetailFormat. A malformed
            // string only prints the stack trace and keeps the items added before the error.
            JSONObject jsonObject = new JSONObject(industryList);
            JSONArray jsonArray = jsonObject.optJSONArray("IndustryList");
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject object = jsonArray.getJSONObject(i);
                RetailFormat retailFormat = new RetailFormat();
                retailFormat.retailName = object.optString("Text");
                retailFormat.value = object.optString("Value");
                retailList.add(retailFormat);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * 触摸监听
     */
    private void touchListener(){
        // Both rows share the application's touch listener for their pressed feedback.
        rl_back.setOnTouchListener(ApplicationExt.instance().getTouchListener());
        rl_step_next.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    /**
     * 点击监听事件
     */
    private void clickListener(){
        // The format row has its own listener, not onClick, so it can raise isSelectRetail before
        // showing the list.
        rl_format_retail_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSelectRetail = true;  // 选择业态
                showPopupWindow(view);
            }
        });

        rl_back.setOnClickListener(this);
        rl_step_next.setOnClickListener(this);
        // The region field is handled in onClick, which lowers isSelectRetail and starts at the
        // province level.
        et_input_region.setOnClickListener(this);
    }

    /**
     * 显示PopupWindow
     * @param view 触发位置
     */
    private void showPopupWindow(View view){
        //加载需要显示的布局
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.pop_window_retail_select,null);

        // The last argument makes the popup focusable, so it takes touches and key events while it
        // is shown.
        final PopupWindow popupWindow = new PopupWindow(contentView,
                WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,true);

        ListView lv_retail = (ListView) contentView.findViewById(R.id.lv_retail);
        // The same adapter serves both pickers; here it gets the format list and an empty region
        // list, with the flag true, whereas showRegionWindow passes false.
        RetailAdapter retailAdapter = new RetailAdapter(mContext,retailList,new ArrayList<RegionEntity>(),true);
        lv_retail.setAdapter(retailAdapter);
        lv_retail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                RetailFormat retailFormat = retailList.get(position);
                et_input_format_retail.setText(retailFormat.retailName);
                try{
                    // The Value is parsed as the industry id, so "12" gives 12. A non-numeric
                    // value gives 0 but still leaves the name in the field, which then passes the
                    // save check.
                    IndustryId = Long.parseLong(retailFormat.value);
                }catch (NumberFormatException nfe){
                    nfe.printStackTrace();
                    IndustryId = 0;
                }
                Log.d("FinishBasicInfoActivity","retailName:"+retailFormat.retailName+", value:"+retailFormat.value);
                popupWindow.dismiss();
            }
        });

        //解决无法点击外面取消的优化
        popupWindow.setTouchable(true);
        // The interceptor only logs and returns false, so touches go on to their normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("PopupTouch", "onTouch : ");
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(0)); // 才能响应事件

        // Dims the activity to 70% opacity while the format list is open; the dismiss listener
        // restores 1.
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 0.7f;//设置透明度
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Shown below the row that was tapped.
        popupWindow.showAsDropDown(view);

        //添加pop窗口关闭事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                layoutParams.alpha = 1f;
                getWindow().setAttributes(layoutParams);
            }
        });
    }


    /**
     * 显示区域选择框
     * @param view 触发位置
     */
    private void showRegionWindow(View view){
        // 加载布局
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.pop_window_retail_select,null);

        final PopupWindow popupWindow = new PopupWindow(contentView,
                WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,true);

        ListView lv_retail = (ListView) contentView.findViewById(R.id.lv_retail);
        // Region mode: an empty format list, the shared regionList, and the flag false.
        RetailAdapter retailAdapter = new RetailAdapter(mContext, new ArrayList<RetailFormat>(),regionList,false);
        lv_retail.setAdapter(retailAdapter);
        lv_retail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Items with Id 0 are ignored and leave the popup open.
                RegionEntity regionEntity = regionList.get(position);
                if (regionEntity.Id != 0){
                    // For example, picking a province with Id 11 stores its id and name, clears
                    // the field and fetches parentId 11; the city list then arrives as code 2003
                    // and opens a new popup at currentView.
                    if (regionState == 1){  // 选择省份
                        selectRegionFinish = false;
                        et_input_region.setText(null);
                        ProvinceId = regionEntity.Id;
                        ProvinceName = regionEntity.Name;
                        getCityRegion(regionEntity.Id);
                    }else if (regionState == 2){ // 选择城市
                        // The city is stored and its counties are fetched; the field stays empty
                        // until the last level.
                        selectRegionFinish = false;
                        CityId = regionEntity.Id;
                        CityName = regionEntity.Name;
                        getCountyRegion(regionEntity.Id);
                    }else if (regionState == 3){ // 选择区县
                        // Only this branch completes the selection and writes the text into the
                        // field. Stopping at an earlier level leaves the field empty, so the save
                        // check rejects it.
                        selectRegionFinish = true;
                        CountyId = regionEntity.Id;
                        CountyName = regionEntity.Name;
                        setRegionInfo();
                    }
                    // The popup closes right after the next fetch starts, and the next level
                    // appears later in a new popup.
                    popupWindow.dismiss();
                }
            }
        });

        //解决无法点击外面取消的优化
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("PopupTouch", "onTouch : ");
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(0)); // 才能响应事件

        // Unlike the format popup, this one does not change the window alpha; the attributes are
        // only applied again.
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        popupWindow.showAsDropDown(view);

        //添加pop窗口关闭事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                getWindow().setAttributes(layoutParams);

                // Once a county is chosen, all three ids must be non-zero. If any is 0, every id
                // and name is reset and the field is cleared, so a partial region cannot be
                // submitted.
                if (selectRegionFinish){
                    if (ProvinceId == 0
                            || CityId == 0
                            || CountyId == 0){
                        ProvinceId = 0;
                        CityId = 0;
                        CountyId = 0;
                        ProvinceName = "";
                        CityName = "";
                        CountyName = "";
                        et_input_region.setText(null);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.rl_back:  // 返回按钮
                // The click is skipped when ButtonUtil.isFastDoubleClick reports true, so a quick
                // second tap does not repeat the action.
                if (!ButtonUtil.isFastDoubleClick()){
                    AtyContainer.getInstance().removeActivity(FinishBasicInfoActivity.this);
                    finish();
                }
                break;
            case R.id.rl_save:  // 保存
                if (!ButtonUtil.isFastDoubleClick()){
                    // Required fields are checked in screen order, and the first empty one stops
                    // the save with its message; the invite code is optional.
                    if (TextUtils.isEmpty(et_input_name_account.getText().toString().trim())){
                        showMessageDialog("商户名称不能为空");
                        return;
                    }
                    if (TextUtils.isEmpty(et_input_format_retail.getText().toString().trim())){
                        showMessageDialog("请选择业态");
                        return;
                    }
                    // This text is set only by setRegionInfo after a county is picked, so the
                    // check also requires a complete region choice.
                    if (TextUtils.isEmpty(et_input_region.getText().toString().trim())){
                        showMessageDialog("请输入您的所在的区域");
                        return;
                    }
                    if (TextUtils.isEmpty(et_input_address_detail.getText().toString().trim())){
                        showMessageDialog("请填写您的详细地址");
                        return;
                    }
                    if (TextUtils.isEmpty(et_input_contact.getText().toString().trim())){
                        showMessageDialog("请填写您的真实姓名");
                        return;
                    }
                    commitRegister();
                }
                break;
            case R.id.et_input_region:  // 区域输入框
                // Lowers the format flag, resets the level to 1 and records the field as the popup
                // anchor before fetching provinces.
                isSelectRetail = false;     // 选择地区
                currentView = v;
                regionState = 1;
                getProvinceRegion();
                break;
        }
    }

    /**
     * 提交注册信息
     */
    private void commitRegister(){
        // The wait dialog stays up until mHandler gets a message.
        waitDialog.putMessage(mContext.getString(R.string.tip_wait));
        waitDialog.show();
        Thread thread = new Thread(){
            @Override
            public void run() {
                try{
                    // Phone and password go through mUtil.Encrypt; the validate code and the other
                    // values are sent as they are.
                    JSONObject param = new JSONObject();
                    param.put("AppName",mUtil.AppName());
                    param.put("PKV",mUtil.PKV());
                    param.put("RegisterType",RegisterType);
                    param.put("Phone",mUtil.Encrypt(Phone));
                    param.put("ValidateCode",ValidateCode);
                    param.put("Password", mUtil.Encrypt(Password));
                    param.put("IndustryId",IndustryId);
                    param.put("InvitCode",et_input_code_invite.getText().toString().trim());
                    param.put("UserName",et_input_contact.getText().toString().trim());
                    param.put("TenantName",et_input_name_account.getText().toString().trim());
                    param.put("ProvinceId",ProvinceId);
                    param.put("ProvinceName",ProvinceName);
                    param.put("CityId",CityId);
                    param.put("CityName",CityName);
                    param.put("CountyId",CountyId);
                    param.put("CountyName",CountyName);
                    param.put("Address",et_input_address_detail.getText().toString().trim());

                    // The outcome is delivered to mHandler; the returned object is only logged
                    // here.
                    JSONObject jsonResponse = HttpHelper.RegisterRequest(mContext, "api/ClientAccount/Register", param,mHandler);
                    if (jsonResponse == null){
                        Log.d("-----jsonResponse------","null");
                    }else {
                        Log.d("-------jsonResponse----",jsonResponse.toString());
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * 获取省份区域
     */
    private void getProvinceRegion(){
        // Only the province fetch shows the wait dialog; myMessageHandler dismisses it when the
        // reply or failure arrives.
        waitDialog.putMessage("请稍候...");
        waitDialog.show();
        Thread provinceThread = new Thread(){
            @Override
            public void run() {
                // The province list is requested with parentId 0, and the reply reaches
                // myMessageHandler as code 2002.
                String url =  String.format("http://api.platform.example/platform/api/AdminRegion/GetListByParentId?parentId=%s","0");
                JSONObject jsonObject = HttpHelper.HttpGetRequest(url,myMessageHandler,REGISTER_GET_PROVINCE);
                if (jsonObject != null){
                    Log.d("注册获取省份区域",jsonObject.toString());
                }
            }
        };
        provinceThread.start();
    }

    /**
     * 获取城市区域
     */
    private void getCityRegion(final long provinceId){
        // No wait dialog is shown here; the chosen province id is the parentId, and the reply
        // arrives as code 2003.
        Thread cityThread = new Thread(){
            @Override
            public void run() {
                String url =  String.format("http://api.platform.example/platform/api/AdminRegion/GetListByParentId?parentId=%s",String.valueOf(provinceId));
                JSONObject jsonObject = HttpHelper.HttpGetRequest(url,myMessageHandler,REGISTER_GET_CITY);
                if (jsonObject != null){
                    Log.d("注册获取城市区域",jsonObject.toString());
                }
            }
        };
        cityThread.start();
    }

    /**
     * 获取区县区域
     */
    private void getCountyRegion(final long cityId){
        // Same request with the chosen city id as parentId; the reply arrives as code 2004.
        Thread countyThread = new Thread(){
            @Override
            public void run() {
                String url =  String.format("http://api.platform.example/platform/api/AdminRegion/GetListByParentId?parentId=%s",String.valueOf(cityId));
                JSONObject jsonObject = HttpHelper.HttpGetRequest(url,myMessageHandler,REGISTER_GET_COUNTY);
                if (jsonObject != null){
                    Log.d("注册获取城市区域",jsonObject.toString());
                }
            }
        };
        countyThread.start();
    }

    /**
     * 设置区域信息
     */
    private void setRegionInfo(){
        // The names are joined without separators, so province A, city B and county C give the
        // text ABC.
        StringBuilder builder = new StringBuilder();
        builder.append(ProvinceName).append(CityName).append(CountyName);
        et_input_region.setText(builder);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Removes the activity from AtyContainer after the default back handling.
        AtyContainer.getInstance().removeActivity(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removing the activity here as well covers every way the screen can close, not only the
        // back paths.
        AtyContainer.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
