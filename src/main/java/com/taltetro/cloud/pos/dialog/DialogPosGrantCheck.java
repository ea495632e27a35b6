/*
 * Asks for an operator code and password to authorize a POS operation, then checks them with the
 * server on a background thread. The grant button calls checkGrant, which shows a WaitDialog,
 * posts the credentials with mEnumGrant and mDiscountRate to the cashiergrant endpoint, and
 * reports back through myMessageHandler. Message 1000 closes the wait dialog, calls mSureListener
 * and dismisses this dialog. Messages 1001 and 1002 close the wait dialog and show the reason in
 * an alert, leaving this dialog open for another try.
 */
package com.taltetro.cloud.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltetro.cloud.pos.enumEntity.PosEnumOperatorGrant;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.rpos.mobile.R;

import org.json.JSONObject;

public class DialogPosGrantCheck extends Dialog {
    private Context mContext;
    private String mTitle = "";
    private PosEnumOperatorGrant mEnumGrant = PosEnumOperatorGrant.NONE;
    private double mDiscountRate = 0.0f;
    /**
     * Non-null while a check is running; closeProgressBar resets it to null.
     */
    private WaitDialog mWaitDialog = null;
    private EditText etOperatorCode = null;
    private EditText etOperPassword = null;
    private int height;
    private int width;

    public DialogPosGrantCheck(Context context, int theme, PosEnumOperatorGrant checkGrant, double discountRate, String dialogTitle, int width, int height) {
        super(context, theme);
        this.mContext = context;
        this.mEnumGrant = checkGrant;
        this.mDiscountRate = discountRate;
        this.mTitle = dialogTitle;
        this.height = height;
        this.width = width;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pos_checkgrant);

        // Sizes the root layout to the width and height passed to the constructor.
        LinearLayout llCheckGrant = (LinearLayout) findViewById(R.id.ll_check_grant);
        ViewGroup.LayoutParams linearParams = llCheckGrant.getLayoutParams();
        linearParams.width = width;
        linearParams.height = height;
        llCheckGrant.setLayoutParams(linearParams);

        TextView tvTitle = (TextView) findViewById(R.id.textViewTitle);
        tvTitle.setText(mTitle);
        this.etOperatorCode = (EditText) findViewById(R.id.etOperator);
        this.etOperPassword = (EditText) findViewById(R.id.etPassword);
        // Both fields start empty when the content is built.
        this.etOperatorCode.setText("");
        this.etOperPassword.setText("");

        Button buttonGrant = (Button) findViewById(R.id.buttonGrant);
        buttonGrant.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps that ButtonUtil reports as a fast double click are ignored, so one press
                // starts one check.
                if (!ButtonUtil.isFastDoubleClick()) {
                    DialogPosGrantCheck.this.checkGrant();
                }
            }
        });
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogPosGrantCheck.this.dismiss();
            }
        });
    }

    public OnSureListener mSureListener = null;

    public interface OnSureListener {
        void onSure();
    }

    /**
     * Creates a new WaitDialog on every call. Both this and closeProgressBar synchronize on this
     * dialog, so they never interleave.
     */
    private synchronized void showProgressBar(String msg) {
        mWaitDialog = new WaitDialog(mContext);
        mWaitDialog.show();
        mWaitDialog.putMessage(msg);
    }

    private synchronized void closeProgressBar() {
        // mWaitDialog is cleared only while the wait dialog is showing, and that reset is what
        // lets checkGrant run again.
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
    }

    /**
     * 运行后台线程查询操作员权限
     */
    private void checkGrant() {
        try {
            // A non-null mWaitDialog means a check is already running, so another tap starts
            // nothing.
            if (mWaitDialog == null) {
                this.showProgressBar(getContext().getString(R.string.tip_wait));

                // The field values are read here on the UI thread, before the worker starts, and
                // captured as final locals for it.
                final String operatorCode = etOperatorCode.getText().toString().trim();
                final String password = etOperPassword.getText().toString().trim();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            CloudUtil util = new CloudUtil(getContext());
                            JSONObject param = new JSONObject();
                            param.put("AppName", util.AppName());
                            param.put("PKV", util.PKV());
                            param.put("TenantCode", util.RequestTenantCode());
                            param.put("SessionKey", util.RequestSessionKey());
                            param.put("OperatorCode", operatorCode);
                            // The password is sent only in the form returned by UsrEncrypt; the
                            // operator code goes as typed, trimmed.
                            param.put("Password", util.UsrEncrypt(password));
                            param.put("PosGrant", mEnumGrant.getValue());
                            param.put("DiscountRate", mDiscountRate);
                            // The handler and 1 are also passed to the request. A non-null result
                            // counts as success, and a null result sends no message from this
                            // thread.
                            JSONObject obj = HttpHelper.RequestWithReturn(getContext(), "api/clientsystem/cashiergrant", param, myMessageHandler, 1);
                            if (obj != null) {
                                Message msg = new Message();
                                msg.what = 1000;
                                myMessageHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            // Any failure while building or sending the request becomes message
                            // 1002, carrying the exception message for the alert.
                            Message msg = new Message();
                            msg.what = 1002;
                            msg.obj = e.getMessage();
                            myMessageHandler.sendMessage(msg);
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Errors thrown before the worker starts are shown directly in an alert.
            this.showMessageDialog("验证权限", ex.toString());
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:// 验证成功
                    closeProgressBar();
                    if (mSureListener != null) {
                        mSureListener.onSure();
                    }
                    // The listener runs before dismiss, while this dialog is still showing.
                    DialogPosGrantCheck.this.dismiss();
                    break;
                // 1001 takes the same path as 1002. Its msg.obj becomes the alert text through
                // String.valueOf, so a null obj shows as "null".
                case 1001:
                case 1002:// 失败原因
                    closeProgressBar();
                    DialogPosGrantCheck.this.showMessageDialog("验证权限", String.valueOf(msg.obj));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void showMessageDialog(CharSequence title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(title);
        builder.setMessage(message);
        // The empty handler means the button only closes the alert, and the grant dialog stays
        // open for a retry.
        builder.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }
}
