/*
 * Shows a list of SaleFlow entries in a dialog anchored to the bottom of the screen, at a size the
 * caller chooses. The constructor keeps the theme, the size and the list. onCreate resizes the
 * root layout and binds a ShoppingCartAdapter built from that list to the ListView. Touching
 * outside the dialog cancels it.
 */
package com.taltetro.cloud.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taltetro.cloud.pos.adapter.ShoppingCartAdapter;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

public class ShoppingCartDialog extends Dialog {

    private RelativeLayout rl_clear;
    private ListView lv_shoppingCartItem;
    private Context context;
    private ShoppingCartAdapter shoppingCartAdapter;
    /**
     * Kept from the constructor and read only when the adapter is built in onCreate.
     */
    private ArrayList<SaleFlow> saleFlowArrayList;
    private int width;
    private int height;

    public ShoppingCartDialog(Context context, int themeResId,int width,int height, ArrayList<SaleFlow> saleFlowArrayList) {
        super(context, themeResId);
        this.context = context;
        this.width = width;
        this.height = height;
        this.saleFlowArrayList = saleFlowArrayList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_item_list);
        setCanceledOnTouchOutside(true);
        // Anchors the window to the bottom edge instead of the default centre.
        getWindow().setGravity(Gravity.BOTTOM);

        // Applies the constructor's width and height to the root, so the panel has the size the
        // caller chose.
        RelativeLayout rl_shopping_cart = (RelativeLayout) findViewById(R.id.rl_shopping_cart);
        ViewGroup.LayoutParams layoutParams = rl_shopping_cart.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        rl_shopping_cart.setLayoutParams(layoutParams);

        rl_clear =(RelativeLayout) findViewById(R.id.rl_clear);
        lv_shoppingCartItem =(ListView) findViewById(R.id.lv_shopping_cart);

        shoppingCartAdapter = new ShoppingCartAdapter(context,saleFlowArrayList);
        lv_shoppingCartItem.setAdapter(shoppingCartAdapter);
        // Tapping the clear area only shows a short toast; this handler does not change the list.
        rl_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context,"toast",Toast.LENGTH_SHORT).show();
            }
        });


    }
}
