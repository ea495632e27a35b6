/*
 * Shows a title-less list of member categories, sized to the width and height the caller passes
 * in. Tapping a row reports that category's name, id and discount rate to categoryListener and
 * then closes the dialog. The list given to the constructor is both the adapter's data and the
 * list the click handler indexes by position, so the two match only while the caller leaves that
 * list unchanged. Touching outside the dialog closes it without any callback.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.taltetro.cloud.pos.adapter.MemberCategoryAdapter;
import com.taltetro.cloud.pos.entity.MemberCategory;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

/**
 * 无会员详情时选择会员类别
 */
public class MemberCategoryDialog extends Dialog {

    private ListView lv_member_category; //会员类别列表

    private Context mContext;
    /**
     * The constructor replaces this list with its argument, so the empty default is never what the
     * adapter shows.
     */
    private ArrayList<MemberCategory> memberList = new ArrayList<>();
    private int width;
    private int height;

    /**
     * The caller sets this before a row is tapped; when it is null, a tap only closes the dialog.
     */
    public CategoryListener categoryListener = null;

    public interface CategoryListener {
        /**
         * 选择类别回调方法
         * @param name 会员类别名
         * @param categoryId 会员类别id
         * @param discount 会员折扣
         */
        void selectCategory(String name, long categoryId,short discount);
    }


    public MemberCategoryDialog(Context context, int width,int height,ArrayList<MemberCategory> memberList) {
        super(context);
        mContext = context;
        this.width = width;
        this.height = height;
        this.memberList = memberList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, so this call
        // must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_member_category);
        setCanceledOnTouchOutside(true);
        // The caller's pixel size overrides whatever size the layout XML gives the root
        // LinearLayout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_member_category);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layout.setLayoutParams(layoutParams);
        // initView has to run first, because initData and clickLister both use the list view it
        // looks up.
        initView();
        initData();
        clickLister();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        lv_member_category = (ListView) findViewById(R.id.lv_member_category);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        MemberCategoryAdapter memberAdapter = new MemberCategoryAdapter(mContext,memberList);
        lv_member_category.setAdapter(memberAdapter);
    }

    /**
     * 事件监听
     */
    private void clickLister() {
        lv_member_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes memberList directly, which is valid because the adapter was
                // built over this same list.
                MemberCategory member = memberList.get(position);
                if (categoryListener != null){
                    categoryListener.selectCategory(member.Name,member.Id,member.DiscountRate);
                }
                if(isShowing()){
                    dismiss();
                }
            }
        });
    }
}
