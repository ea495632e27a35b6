/*
 * Collects a diner count of up to three digits from an on-screen keypad and passes it to the
 * caller to open a table, either with or without ordering dishes. The digits are kept in
 * mInputString and copied into tvInputView. The isFirstInput flag marks when the next digit should
 * start a fresh entry, and it blocks a leading zero. The two open buttons parse the displayed
 * text, reject empty input, zero and counts above 999 with a toast, and hand the number to the
 * public listener. The context must be a TableActivity, because the close button resets that
 * activity's status.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.pos.activity.TableActivity;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class TableNumInputDialog extends Dialog {

    private Context mContext = null;

    // 这里是显示输入内容的TextView
    private TextView tvInputView = null;

    // 标识是否需要清空内容（连续用餐人数下,需要清空content）
    private boolean isFirstInput = true;

    /**
     * Holds the typed digits; onNumberClicked caps it at three characters, the delete handlers
     * trim it, and tvInputView is updated after each change.
     */
    private StringBuffer mInputString = new StringBuffer("");
    public TableNumListener tableNumListener = null;
    /**
     * The caller's list; the close button empties this same list in place.
     */
    private ArrayList<TablesInfo> tablesList;

    private TableActivity tableActivity;

    public TableNumInputDialog(Context context, ArrayList<TablesInfo> tablesInfo) {
        super(context, R.style.TableStateDialog);
        mContext = context;
        this.tablesList = tablesInfo;
        // The constructor casts the context here, so constructing the dialog with any other kind
        // of Context throws ClassCastException.
        tableActivity  = (TableActivity) context;
        initView();
    }


    private void initView()
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_num_input, null);
        setContentView(view);
        setCanceledOnTouchOutside(true);
        if (getWindow()!=null)
            getWindow().setGravity(Gravity.BOTTOM);

        LinearLayout ll_num_input = (LinearLayout) findViewById(R.id.ll_num_input);
        ViewGroup.LayoutParams layoutParams = ll_num_input.getLayoutParams();
        // Full display width, with the height wrapping the keypad; the window gravity above pins
        // it to the bottom.
        layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        this.tvInputView = (TextView) view.findViewById(R.id.tv_number);
        TextView tv_close = (TextView) view.findViewById(R.id.tv_close);
        ImageView iv_delete = (ImageView) view.findViewById(R.id.iv_delete);
        Button btn1 = (Button) view.findViewById(R.id.btn_one);
        Button btn2 = (Button) view.findViewById(R.id.btn_two);
        Button btn3 = (Button) view.findViewById(R.id.btn_three);
        Button btn4 = (Button) view.findViewById(R.id.btn_four);
        Button btn5 = (Button) view.findViewById(R.id.btn_five);
        Button btn6 = (Button) view.findViewById(R.id.btn_six);
        Button btn7 = (Button) view.findViewById(R.id.btn_seven);
        Button btn8 = (Button) view.findViewById(R.id.btn_eight);
        Button btn9 = (Button) view.findViewById(R.id.btn_nine);
        Button btn0 = (Button) view.findViewById(R.id.btn_zero);
        Button btnOpen = (Button) view.findViewById(R.id.btn_open);               // 开台
        Button btnOpenAndDish = (Button) view.findViewById(R.id.btn_open_and_dish); // 开台并点菜

        // One handler serves all ten digit buttons: each button's label is the digit passed to
        // onNumberClicked, so the labels must be the plain digits 0 to 9.
        View.OnClickListener btnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                try
                {
                    Button btn = (Button) view;
                    onNumberClicked(btn.getText().toString());
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        };

        btn1.setOnClickListener(btnClickListener);
        btn2.setOnClickListener(btnClickListener);
        btn3.setOnClickListener(btnClickListener);
        btn4.setOnClickListener(btnClickListener);
        btn5.setOnClickListener(btnClickListener);
        btn6.setOnClickListener(btnClickListener);
        btn7.setOnClickListener(btnClickListener);
        btn8.setOnClickListener(btnClickListener);
        btn9.setOnClickListener(btnClickListener);
        btn0.setOnClickListener(btnClickListener);

        // 删除按钮
        iv_delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // len is read before deleting, so len <= 1 means the buffer is now empty and the
                // next digit starts a fresh entry; deleting from "12" leaves "1" with isFirstInput
                // false.
                int len = mInputString.length();
                if (len > 0) {
                    mInputString.delete(mInputString.length() - 1,
                            mInputString.length());
                    tvInputView.setText(mInputString.toString());
                }

                if (len <= 1) {
                    isFirstInput = true;
                } else {
                    isFirstInput = false;
                }
            }
        });
        // 删除全部
        iv_delete.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View view)
            {
                // A long press clears the whole entry and returns true, which consumes the event
                // so the normal click does not also fire.
                isFirstInput = true;
                mInputString.delete(0, mInputString.length());
                tvInputView.setText("");
                return true;
            }
        });
        // 开台
        btnOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Parsing comes before the checks; for empty or non-numeric text num stays 0,
                // which the later num > 0 test also stops.
                String str = tvInputView.getText().toString().trim();
                int  num= 0;
                try{
                   num = Integer.parseInt(str);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Empty text or "0" gets a prompt; the three-digit cap already keeps keypad input
                // at or below 999.
                if (TextUtils.isEmpty(str) || "0".equals(str)){
                    Toast.makeText(mContext,"请先输入用餐人数",Toast.LENGTH_SHORT).show();
                }else if (num > 999){
                    Toast.makeText(mContext,"用餐人数不能超过999",Toast.LENGTH_SHORT).show();
                }else{
                    // The dialog stays open after open(num) is called; closing it is left to the
                    // listener.
                    if (tableNumListener!= null && num >0)
                    tableNumListener.open(num);
                }

            }
        });
        // 开台并点菜
        btnOpenAndDish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = tvInputView.getText().toString().trim();
                int  num= 0;
                try{
                    num = Integer.parseInt(str);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // For empty text or "0", num is 0, so after the prompt the else branch below
                // reaches the listener check and num > 0 stops the call.
                if (TextUtils.isEmpty(str) || "0".equals(str)){
                    Toast.makeText(mContext,"请先输入用餐人数",Toast.LENGTH_SHORT).show();
                }
                if (num > 999){
                    Toast.makeText(mContext,"用餐人数不能超过999",Toast.LENGTH_SHORT).show();
                }else{
                    if (tableNumListener != null && num >0)
                    tableNumListener.openAndDish(num);
                }
            }
        });

        // 关闭dialog
        tv_close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clears the caller's table list and resets the activity's status to 0 before
                // closing, so both are reset when the dialog goes away through this button.
                if (tablesList!= null){
                    tablesList.clear();
                }
                tableActivity.status = 0;

                if (isShowing())
                    dismiss();
            }
        });

    }

    // 输入数字的监听
    private void onNumberClicked(String number) {

        // On the first digit of a new entry, a 0 is dropped so the count cannot start with zero,
        // and any other digit wipes the old buffer before it is added.
        if (isFirstInput == true) {
            // 开台输入人数大于0
            if ("0".equals(number)) {
                return;
            }
            isFirstInput = false;
            mInputString.delete(0, mInputString.length());
            tvInputView.setText(mInputString);
        }
        StringBuilder numStr = new StringBuilder();
        numStr.append(mInputString);
        // Once three digits are held, another key only shows the over-999 toast; for example "12"
        // plus "5" gives "125", but "125" plus "3" is refused.
        if(numStr.length() > 2) {
            Toast.makeText(mContext, "用餐人数不能大于999", Toast.LENGTH_SHORT).show();
        }else {
            if (mInputString.length() < 3){

                mInputString.append(number);
            }
            tvInputView.setText(mInputString);
            tvInputView.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        }
    }

    /**
     * Both methods receive a count between 1 and 999.
     */
    public interface TableNumListener {
        void open(int num);
        void openAndDish(int num);
    }
}
