/*
 * Binds feed comments to list rows that show the commenter's name, the comment text and a picture,
 * and routes taps on those parts to one OnClickListener set by the owner. getView inflates a row
 * once and keeps its views in a ViewHolder stored as the row's tag. On every bind it refreshes the
 * holder's listener and comment fields. The touch and click handlers are wired only once, in the
 * holder's constructor, and read those fields when they fire, so they report the comment currently
 * shown in that recycled row.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.InitialsDrawer;

public class FeedCommentAdapter extends BaseListAdapter<FeedComment> {

    private GlobalContents globalContents;
    private OnClickListener adapterClickListener;

    /**
     * The context is used only to fetch the shared GlobalContents, whose image loader fills the
     * commenters' pictures.
     */
    public FeedCommentAdapter(Context context) {
        globalContents = GlobalContents.getGlobalContents(context);
    }

    public void setAdapterClickListener(OnClickListener clickListener) {
        this.adapterClickListener = clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_comment, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // The listener is copied on every bind, not only when the holder is built, so holders
        // created before setAdapterClickListener also pick up the current listener.
        holder.clickListener = adapterClickListener;

        FeedComment feedComment = dataList.get(position);
        holder.feedComment = feedComment;
        holder.commentPersonName.setText(feedComment.getName());
        holder.commentText.setText(feedComment.getText());

        // The bitmap from InitialsDrawer is set first as a placeholder. When the comment has a
        // non-empty image URL, the loader is then asked to fill the same view; for an empty URL
        // the placeholder stays.
        holder.personImage.setImageBitmap(InitialsDrawer.draw(holder.getContext(), feedComment.getName()));
        if(!feedComment.getImage().equals("")) globalContents.getImageLoader(feedComment.getImage(), holder.personImage);

        return convertView;
    }

    public interface OnClickListener {
        public void onPersonPictureClick(FeedComment feedComment);
        public void onPersonClick(FeedComment feedComment);
        public void onOptionsClick(FeedComment feedComment, View view);
    }

    public class ViewHolder {
        public OnClickListener clickListener;
        public FeedComment feedComment;

        public TextView commentPersonName;
        public TextView commentText;
        public ImageView personImage;
        public TextView options;
        public Context context;

        public ViewHolder(View view) {
            commentPersonName = (TextView) view.findViewById(R.id.commentMemberName);
            commentText = (TextView) view.findViewById(R.id.commentText);
            personImage = (ImageView) view.findViewById(R.id.image);
            options = (TextView) view.findViewById(R.id.options);
            // onOptionsClick fires when the finger lifts and passes the options view itself along
            // with the bound comment. Returning false leaves the touch unconsumed, so the view's
            // own touch handling still runs.
            options.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        clickListener.onOptionsClick(feedComment, options);
                    }
                    return false;
                }
            });

            // This handler follows the same ACTION_UP pattern as the options handler and reports
            // the bound comment through onPersonClick.
            commentPersonName.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        clickListener.onPersonClick(feedComment);
                    }
                    return false;
                }
            });

            // Unlike the two text views, the picture uses a plain click listener rather than raw
            // touch events.
            personImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onPersonPictureClick(feedComment);
                }
            });

            context = view.getContext();
        }

        public Context getContext() {
            return context;
        }
    }
}
