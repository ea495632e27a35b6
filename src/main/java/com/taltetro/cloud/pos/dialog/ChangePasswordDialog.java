/*
 * A member dialog that sets a new password after both fields match and are non-empty. The check
 * runs on the click handler; a background thread then sends the encrypted passwords with the
 * tenant/session fields to the member password update endpoint. Results come back as Handler
 * messages: code 15 shows a success toast, closes the dialog and starts the member activity's
 * recharge flow, while codes 1001/1002 show the text carried in the message.
 */
package com.taltetro.cloud.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taltetro.cloud.pos.activity.MemberActivity;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.pos.util.ShowAlertMessage;
import com.taltetro.cloud.rpos.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordDialog extends Dialog {

    private Context context;
    private int width, height;
    private WaitDialog waitDialog;
    private Button buttonCancel, buttonOk;
    private EditText et_password, et_confirm;
    private CloudUtil mUtil;
    private long memberId;
    private MemberActivity memberActivity;


    /**
     * width and height are applied to the root layout in onCreate, not to the window.
     */
    public ChangePasswordDialog(MemberActivity memberActivity, Context context, int width, int height, long memberId) {
        super(context, R.style.BottomDialog);
        this.memberActivity = memberActivity;
        this.context = context;
        this.width = width;
        this.height = height;
        this.memberId = memberId;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_password);
        // Touching outside does not dismiss; only Cancel or a successful update closes it.
        setCanceledOnTouchOutside(false);
        LinearLayout layout = (LinearLayout) findViewById(R.id.dialog_change_password);
        ViewGroup.LayoutParams para = layout.getLayoutParams();
        para.width = width;
        para.height = height;
        layout.setLayoutParams(para);
        initView();
        initData();
    }


    private void initView() {
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonOk = (Button) findViewById(R.id.buttonOk);
        et_password = (EditText) findViewById(R.id.et_password);
        et_confirm = (EditText) findViewById(R.id.et_confirm);
    }

    private void initData() {
        waitDialog = new WaitDialog(context);
        mUtil = new CloudUtil(context);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPwd = "";
                String newPwd = et_password.getText().toString().trim();
                String confirmPwd = et_confirm.getText().toString().trim();
                if (TextUtils.isEmpty(newPwd)) {
                    ShowAlertMessage.showMessageDialog(context, "密码不能为空");
                } else if (TextUtils.isEmpty(confirmPwd)) {
                    ShowAlertMessage.showMessageDialog(context, "确认密码不能为空");
                } else if (!newPwd.equals(confirmPwd)) {
                    ShowAlertMessage.showMessageDialog(context, "密码和确认密码需一致");
                } else {
                    // Both fields match at this point, so sending confirmPwd is the same as
                    // sending newPwd.
                    setPassword(oldPwd, confirmPwd);
                }
            }
        });
    }



    /**
     * A local message code chosen to differ from the 1001/1002 codes that the handler also
     * processes.
     */
    private final int CHANGE_PWD_SUCCESS = 15;
    /**
     * 设置密码
     */
    private void setPassword(final String oldPwd, final String newPwd) {
        waitDialog.putMessage(context.getString(R.string.tip_wait));
        waitDialog.show();
        // The request runs off the main thread; all UI changes go back through memberQueryHandler.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject json = putProtocol();
                    // The member id is sent as a hexadecimal string, for example 255 becomes "ff".
                    json.put("HexMemberId", Long.toHexString(memberId));
                    json.put("OldPass", mUtil.UsrEncrypt(oldPwd));
                    json.put("NewPass", mUtil.UsrEncrypt(newPwd));

                    // The handler is also handed to HttpHelper, so messages other than the success
                    // one can reach it. The success message is posted only when a JSON object is
                    // returned.
                    JSONObject jsonObject = HttpHelper.RequestWithReturn(context, "api/clientmember/memberpasswordupdate", json,
                            memberQueryHandler, 1);
                    if (jsonObject != null) {

                        Message msg = memberQueryHandler.obtainMessage();
                        msg.what = CHANGE_PWD_SUCCESS;
                        memberQueryHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Builds the fields common to each request; callers add their own fields to the returned
     * object.
     */
    private JSONObject putProtocol() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("AppName", mUtil.AppName());
        json.put("PKV", mUtil.PKV());
        json.put("TenantCode", mUtil.RequestTenantCode());
        json.put("SessionKey", mUtil.RequestSessionKey());
        return json;
    }

    @SuppressLint("HandlerLeak")
    private final Handler memberQueryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();

            }
            switch (msg.what) {
                case CHANGE_PWD_SUCCESS:
                    Toast.makeText(context,"密码设置成功", Toast.LENGTH_SHORT).show();
                    dismiss();
                    // dismiss runs first, then recharge continues in the member activity.
                    memberActivity.doRecharge();
                    break;
                // The message text is read from msg.obj; a null obj raises a NullPointerException
                // that is caught and printed, so no alert appears.
                case 1001:
                case 1002:
                    try {
                        ShowAlertMessage.showMessageDialog(context, msg.obj.toString());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
