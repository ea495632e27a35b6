/*
 * Drives the first step of the purchase/renewal screen. On create, a background thread posts app
 * and session fields to "api/clientcloudservice/purchase", parses branches and red envelopes, and
 * passes the branches to the UI handler as message 1000 (exceptions go as 1002). Tapping the
 * red-envelope row opens RedBagActivity with request 25, and a result code of 25 brings back the
 * chosen envelopes and their sum, which are shown in tvRed. Confirming adds up the years set on
 * each branch and opens BuySecondActivity with request 26. Any return from that request clears the
 * home activities and restarts PosMainActivity with IsBuy set.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.adapter.BranchAdapter;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.Branch;
import com.taltetro.cloud.pos.entity.RedBag;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.pos.util.AtyContainer;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.view.MyListView;
import com.taltetro.cloud.rpos.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyFirstActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Backs the adapter. It is only changed on the UI thread, inside the 1000 handler case.
     */
    private List<Branch> listBranch = new ArrayList<Branch>();
    /**
     * Filled directly by the loader thread before message 1000 is sent, so the 1000 case sees the
     * full list.
     */
    private List<RedBag> listRedbag = new ArrayList<RedBag>();
    /**
     * Holds the envelopes returned by RedBagActivity. It is cleared before each refill, so results
     * never pile up.
     */
    private List<RedBag> listChooseRedbag = new ArrayList<RedBag>();
    private Context mContext;
    private String redEnvelopeJson;
    private MyListView lvBranch;
    private BranchAdapter adapter;
    private RelativeLayout rlRedBag;
    private TextView tvRed;
    private StringBuffer buff;
    private CloudUtil mUtil;
    private WaitDialog mWaitDialog = null;
    Intent intent;
    Bundle b;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyfist);
        initView();
        getData();
    }

    private void initView() {
        mContext = this;
        mUtil = new CloudUtil();
        adapter = new BranchAdapter(listBranch, mContext);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.rlSure).setOnClickListener(this);
        lvBranch = (MyListView) findViewById(R.id.lvBranch);
        rlRedBag = (RelativeLayout) findViewById(R.id.rlRedBag);
        tvRed = (TextView) findViewById(R.id.tvRed);
        rlRedBag.setOnClickListener(BuyFirstActivity.this);
        lvBranch.setAdapter(adapter);
    }

    private void getData() {
        showProgressBar("请稍等");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject paramObj = putProtocol();
                    // A null result sends no message from this thread.
                    JSONObject Json = HttpHelper.RequestWithReturn(mContext, "api/clientcloudservice/purchase", paramObj,
                            myMessageHandler, 1);
                    if (Json != null) {
                        JSONArray array = Json.getJSONArray("Branchs");
                        // Branches are built in a local list and handed over through the message,
                        // so listBranch is never touched off the UI thread.
                        List<Branch> loaded = new ArrayList<Branch>();
                        for (int i = 0; i < array.length(); i++) {
                            Branch b = new Branch();
                            JSONObject object = array.getJSONObject(i);
                            b.Id = object.optString("BranchId");
                            b.name = object.optString("BranchName");
                            // The server's Status value is stored in the time field.
                            b.time = object.optString("Status");
                            loaded.add(b);
                        }

                        // 用户所有可用红包列表
                        redEnvelopeJson = Json.optString("RedEnvelopeList");
                        // org.json's optString gives "" for a missing key and "null" for a JSON
                        // null, so both cases skip parsing.
                        if (redEnvelopeJson == null || redEnvelopeJson.equals("") || redEnvelopeJson.equals("null")) {
                        } else {
                            JSONArray Redarray = new JSONArray(redEnvelopeJson);
                            for (int i = 0; i < Redarray.length(); i++) {
                                RedBag r = new RedBag();
                                JSONObject object = Redarray.getJSONObject(i);
                                r.id = object.optString("Id");
                                r.amount = object.optInt("Amount");
                                String type = object.optString("Type");
                                // A type other than "0", "1" or "2" leaves name unset.
                                if (type.equals("0")) {
                                    r.name = "新用户红包";
                                } else if (type.equals("1")) {
                                    r.name = "推荐新用户红包";
                                } else if (type.equals("2")) {
                                    r.name = "普通红包";
                                }
                                r.date = object.optString("ValidDate");
                                listRedbag.add(r);
                            }
                        }
                        myMessageHandler.sendMessage(myMessageHandler.obtainMessage(1000, loaded));
                    }
                } catch (Exception ex) {
                    // ex.getMessage() may be null, and String.valueOf in the handler then shows
                    // the text "null".
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = ex.getMessage();
                    myMessageHandler.sendMessage(msg);
                }

            }
        }).start();
    }

    private JSONObject putProtocol() throws JSONException {
        JSONObject _paramObj = new JSONObject();
        _paramObj.put("AppName", mUtil.AppName());
        _paramObj.put("PKV", mUtil.PKV());
        _paramObj.put("TenantCode", mUtil.RequestTenantCode());
        _paramObj.put("SessionKey", mUtil.RequestSessionKey());
        return _paramObj;
    }

    private Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, so the wait dialog closes on success and on error alike.
            closeProgressBar();
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    // The red-envelope row is only made visible when at least one envelope was
                    // parsed.
                    if (listRedbag.size() > 0) {
                        rlRedBag.setVisibility(View.VISIBLE);
                    }
                    listBranch.addAll((List<Branch>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 1001:
                    showMessageDialog(String.valueOf(msg.obj));
                    break;
                case 1002:
                    showMessageDialog(String.valueOf(msg.obj));
                    break;
            }

        }
    };

    /**
     * Each call creates a new dialog and overwrites the previous reference.
     */
    private synchronized void showProgressBar(String message) {
        mWaitDialog = new WaitDialog(mContext);
        mWaitDialog.show();
        mWaitDialog.putMessage(message);
    }

    private synchronized void closeProgressBar() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
    }


    @Override
    public void showMessageDialog(CharSequence Message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setTitle("购买续费");
        ad.setMessage(Message);
        ad.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int arg1) {
            }
        });
        ad.show();
    }

    /**
     * Sum returned by RedBagActivity. It stays 0 until envelopes are chosen and is passed on as
     * the string extra "amout".
     */
    private int redbagAmount = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 25 is checked here, while the next branch tests the request code 26, so
        // any result from BuySecondActivity takes that path.
        if (resultCode == 25) {//红包返回回来
            listChooseRedbag.clear();
            Bundle bundle = data.getExtras();
            // Unchecked cast. It relies on RedBagActivity putting a List of RedBag under "list".
            listChooseRedbag.addAll((List<RedBag>) bundle.get("list"));
            redbagAmount = bundle.getInt("sum");
            showMsg();
        } else if (requestCode == 26) {//结算下单
            AtyContainer.getInstance().finishAllHomeActivity();
            Intent intent = new Intent(mContext, PosMainActivity.class);
            intent.putExtra("IsBuy", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only entries with isChoose set are listed. For example, chosen envelopes of 5 and 10 give
     * "5元name  10元name  ".
     */
    private void showMsg() {
        buff = new StringBuffer();
        for (RedBag b : listChooseRedbag) {
            if (b.isChoose) {
                buff.append(b.amount + "元" + b.name + "  ");
            }
        }
        tvRed.setText(buff.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.rlRedBag:
                intent = new Intent(mContext, RedBagActivity.class);
                b = new Bundle();
                // The cast works because listRedbag is an ArrayList, which is Serializable.
                b.putSerializable("list", (Serializable) listRedbag);
                intent.putExtras(b);
                startActivityForResult(intent, 25);
                break;
            case R.id.rlSure:
                // A total of 0 means no branch has a year count, so the user is asked to pick one
                // first.
                int year = getYears();
                if (year == 0) {
                    showMessageDialog("请先选择购买年限");
                    return;
                }
                intent = new Intent(mContext, BuySecondActivity.class);
                b = new Bundle();
                b.putSerializable("list", (Serializable) listBranch);
                b.putSerializable("red", (Serializable) listRedbag);
                b.putInt("year", year);
                b.putString("amout", redbagAmount + "");
                intent.putExtras(b);
                startActivityForResult(intent, 26);
                break;
        }
    }

    /**
     * Sums years over all branches. For example, branches with 1, 0 and 2 years give 3.
     */
    public int getYears() {
        int year = 0;
        for (Branch b : listBranch) {
            if (b.years != 0) {
                year = year + b.years;
            }
        }
        return year;
    }
}
