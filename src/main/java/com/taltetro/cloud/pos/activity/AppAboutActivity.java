/*
 * Fills the two text views once in onCreate: the manifest label and "版本号：" followed by versionName
 * from the PackageManager. Back closes the screen.
 */
package com.taltetro.cloud.pos.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltetro.cloud.rpos.mobile.R;

/**
 * 关于：shows the app's name and version.
 */
public class AppAboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_app_name, tv_app_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_about);
        initView();
        initData();
    }

    private void initView() {
        tv_app_name = (TextView) findViewById(R.id.tv_app_name);
        tv_app_version = (TextView) findViewById(R.id.tv_app_version);
        findViewById(R.id.rl_back).setOnClickListener(this);
    }

    /**
     * The name is the application's label in the manifest, the version its versionName.
     */
    private void initData() {
        tv_app_name.setText(getApplicationInfo().loadLabel(getPackageManager()));
        try {
            // Looks up this running app's own package. If it throws anyway, the trace is printed
            // and the version view keeps the layout's text.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            tv_app_version.setText("版本号：" + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // rl_back is the only view given this listener.
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
        }
    }
}
