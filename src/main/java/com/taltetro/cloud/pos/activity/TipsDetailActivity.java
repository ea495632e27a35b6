/*
 * Loads one feedback thread by its id on a worker thread, flattens each entry into chat rows for
 * ChatMsgViewAdapter, and lets the user post a text reply or a picked image to the same thread.
 * Each request shows a wait dialog and hands its result to myMessageHandler, which closes the
 * dialog on any message and updates the list on the main thread. After a successful post the input
 * is cleared and the thread is fetched again. initView must run before initData because it sets
 * mContext, mUtil, tipsId and the adapter that the request and the handler use.
 */
package com.taltetro.cloud.pos.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taltetro.cloud.pos.adapter.ChatMsgViewAdapter;
import com.taltetro.cloud.pos.dialog.WaitDialog;
import com.taltetro.cloud.pos.entity.TipsDetail;
import com.taltetro.cloud.pos.util.CloudUtil;
import com.taltetro.cloud.pos.util.HttpHelper;
import com.taltetro.cloud.rpos.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class TipsDetailActivity extends BaseActivity implements View.OnClickListener {

    private ListView lv;
    private Context mContext;
    /**
     * This is the single list instance the adapter is built on; it is never reassigned, only
     * cleared and refilled by the handler.
     */
    private List<TipsDetail> listTips = new ArrayList<>();
    private WaitDialog mWaitDialog = null;
    private CloudUtil mUtil;
    private String tipsId;
    private ChatMsgViewAdapter adapter;
    private ImageLoader loder;
    private String sType;
    private EditText etSend;
    /**
     * Set by onActivityResult from the picked image and read by uploadData on the worker thread
     * when type is 1.
     */
    private Bitmap bitmap;
    private final int DELELE_TIP_SUCCESS = 4598;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipsdetail);
        initView();
        initData();
    }

    /**
     * Called from onCreate, after a successful post, and when a child screen returns result code
     * 885.
     */
    private void initData() {
        showProgressBar("请稍等");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = putProtocol();
                    param.put("Id", tipsId);
                    param.put("ReturnAsResizeUrl", true);
                    JSONObject response = HttpHelper.RequestWithReturn(
                            mContext, "api/ClientSuggest/GetDetailById", param,
                            myMessageHandler, 1);
                    if (response != null) {
                        // Rows are collected here. The adapter was built on listTips, so the
                        // handler empties and refills it in place on the main thread.
                        final List<TipsDetail> rows = new ArrayList<>();
                        JSONArray array = response.getJSONArray("ObjectData");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String content = object.optString("Content");
                            String time = object.optString("OperDate");
                            // Only ContentType 2 marks the row as custom; any other value,
                            // including a missing one (optInt gives 0), leaves it false.
                            Boolean isCustom = false;
                            int type = object.optInt("ContentType");
                            if (type == 2) {
                                isCustom = true;
                            }
                            // getJSONArray throws when "Images" is absent, which ends the loop and
                            // shows the error dialog through message 1001 instead of any rows.
                            JSONArray jArray = object.getJSONArray("Images");
                            // An entry with two images and text "hi" becomes three rows: two
                            // picture rows that also carry the text, then one text row. With
                            // images and empty text only picture rows are added, and with no
                            // images one text row is added even if the text is empty.
                            if (jArray.length() != 0) {
                                for (int j = 0; j < jArray.length(); j++) {
                                    JSONObject obj = jArray.getJSONObject(j);
                                    TipsDetail detail = new TipsDetail();
                                    detail.time = time;
                                    detail.isCustom = isCustom;
                                    detail.content = content;
                                    detail.isPic = true;
                                    detail.ImgUrl = obj.optString("SourceUrl");

                                    rows.add(detail);
                                }
                                if (!content.equals("")) {
                                    TipsDetail detail = new TipsDetail();
                                    detail.time = time;
                                    detail.isCustom = isCustom;
                                    detail.content = content;
                                    detail.isPic = false;
                                    rows.add(detail);
                                }

                            } else {
                                TipsDetail detail = new TipsDetail();
                                detail.time = time;
                                detail.isCustom = isCustom;
                                detail.content = content;
                                detail.isPic = false;
                                rows.add(detail);
                            }
                        }
                        // Message 1000 carries the finished rows to the handler on the main
                        // thread.
                        myMessageHandler.sendMessage(myMessageHandler.obtainMessage(1000, rows));
                    }
                } catch (JSONException e) {
                    myMessageHandler.sendMessage(myMessageHandler.obtainMessage(1001, e.getMessage()));
                }
            }
        }).start();
    }

    private int UPLOAD_SUCCESS = 1256;

    /**
     * type 1 attaches the current bitmap as one Base64 PNG string; type 0 sends text only. The
     * same text goes into both the top-level Content and the detail object, whose ContentType is
     * always "1".
     */
    private void uploadData(final int type, final String text) {
        showProgressBar("请稍等");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = putProtocol();
                    param.put("SuggestType", sType);
                    param.put("Id", tipsId);
                    param.put("Title", "");
                    param.put("Contacts", "");
                    param.put("Phone", "");
                    param.put("Content", text);
                    param.put("IsZlibImage", false);
                    JSONObject jsonDetail = new JSONObject();
                    jsonDetail.put("Content", text);
                    jsonDetail.put("ContentType", "1");
                    param.put("detail", jsonDetail);
                    if (type == 1) {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(getimg(bitmap));
                        param.put("Base64ImageBytesArray", jsonArray);
                    }

                    JSONObject response = HttpHelper.RequestWithReturn(
                            mContext, "api/ClientSuggest/Create", param,
                            myMessageHandler, 1);
                    if (response != null) {
                        // 1256 is the value of UPLOAD_SUCCESS, which the handler matches to clear
                        // the input and reload the thread.
                        myMessageHandler.sendMessage(myMessageHandler.obtainMessage(UPLOAD_SUCCESS));
                    }
                } catch (JSONException e) {
                    myMessageHandler.sendMessage(myMessageHandler.obtainMessage(1001, e.getMessage()));
                }
            }
        }).start();
    }

    private void initView() {
        // mContext and mUtil must be set here before any request, since putProtocol and every
        // dialog use them.
        mContext = this;
        mUtil = new CloudUtil(mContext);
        lv = (ListView) findViewById(R.id.lvItem);
        adapter = new ChatMsgViewAdapter(mContext, listTips);
        lv.setAdapter(adapter);
        // Both extras come from the list screen's item click; tipsId identifies the thread in
        // every request and sType is sent back as SuggestType when posting.
        tipsId = getIntent().getStringExtra("id");
        sType = getIntent().getStringExtra("sType");
        loder = ImageLoader.getInstance();
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.rl_back).setOnClickListener(this);
        etSend = (EditText) findViewById(R.id.etSend);
        etSend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Text is posted only through the keyboard's send action; "  hi " is trimmed and
                // posted as "hi", while blank input only shows a dialog.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (v.getText().toString().trim().equals("")) {
                        showMessageDialog("不能发送空内容");
                    } else {
                        uploadData(0, v.getText().toString().trim());
                    }

                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏软键盘
        imm.hideSoftInputFromWindow(etSend.getWindowToken(), 0);
    }

    /**
     * Encodes the whole PNG in memory and returns null if an IOException is caught; with
     * Base64.DEFAULT the output contains line breaks.
     */
    public String getimg(Bitmap cameraBitmap) {
        ByteArrayOutputStream baos = null;
        String photo = null;
        try {
            // 压缩图片
            baos = new ByteArrayOutputStream();
            cameraBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // written bytes.
            baos.close();

            byte[] buffer = baos.toByteArray();
            System.out.println("图片的大小：" + buffer.length);
            photo = Base64.encodeToString(buffer, 0, buffer.length,
                    Base64.DEFAULT);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Created with the no-argument constructor during field initialisation, so it runs on the
     * activity's main thread, where list and view changes are allowed.
     */
    private Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The wait dialog is closed before any case is checked, so every message, including
            // errors, ends the spinner.
            closeProgressBar();
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                case 1002:
                    // Both codes carry a text in msg.obj and show it the same way.
                    showMessageDialog(msg.obj.toString());
                    break;
                case 1000:
                    // Clearing and refilling keeps the instance the adapter holds; assigning a new
                    // list here would leave the adapter showing the old rows.
                    listTips.clear();
                    listTips.addAll((List<TipsDetail>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 1256:
                    etSend.setText("");
                    initData();
                    break;
            }
        }
    };

    public void showMessageDialog(CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("反馈详情");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.know,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Each call creates a new dialog and overwrites the reference, so only the latest one can be
     * closed by closeProgressBar.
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

    /**
     * Common session fields that start every request body built here.
     */
    private JSONObject putProtocol() throws JSONException {
        JSONObject param = new JSONObject();
        param.put("AppName", mUtil.AppName());
        param.put("PKV", mUtil.PKV());
        param.put("TenantCode", mUtil.RequestTenantCode());
        param.put("SessionKey", mUtil.RequestSessionKey());
        return param;
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 885 triggers a reload whatever the request code.
        if (resultCode == 885) { // 刷新数据
            initData();
        } else {
            // 32 is the request code of the gallery pick started by the send button.
            if (requestCode == 32) {
                if (data != null) {
                    ContentResolver cr = getContentResolver();
                    Uri uri = data.getData();
                    InputStream in = null;
                    try {
                        in = cr.openInputStream(uri);
                        // decodeStream returns null for data it cannot decode, which skips the
                        // upload below.
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                        bitmap = null;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (bitmap != null) {
                        uploadData(1, "");
                    }
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                // The send button opens the gallery to pick an image; text is sent only through
                // the keyboard action.
                Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
                albumIntent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(albumIntent, 32);

                break;
            case R.id.rl_back:
                finish();
                break;
        }

    }

}
