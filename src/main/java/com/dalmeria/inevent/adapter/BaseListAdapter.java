package com.dalmeria.inevent.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's ListView adapters: holds the rows shown; subclasses draw them in getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> dataList = new ArrayList<T>();

    public BaseListAdapter() {
    }

    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void addToDataList(T item) {
        if (dataList == null)
            dataList = new ArrayList<T>();
        dataList.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
