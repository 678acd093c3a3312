package com.dalmeria.inevent.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;

/**
 * The access-control actions (AccessControllerFragment): section headers in bold, and under each
 * its actions, a title with a line of text. A tap on any row goes to the listener.
 */
public class AccessControllerAdapter extends BaseRecyclerAdapter<AccessControllerAdapter.Data, AccessControllerAdapter.ViewHolder> {

    public AccessControllerAdapter(BaseRecyclerAdapter.OnClickListener<ViewHolder> listener) {
        setOnClickListener(listener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_access_controller, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);
        boolean header = data.type == ScannerActivity.TYPE.SECTION_HEADER;
        holder.data = data;
        holder.title.setText(data.title);
        holder.title.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
        holder.text.setText(data.text);
        holder.text.setVisibility(data.text == null || data.text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static class Data {
        public ScannerActivity.TYPE type;
        public String title;
        public String text;

        public Data(ScannerActivity.TYPE type, String title, String text) {
            this.type = type;
            this.title = title;
            this.text = text;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Data data;
        public final TextView title;
        public final TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            text = (TextView) itemView.findViewById(R.id.text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onClickListener != null) {
                onClickListener.onItemClick(v, this);
            }
        }
    }
}
