package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.LinkItem;

/**
 * The company's links: title and address. A tapped row carries its LinkItem as its tag.
 */
public class LinkAdapter extends BaseRecyclerAdapter<LinkItem, LinkAdapter.ViewHolder> {

    public LinkAdapter() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_more_link, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        LinkItem item = dataList.get(position);
        holder.title.setText(item.getTitle());
        holder.link.setText(item.getLink() == null ? "" : item.getLink());
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onItemClick(v, holder);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView link;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.linkTitle);
            link = (TextView) itemView.findViewById(R.id.linkUrl);
        }
    }
}
