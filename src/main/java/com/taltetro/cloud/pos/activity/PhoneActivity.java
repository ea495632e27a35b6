/*
 * Shows the phone number bound to the account, read from the system parameter BindPhoneNumber and
 * masked to its first three and last four digits, with a back button and a row that opens
 * PhoneBindChangeActivity. onCreate sets the layout, then finds the views, fills the text and
 * attaches the listeners. That order matters because initData and initClick use the fields that
 * initView sets.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.rpos.mobile.R;
import com.zhy.autolayout.AutoLayoutActivity;

public class PhoneActivity extends AutoLayoutActivity{

    private RelativeLayout rl_change_bind;
    private LinearLayout ll_back;
    private TextView tv_phone_bind_present;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        initView();
        initData();
        initClick();
    }

    private void initView() {
        rl_change_bind = (RelativeLayout) findViewById(R.id.rl_change_bind);
        tv_phone_bind_present = (TextView) findViewById(R.id.tv_phone_bind_present);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
    }
    private void initData(){
        String phoneNumber = DbSQLite.GetSysParam("BindPhoneNumber","");
        // Only an 11-character value is masked. For example, "13812345678" becomes "138" + "****"
        // + "5678". An empty value, the text "null" or any other length leaves the layout's own
        // text in place.
        if(!"".equals(phoneNumber) && !"null".equals(phoneNumber) && phoneNumber.length() == 11){
            StringBuilder phone = new StringBuilder();
            String headPhone = phoneNumber.substring(0,3);
            String tailPhone = phoneNumber.substring(7,11);
            phone.append(headPhone).append("****").append(tailPhone);
            tv_phone_bind_present.setText(phone);
        }
    }

    private void initClick() {
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rl_change_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fast-double-click guard keeps a quick second tap from opening a second
                // change screen.
                if(!ButtonUtil.isFastDoubleClick()) {
                    Intent intent = new Intent(PhoneActivity.this,PhoneBindChangeActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so pressing back on the
                    // change screen does not come back to this masked number.
                    finish();
                }
            }
        });
    }
}
