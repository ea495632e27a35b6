/*
 * Base activity giving subclasses shared helpers: message dialogs whose overloads resolve resource
 * ids and a default title before building an AlertDialog, a way to size a ListView to the full
 * height of its rows so it can sit inside a scrolling parent, and a promotion check. The check,
 * promotionRange, combines a member-category test on the bill's member with the private
 * dayOfWeekRange test of the current local time against the promotion's date span and weekday
 * mask, and both must pass.
 */
package com.taltetro.cloud.pos.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.util.DateUtil;
import com.taltetro.cloud.pos.util.ExtFunc;
import com.zhy.autolayout.AutoLayoutActivity;
import com.zhy.autolayout.R;

public class BaseActivity extends AutoLayoutActivity {

    private Object object = new Object();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * @description:弹窗提示
     */
    public void showMessageDialog(int id) {
        // Overloads without a title fall back to the app_name string; every overload ends in the
        // two-CharSequence version.
        showMessageDialog(getResources().getString(R.string.app_name), getText(id));
    }
    /**
     * @description:弹窗提示
     */
    public void showMessageDialog(CharSequence text) {
        showMessageDialog(getResources().getString(R.string.app_name), text);
    }
    /**
     * @description:弹窗提示
     */
    public void showMessageDialog(int title,CharSequence text) {
        showMessageDialog(getText(title), text);
    }
    /**
     * @description:弹窗提示
     */
    public void showMessageDialog(CharSequence title,int text) {
        showMessageDialog(title, getText(text));
    }
    /**
     * @description:弹窗提示
     */
    public void showMessageDialog(CharSequence title, CharSequence text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(text);
        // The button's listener does nothing, so tapping it only closes the dialog.
        builder.setPositiveButton(com.taltetro.cloud.rpos.mobile.R.string.know, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * @description 在scrollview中嵌套listview时设置listview高度
     * @param [listView]
     */
    public void setListViewHeightBaseOnChildren(ListView listView) {
        // 获取listview的adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int len = listAdapter.getCount();
        // Each row is inflated and measured with spec 0, which is unspecified mode, so it reports
        // its natural height.
        for (int i = 0; i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: three rows of 50 px with a 2 px divider give 150 + 2*2 =
        // 154, and an empty adapter gives 0 because the count term is clamped at zero.
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * @description 判断当前商品或品牌是否满足促销条件
     * @param mBillInfo   订单数据
     * @param promotion  促销表数据
     * @return boolean
     */
    public boolean promotionRange(BillInfo mBillInfo,Promotion promotion) {
        // Both flags start false, so a null promotion, or a MemberCategoryId that is empty or the
        // text "null", yields false.
        boolean chooseFlag = true, memberFlag = false, dayFlag = false;
        if (promotion != null) {
            // < 0不限
            if(mBillInfo.MemberInfo.MemberId!=0){
                // > 0普通会员
                if(!"null".equals(promotion.MemberCategoryId)
                        && !TextUtils.isEmpty(promotion.MemberCategoryId)){
                    // For a member, an unparsable category id stays 0. Values above 0 must equal
                    // the member's own category, 0 and -1 accept any member, and -2 and below
                    // reject.
                    long MemberId = 0;
                    try {
                        MemberId = Long.parseLong(promotion.MemberCategoryId);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if(MemberId > 0){
                        long memberCategID = 0;
                        try {
                            memberCategID = Long.parseLong(promotion.MemberCategoryId);
                        }catch (NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                        if(mBillInfo.MemberInfo.MemberCategoryId== memberCategID){
                            memberFlag = true;
                        }else {
                            memberFlag = false;
                        }
                    }else if(MemberId > -2){
                        memberFlag = true;
                    }else {
                        memberFlag = false;
                    }
                }
            }else{
                // = 0
                if(!"null".equals(promotion.MemberCategoryId)
                        && !TextUtils.isEmpty(promotion.MemberCategoryId)){
                    // For a non-member only a negative category id qualifies; 0 or an unparsable
                    // value rejects.
                    int MemberId = 0;
                    try {
                        MemberId = Integer.parseInt(promotion.MemberCategoryId);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if(MemberId < 0){
                        memberFlag = true;
                    }else {
                        memberFlag = false;
                    }
                }
            }
            // The current local time is formatted in the same pattern that dayOfWeekRange parses.
            dayFlag = dayOfWeekRange(DateUtil.getLocalDateTime("yyyy-MM-dd HH:mm:ss"), promotion.BeginDate, promotion.EndDate,promotion.Week);
        }
        if(memberFlag && dayFlag){
            return chooseFlag;
        }else {
            return false;
        }
    }
    /**
     * @description 判断当前时间是否在促销明细时间段
     * @param date  日期
     * @param beginDate  开始时间
     * @param endDate  终止时间
     * @param Week  星期
     * @return boolean
     */
    private boolean dayOfWeekRange(String date, String beginDate, String endDate, String Week) {
         long begin = ExtFunc.ParseLong(DateUtil.date2TimeStamp(beginDate, "yyyy-MM-dd HH:mm:ss"));
         long end = ExtFunc.ParseLong(DateUtil.date2TimeStamp(endDate, "yyyy-MM-dd HH:mm:ss"));
         long _date = ExtFunc.ParseLong(DateUtil.date2TimeStamp(date, "yyyy-MM-dd HH:mm:ss"));
         // Both ends are exclusive, so a time equal to BeginDate or EndDate fails.
         if (begin < _date && _date < end) {
            int weekNum = DateUtil.dayForWeek(date);
            // A day number of 7 is moved to 0 so it lands on bit 0 of the mask.
            if (weekNum == 7) {
                weekNum = 0;
            }
           int news = ExtFunc.ParseInt(Week);
            // Week is a bitmask of allowed weekdays, bit 0 = Sunday
            int tmpNum = 1 << weekNum;
            int tmpNew = tmpNum & news;
            // The day passes only if its bit is set: weekNum 3 gives mask 8, and Week 10 (binary
            // 1010) keeps 8 and passes, while Week 5 (0101) gives 0 and fails.
            if (tmpNum == tmpNew) {
                return true;
            }else {
                return false;
            }
        } else {
            return false;
        }

    }
}
