/*
 * Gives every RecyclerView item a gap below it and nothing on the other sides: the constructor
 * converts the space from dp to pixels once, and getItemOffsets sets only outRect.bottom.
 */
package com.taltetro.cloud.pos.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taltetro.cloud.pos.util.UIUtils;

public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private int spanCount;
    public GridItemDecoration(Context context,int space, int spanCount) {
        this.space = UIUtils.dipToPx(context,space);
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        parent.getChildAdapterPosition(view);
        parent.getChildAdapterPosition(view);
        // Four times the converted space, e.g. a space of 10 px gives a 40 px gap.
        outRect.bottom=space*4;
    }

}
