/*
 * Combines four EditTexts from the my_ip_edittext layout into one IPv4 address entry. Each field
 * has its own TextWatcher that rejects a lone dot, strips a typed dot, rejects values over 255
 * with a toast and, once a part is finished, moves focus to the next field. Fields two to four
 * also send focus back to the previous field when emptied. getText and isEmpty read all four
 * fields at call time, and setText splits an address and writes each part through the same
 * watchers. In edit mode nothing is inflated, so the fields stay null.
 */
package com.taltetro.cloud.pos.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taltetro.cloud.rpos.mobile.R;

public class IPEditText extends LinearLayout {

    private EditText mFirstIP;
    private EditText mSecondIP;
    private EditText mThirdIP;
    private EditText mFourthIP;
    /**
     * Per-field scratch text, written and read only inside that field's own watcher.
     */
    private String mText1, mText2, mText3, mText4;
    private String mText;

    public IPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            LayoutInflater.from(context).inflate(R.layout.my_ip_edittext, this);

            mFirstIP = (EditText) findViewById(R.id.ip_first);
            mSecondIP = (EditText) findViewById(R.id.ip_second);
            mThirdIP = (EditText) findViewById(R.id.ip_third);
            mFourthIP = (EditText) findViewById(R.id.ip_fourth);
            OperatingEditText(context);
        }
    }

    /**
     * All logic sits in onTextChanged, which sees the whole new text s and the change position
     * start; a setText call made inside it re-enters the same watcher at once, before the outer
     * call continues.
     */
    private void OperatingEditText(final Context context) {
        mFirstIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first field has no previous field to step back to, so an empty first field
                // needs no further handling.
                if (s == null || s.length() <= 0) {
                    return;
                }

                // A dot typed into an empty field is selected so the next keystroke replaces it
                // instead of starting the part with a dot.
                if (s.length() == 1 && s.toString().equals(".")) {
                    Toast.makeText(context, "请输入合法的ip地址", Toast.LENGTH_LONG).show();
                    mFirstIP.selectAll();
                    return;
                }

                // A part counts as finished at three characters or when a dot is typed, e.g. "192"
                // and "19." both reach the range check and the focus move.
                if (s.length() > 2 || s.toString().trim().contains(".")) {
                    if (s.toString().trim().contains(".")) {
                        // Drops the last character, which is the dot when it was typed at the end;
                        // setText then re-enters this watcher with "19" (two characters, no dot),
                        // which does nothing, before this call goes on.
                        mText1 = s.toString().substring(0, s.length() - 1);
                        mFirstIP.setText(mText1);
                    } else {
                        mText1 = s.toString().trim();
                    }

                    // isDigitsOnly guards parseInt, so text with other characters skips the range
                    // check; "256" shows the toast and clears the field, and the cleared text
                    // re-enters this watcher as empty and returns.
                    if (TextUtils.isDigitsOnly(mText1) && Integer.parseInt(mText1) > 255) {
                        Toast.makeText(context, "请输入合法的ip地址", Toast.LENGTH_LONG).show();
                        mFirstIP.setText("");
                        return;
                    }

                    // setFocusable(true) comes first because requestFocus only succeeds on a
                    // focusable view.
                    mSecondIP.setFocusable(true);
                    mSecondIP.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSecondIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the first field, an empty text falls through to the step-back check at
                // the end of this method.
                if (s == null || s.length() <= 0) {
                } else {

                    if (s.length() == 1 && s.toString().equals(".")) {
                        Toast.makeText(context, "请输入合法的ip地址", Toast.LENGTH_LONG).show();
                        mSecondIP.selectAll();
                        return;
                    }

                    if (s.length() > 2 || s.toString().trim().contains(".")) {
                        if (s.toString().trim().contains(".")) {
                            mText2 = s.toString().substring(0, s.length() - 1);
                            mSecondIP.setText(mText2);
                        } else {
                            mText2 = s.toString().trim();
                        }

                        if (TextUtils.isDigitsOnly(mText2) && Integer.parseInt(mText2) > 255) {
                            Toast.makeText(context, "请输入合法的ip地址", Toast.LENGTH_LONG).show();
                            // Here an over-range part is selected rather than cleared, so the next
                            // keystroke replaces it; fields three and four do the same.
                            mSecondIP.selectAll();
                            return;
                        }

                        mThirdIP.setFocusable(true);
                        mThirdIP.requestFocus();
                    }
                }

                // field cleared: move focus back to the previous field
                if (start == 0 && s.length() == 0) {
                    mFirstIP.setFocusable(true);
                    mFirstIP.requestFocus();
                    mFirstIP.setSelection(mFirstIP.getText().toString().length());

                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mThirdIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() <= 0) {
                } else {

                    if (s.length() == 1 && s.toString().equals(".")) {
                        Toast.makeText(context, "请输入合法的ip地址", Toast.LENGTH_LONG).show();
                        mThirdIP.selectAll();
                        return;
                    }

                    if (s.length() > 2 || s.toString().trim().contains(".")) {
                        if (s.toString().trim().contains(".")) {
                            mText3 = s.toString().substring(0, s.length() - 1);
                            mThirdIP.setText(mText3);
                        } else {
                            mText3 = s.toString().trim();
                        }

                        if (TextUtils.isDigitsOnly(mText3) && Integer.parseInt(mText3) > 255) {
                            Toast.makeText(context, "请输入合法的ip地址", Toast.LENGTH_LONG).show();
                            mThirdIP.selectAll();
                            return;
                        }

                        mFourthIP.setFocusable(true);
                        mFourthIP.requestFocus();
                    }
                }

                if (start == 0 && s.length() == 0) {
                    mSecondIP.setFocusable(true);
                    mSecondIP.requestFocus();
                    mSecondIP.setSelection(mSecondIP.getText().toString().length());

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mFourthIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() <= 0) {
                } else {

                    if (s.length() == 1 && s.toString().equals(".")) {
                        Toast.makeText(context, "请输入合法的ip地址", Toast.LENGTH_LONG).show();
                        mFourthIP.selectAll();
                        return;
                    }

                    // The last field drops a typed dot like the others but has no auto-advance.
                    if (s.toString().trim().contains(".")) {
                        mText4 = s.toString().substring(0, s.length() - 1);
                        mFourthIP.setText(mText4);
                        // setText moves the cursor to the start, so it is put back after the
                        // remaining digits.
                        mFourthIP.setSelection(mText4.length());
                    } else {
                        mText4 = s.toString().trim();
                    }
                    if (TextUtils.isDigitsOnly(mText4) && Integer.parseInt(mText4) > 255) {
                        Toast.makeText(context, "请输入合法的ip地址", Toast.LENGTH_LONG).show();
                        mFourthIP.selectAll();
                        return;
                    }

                }

                if (start == 0 && s.length() == 0) {
                    mThirdIP.setFocusable(true);
                    mThirdIP.requestFocus();
                    mThirdIP.setSelection(mThirdIP.getText().toString().length());

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public String getText() {
        if(isEmpty()){
            return "";
        }
        else{
          return mFirstIP.getText().toString().trim() + "." + mSecondIP.getText().toString().trim() + "."
                    + mThirdIP.getText().toString().trim() + "." + mFourthIP.getText().toString().trim();

        }
    }

    /**
     * True when any single field is blank, so a partly filled address also counts as empty.
     */
    public boolean isEmpty(){
       return  mFirstIP.getText().toString().trim().isEmpty() || mSecondIP.getText().toString().trim().isEmpty() ||
                mThirdIP.getText().toString().trim().isEmpty() || mFourthIP.getText().toString().trim().isEmpty();
    }

    public void setText(String text) {
        if(!TextUtils.isEmpty(text)){
            // split takes a regex, hence the escaped dot; trailing empty parts are dropped, e.g.
            // "10.0.0." yields three parts, and any count other than four leaves the fields
            // unchanged.
            String[] ipArray = text.split("\\.");
            int resultNum = ipArray.length;
            if (resultNum != 4) {
            } else {
                String ip1 = TextUtils.isEmpty(ipArray[0]) ? "" : ipArray[0];
                String ip2 = TextUtils.isEmpty(ipArray[1]) ? "" : ipArray[1];
                String ip3 = TextUtils.isEmpty(ipArray[2]) ? "" : ipArray[2];
                String ip4 = TextUtils.isEmpty(ipArray[3]) ? "" : ipArray[3];

                // Each setText fires that field's watcher, so the parts go through the same checks
                // and can move focus, e.g. "192" in the first field sends focus to the second.
                mFirstIP.setText(ip1);
                mSecondIP.setText(ip2);
                mThirdIP.setText(ip3);
                mFourthIP.setText(ip4);
            }
        }
    }
}
