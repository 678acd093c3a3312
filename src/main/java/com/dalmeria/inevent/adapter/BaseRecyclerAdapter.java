package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's RecyclerView adapters: holds the rows shown and the listener the rows report
 * their clicks to.
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> dataList = new ArrayList<T>();
    protected OnClickListener<VH> onClickListener;

    public BaseRecyclerAdapter() {
    }

    /**
     * Shows the given list; null shows nothing.
     */
    public void setDataList(List<T> dataList) {
        this.dataList = dataList != null ? dataList : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void addToDataList(T item) {
        dataList.add(item);
        notifyItemInserted(dataList.size() - 1);
    }

    public void setOnClickListener(OnClickListener<VH> onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public interface OnClickListener<VH extends RecyclerView.ViewHolder> {
        void onItemClick(View view, VH viewHolder);
    }
}
