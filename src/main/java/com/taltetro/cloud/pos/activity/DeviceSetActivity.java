/*
 * Setup screen that offers three ways to continue: manual printer setup, skipping to the main POS
 * screen, or printer setup based on detecting a known all-in-one device. Manual setup and
 * detection both open BillSettingActivity with an int "deviceType" extra: 0 manual, 1 SUNMI V1, 2
 * N900, 3 SUNMI P1N. The activity adds itself to AtyContainer on create and removes itself on back
 * press or destroy.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.rpos.mobile.R;
import com.zhy.autolayout.AutoLayoutActivity;

public class DeviceSetActivity extends AutoLayoutActivity implements View.OnClickListener {
    private RelativeLayout rl_check_auto, rl_set_manual;
    private TextView tv_device_pass, tv_device_set_search;
    private String deviceBrand = "", deviceModel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set);
        findViews();
        initData();
        clickListener();
        touchListener();
    }

    private void findViews() {
        rl_check_auto = findViewById(R.id.rl_check_auto);
        rl_set_manual = findViewById(R.id.rl_set_manual);
        tv_device_pass = findViewById(R.id.tv_device_pass);
        tv_device_set_search = findViewById(R.id.tv_device_set_search);
    }

    private void initData() {
        // Registered in the shared container and removed again in onBackPressed or onDestroy.
        AtyContainer.getInstance().addActivity(this);
        // Read once on create; the later checks compare them with case-sensitive equals, so a
        // brand reported in another case is not matched.
        deviceBrand = Build.BRAND;
        deviceModel = Build.MODEL;
        Log.d("MainActivity", "BRAND = " + deviceBrand + ",MODEL = " + deviceModel);
    }

    private void clickListener() {
        rl_check_auto.setOnClickListener(this);
        rl_set_manual.setOnClickListener(this);
        tv_device_pass.setOnClickListener(this);
        tv_device_set_search.setOnClickListener(this);
    }

    private void touchListener() {
        rl_set_manual.setOnTouchListener(ApplicationExt.instance().getTouchListener());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rl_set_manual:  //手动设置
                if (!ButtonUtil.isFastDoubleClick()) {
                    Intent intent = new Intent(DeviceSetActivity.this, BillSettingActivity.class);
                    // 0 is also the value that detection falls back to for devices it does not
                    // recognise.
                    intent.putExtra("deviceType", 0);
                    startActivity(intent);
                }
                break;
            case R.id.tv_device_pass:   //跳过
                if (!ButtonUtil.isFastDoubleClick()) {
                    Intent intent = new Intent(DeviceSetActivity.this, PosMainActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_device_set_search:  //连接打印机
                //判断是否支持一体机
                Intent intent = new Intent(DeviceSetActivity.this, BillSettingActivity.class);
                // SUNMI devices need both brand and model to match.
                if ("SUNMI".equals(deviceBrand) && "V1".equals(deviceModel)) {  //连接打印机  SUNMI V1
                    intent.putExtra("deviceType", 1);
                } else if ("N900".equals(deviceModel)) {  //N900型号
                    intent.putExtra("deviceType", 2);
                } else if ("SUNMI".equals(deviceBrand) && "P1N".equals(deviceModel)) {   //SUNMI P1N
                    intent.putExtra("deviceType", 3);
                } else {
                    // Unrecognised devices get a notice and continue as manual setup, so
                    // BillSettingActivity is opened on every path of this case.
                    Toast.makeText(DeviceSetActivity.this, "当前设备非已适配的一体机，请手动设置", Toast.LENGTH_LONG).show();
                    intent.putExtra("deviceType", 0);
                }
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AtyContainer.getInstance().removeActivity(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        AtyContainer.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
