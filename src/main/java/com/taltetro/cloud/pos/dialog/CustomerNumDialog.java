/*
 * Lets the user key in a diner count of one to three digits on a keypad shown at the bottom of the
 * screen. Digit buttons feed onNumberClicked, which appends to mInputString and mirrors it into
 * tvInputView. Delete removes one digit, a long press clears everything, and confirm parses the
 * displayed text and passes it to numInputListener before dismissing. isFirstInput and
 * mInputString are the shared state: while isFirstInput is true, a leading 0 is ignored and the
 * next digit restarts the buffer. All views and handlers are built in the constructor.
 */
package com.taltetro.cloud.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltetro.cloud.rpos.mobile.R;

public class CustomerNumDialog extends Dialog {
    private Context mContext;
    private TextView tvInputView = null;

    /**
     * True until a nonzero digit starts the number, and set back whenever the buffer is emptied,
     * so a leading zero can never be typed.
     */
    private boolean isFirstInput = true; // 是否第一次输入
    private StringBuffer mInputString = new StringBuffer("");

    public CustomerNumDialog(Context context) {
        super(context, R.style.TableStateDialog);
        this.mContext = context;
        initView();
    }

    private void initView() {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(mContext).inflate(R.layout.window_customer_num, null);
        setContentView(view);
        setCanceledOnTouchOutside(true);

        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
        }
        LinearLayout ll_customer_num = (LinearLayout) findViewById(R.id.ll_customer_num);
        ViewGroup.LayoutParams linearParams = ll_customer_num.getLayoutParams();
        linearParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
        linearParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        TextView tv_close = (TextView) view.findViewById(R.id.tv_close);
        tvInputView = (TextView) view.findViewById(R.id.tv_number);

        Button btn_nine = (Button) view.findViewById(R.id.btn_nine);
        Button btn_eight = (Button) view.findViewById(R.id.btn_eight);
        Button btn_seven = (Button) view.findViewById(R.id.btn_seven);
        Button btn_six = (Button) view.findViewById(R.id.btn_six);
        Button btn_five = (Button) view.findViewById(R.id.btn_five);
        Button btn_four = (Button) view.findViewById(R.id.btn_four);
        Button btn_three = (Button) view.findViewById(R.id.btn_three);
        Button btn_two = (Button) view.findViewById(R.id.btn_two);
        Button btn_one = (Button) view.findViewById(R.id.btn_one);
        Button btn_zero = (Button) view.findViewById(R.id.btn_zero);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        RelativeLayout rl_sure = (RelativeLayout) view.findViewById(R.id.rl_sure);
        RelativeLayout rl_delete = (RelativeLayout) view.findViewById(R.id.rl_delete);

        // One handler serves all ten digit buttons and reads the digit from the button's label
        // text, so the labels in the layout must be plain digits.
        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Button btn = (Button) v;
                    String btSig = btn.getText().toString();
                    onNumberClicked(btSig);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        btn_nine.setOnClickListener(btnClickListener);
        btn_eight.setOnClickListener(btnClickListener);
        btn_seven.setOnClickListener(btnClickListener);
        btn_six.setOnClickListener(btnClickListener);
        btn_five.setOnClickListener(btnClickListener);
        btn_four.setOnClickListener(btnClickListener);
        btn_three.setOnClickListener(btnClickListener);
        btn_two.setOnClickListener(btnClickListener);
        btn_one.setOnClickListener(btnClickListener);
        btn_zero.setOnClickListener(btnClickListener);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });

        rl_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // len is read before the delete, so it holds the length the buffer had before this
                // tap.
                int len = mInputString.length();
                if (len > 0) {
                    mInputString.delete(mInputString.length() - 1, mInputString.length());
                    tvInputView.setText(mInputString.toString());
                }

                // Example: with "57", delete leaves "5" and len was 2, so isFirstInput stays
                // false. Deleting again leaves "" with len 1, so the next key is treated as the
                // first one and a 0 is ignored again.
                isFirstInput = len <= 1;
            }
        });

        rl_delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears the whole entry at once and returns true, so the long press is not also
                // handled as a click.
                isFirstInput = true;
                mInputString.delete(0, mInputString.length());
                tvInputView.setText("");
                return true;
            }
        });
        rl_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String str = tvInputView.getText().toString().trim();
                // Checks the displayed text rather than the buffer; empty text or a lone 0 shows
                // the prompt and keeps the dialog open.
                if (TextUtils.isEmpty(str) || "0".equals(str)) {
                    Toast.makeText(mContext, "请先输入用餐人数", Toast.LENGTH_SHORT).show();
                } else {
                    int num = 0;
                    try {
                        num = Integer.parseInt(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (numInputListener != null) {
                        numInputListener.numInput(num);
                    }
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }
        });
    }

    private void onNumberClicked(String numStr) {
        // On the first digit, 0 is dropped and any other digit clears the buffer and display
        // before it is appended.
        if (isFirstInput) {
            if ("0".equals(numStr)) {
                return;
            }
            isFirstInput = false;
            mInputString.delete(0, mInputString.length());
            tvInputView.setText(mInputString);
        }

        StringBuilder mainCode = new StringBuilder();
        mainCode.append(mInputString);
        // The cap is three digits: a fourth key press finds length 3 and shows the over-999
        // message without appending. Example: "1", "2", "5" build "125", and the next digit only
        // triggers the message.
        if (mainCode.length() > 2) {
            Toast.makeText(mContext, "用餐人数不能大于999", Toast.LENGTH_SHORT).show();
        } else {
            if (mInputString.length() < 3) {
                mInputString.append(numStr);
            }
            tvInputView.setText(mInputString);
            // The number is recolored on every accepted key.
            tvInputView.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlackLogin));
        }
    }

    public NumInputListener numInputListener = null;

    public interface NumInputListener {
        /**
         * 点击确定按钮
         * @param num
         */
        void numInput(int num);
    }
}
