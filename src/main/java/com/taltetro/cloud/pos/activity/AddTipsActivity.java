/*
 * Builds a feedback entry and sends it. onClick checks that the content is not empty and calls
 * uploadData. uploadData shows the wait dialog on the main thread, builds the JSON and posts it on
 * a worker thread, and passes the outcome back as a message. myMessageHandler closes the dialog
 * for any message it gets, then shows the error text or sets the reload result and finishes.
 */
package com.taltetro.cloud.pos.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.rpos.mobile.R;

import org.json.JSONObject;

/**
 * 新建意见反馈: the type (问题/咨询/建议/赞扬), title, text, contact and phone go to
 * api/ClientSuggest/Create; on success the screen closes with result code 885, which makes
 * TisListActivity reload its list.
 */
public class AddTipsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The activity itself; it is handed to WaitDialog and HttpHelper.
     */
    private Context mContext;
    /**
     * Non-null only while a dialog is up. showProgressBar replaces it and closeProgressBar clears
     * it.
     */
    private WaitDialog mWaitDialog = null;
    private RadioGroup rg_tips_type;
    private EditText et_tips_title, et_tips_content, et_tips_contacts, et_tips_phone;

    /**
     * The result code TisListActivity reloads on.
     */
    private final int RESULT_RELOAD = 885;
    /**
     * The what of the message sent for a non-null response. It differs from the error whats 1001
     * and 1002, so the switch can tell them apart.
     */
    private final int UPLOAD_SUCCESS = 1256;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tips);
        mContext = this;
        initView();
    }

    private void initView() {
        rg_tips_type = (RadioGroup) findViewById(R.id.rg_tips_type);
        et_tips_title = (EditText) findViewById(R.id.et_tips_title);
        et_tips_content = (EditText) findViewById(R.id.et_tips_content);
        et_tips_contacts = (EditText) findViewById(R.id.et_tips_contacts);
        et_tips_phone = (EditText) findViewById(R.id.et_tips_phone);
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.btn_tips_submit).setOnClickListener(this);
    }

    /**
     * SuggestType as TisListActivity labels it: "0" 问题, "1" 咨询, "2" 建议, "3" 赞扬.
     */
    private String getSuggestType() {
        // Any other checked id, including -1 when no button is checked, falls to "0".
        switch (rg_tips_type.getCheckedRadioButtonId()) {
            case R.id.rb_type_consult:
                return "1";
            case R.id.rb_type_suggest:
                return "2";
            case R.id.rb_type_praise:
                return "3";
            default:
                return "0";
        }
    }

    /**
     * Sends the new suggestion on a worker thread, the same fields TipsDetailActivity sends for a
     * reply, without an Id.
     */
    private void uploadData(final String suggestType, final String title, final String text,
                            final String contacts, final String phone) {
        showProgressBar("请稍等");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fields below are added to the base object that HttpHelper returns.
                    JSONObject param = HttpHelper.getPostJson();
                    param.put("SuggestType", suggestType);
                    param.put("Title", title);
                    param.put("Contacts", contacts);
                    param.put("Phone", phone);
                    param.put("Content", text);
                    // The text goes twice: at the top level and inside "detail" with ContentType
                    // "1".
                    param.put("IsZlibImage", false);
                    JSONObject jsonDetail = new JSONObject();
                    jsonDetail.put("Content", text);
                    jsonDetail.put("ContentType", "1");
                    param.put("detail", jsonDetail);

                    // myMessageHandler is also passed in here. closeProgressBar runs only from
                    // handleMessage, so on a null response the wait dialog stays up until some
                    // message reaches the handler.
                    JSONObject response = HttpHelper.RequestWithReturn(
                            mContext, "api/ClientSuggest/Create", param,
                            myMessageHandler, 1);
                    if (response != null) {
                        myMessageHandler.sendMessage(myMessageHandler.obtainMessage(UPLOAD_SUCCESS));
                    }
                } catch (Exception e) {
                    // A JSON or network exception becomes what 1001, with the exception's message
                    // as obj for the dialog.
                    myMessageHandler.sendMessage(myMessageHandler.obtainMessage(1001, e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * Built without a Looper, so it is bound to the thread that constructs the activity, the main
     * thread. UI calls made from the worker's messages are therefore safe.
     */
    private Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs first for every message, including whats the switch ignores.
            closeProgressBar();
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                case 1002:
                    showMessageDialog("意见反馈", msg.obj.toString());
                    break;
                case UPLOAD_SUCCESS:
                    setResult(RESULT_RELOAD);
                    finish();
                    break;
            }
        }
    };

    /**
     * Always called from onClick on the main thread. The lock orders it with closeProgressBar.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tips_submit:
                // Only the content is required. Title, contact and phone may be empty strings.
                String text = et_tips_content.getText().toString().trim();
                // The text is trimmed first, so content made only of whitespace is rejected too.
                if (text.equals("")) {
                    showMessageDialog("意见反馈", "不能发送空内容");
                } else {
                    uploadData(getSuggestType(), et_tips_title.getText().toString().trim(), text,
                            et_tips_contacts.getText().toString().trim(),
                            et_tips_phone.getText().toString().trim());
                }
                break;
            case R.id.rl_back:
                finish();
                break;
        }
    }
}
