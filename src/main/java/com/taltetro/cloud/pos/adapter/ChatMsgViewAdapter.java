/*
 * Shows chat messages from a TipsDetail list. isCustom picks the left or right bubble layout, and
 * isPic picks between an image loaded through Universal Image Loader and plain text. Every call
 * inflates a new row and ignores convertView, so each message always gets the layout its side
 * calls for. Tapping an image opens ShowActivity with that message's ImgUrl in the "url" extra.
 */
package com.taltetro.cloud.pos.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taltetro.cloud.pos.entity.TipsDetail;
import com.taltetro.cloud.pos.photo.ShowActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
    private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();
    /**
     * The process-wide Universal Image Loader instance, shared with the rest of the app.
     */
    private ImageLoader loder = ImageLoader.getInstance();
    private List<TipsDetail> coll;
    private LayoutInflater mInflater;
    private Context ctx;

    public ChatMsgViewAdapter(Context context, List<TipsDetail> coll) {
        ctx = context;
        this.coll = coll;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return coll.size();
    }

    public Object getItem(int position) {
        return coll.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        TipsDetail entity = coll.get(position);
        // Customer messages use the left layout and all others use the right layout.
        boolean isComMsg = entity.isCustom;
        boolean isPic = entity.isPic;
        if (isComMsg) {
            convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
        } else {
            convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
        }
        viewHolder = new ViewHolder();
        viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
        viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
        viewHolder.isComMsg = isComMsg;
        viewHolder.ivImg = (ImageView) convertView.findViewById(R.id.tv_img);
        viewHolder.tvSendTime.setText(entity.time);
        if (isPic) {
            // displayImage loads the URL asynchronously into the image view, while the text view
            // is hidden for picture messages.
            loder.displayImage(entity.ImgUrl, viewHolder.ivImg);
            viewHolder.tvContent.setVisibility(View.GONE);
            viewHolder.ivImg.setVisibility(View.VISIBLE);
        } else {

            viewHolder.tvContent.setText(entity.content);
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.ivImg.setVisibility(View.GONE);
        }
        // The click handler is attached on every row, but on text messages the image view is GONE
        // and so cannot be tapped.
        viewHolder.ivImg.setOnClickListener(new MyLitenner(position));


        return convertView;
    }
    /**
     * Keeps only the position and reads the message when clicked, so the URL comes from the list
     * as it is at tap time.
     */
    class MyLitenner implements View.OnClickListener{
        private int pos;
        public MyLitenner(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            Intent it = new Intent(ctx, ShowActivity.class);
            // The image URL goes to ShowActivity under the "url" extra key.
            it.putExtra("url", coll.get(pos).ImgUrl);
            ctx.startActivity(it);

        }
    }

    /**
     * Static so it holds no reference to the adapter. It is rebuilt for each new row rather than
     * reused.
     */
    static class ViewHolder {
        public TextView tvSendTime;
        public TextView tvContent;
        public boolean isComMsg = true;
        private ImageView ivImg;
    }

}
