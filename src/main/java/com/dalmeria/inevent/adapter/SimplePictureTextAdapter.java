/*
 * Shows one picture and one line of text for each Data item, loading the picture from its image
 * URL through the app's shared ImageLoader. Initials drawn from the text can serve as the picture,
 * and an optional background colour resource is applied to each row as its holder is created. Row
 * clicks go to the listener together with the holder.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Adaptador com uma imagem e um texto por item, podendo os itens serem clicados.
 */
public class SimplePictureTextAdapter extends BaseRecyclerAdapter<SimplePictureTextAdapter.Data,
        SimplePictureTextAdapter.ViewHolder> {

    private ImageLoader imageLoader;
    private Context context;
    private boolean drawInitials;
    /**
     * Holds a colour resource id, where -1 means no override. It is read only in the ViewHolder
     * constructor, so it must be set before rows are created.
     */
    private int itemBackgroundColor = -1;

    public SimplePictureTextAdapter(Context context, boolean drawInitials) {

        GlobalContents contents = GlobalContents.getGlobalContents(context);
        imageLoader = contents.getImageLoader();

        this.context = context;
        this.drawInitials = drawInitials;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.simple_picture_text_adapter, parent, false);
        // The listener is captured at creation, so holders made before it is set never report
        // clicks.
        return new ViewHolder(v, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SimplePictureTextAdapter.Data data = dataList.get(position);

        // The initials bitmap is set first, so it stays when there is no image URL and is replaced
        // by the loaded picture when there is one.
        if(drawInitials)
            holder.picture.setImageBitmap(InitialsDrawer.draw(context, data.text));

        // image must be non-null; the empty string means the item has no picture.
        if(!data.image.equals(""))
            imageLoader.displayImage(data.image, holder.picture, GlobalContents.defaultOptions);
        // With no image, a recycled row drops the previous row's picture and its pending load.
        else {
            imageLoader.cancelDisplayTask(holder.picture);
            if(!drawInitials) holder.picture.setImageDrawable(null);
        }

        holder.text.setText(data.text);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView picture;
        public TextView text;

        private OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View v, OnClickListener<ViewHolder> onClickListener) {
            super(v);
            v.setOnClickListener(this);
            this.onClickListener = onClickListener;

            // Altera a cor do fundo
            if(itemBackgroundColor != -1)
                v.setBackground(new ColorDrawable(
                        ContextCompat.getColor(context, itemBackgroundColor)));

            picture = (ImageView) v.findViewById(R.id.picture);
            text = (TextView) v.findViewById(R.id.text);

        }

        @Override
        public void onClick(View v) {
            // Unlike the schedule rows, clicks here report no position, only the view and the
            // holder.
            if(onClickListener != null)
                onClickListener.onItemClick(v, this);
        }
    }

    public static class Data {
        /**
         * Shown as the row label and also used to draw the initials.
         */
        public String text;
        /**
         * An image URL for the ImageLoader, or the empty string for none.
         */
        public String image;

        public Data(String text, String image) {
            this.text = text;
            this.image = image;
        }
    }

    /**
     *
     * @param colorId Ex.: 'R.color.backgroundAlternative'
     */
    public void setItemBackgroundColor(int colorId) {
        // Takes a colour resource id, not a colour value; it is resolved with
        // ContextCompat.getColor when each later holder is created.
        itemBackgroundColor = colorId;
    }
}
