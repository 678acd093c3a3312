package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tab;

import java.util.List;
import java.util.Locale;

/**
 * The More menu's entries: one row per tab, with its icon and its title in English or Portuguese
 * (the rule MoreFragment.openLink uses).
 */
public class MenuAdapter extends BaseAdapter {

    private final List<Tab> tabs;
    private final Context context;

    public MenuAdapter(List<Tab> tabs, Context context) {
        this.tabs = tabs;
        this.context = context;
    }

    @Override
    public int getCount() {
        return tabs == null ? 0 : tabs.size();
    }

    @Override
    public Tab getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_more_menu, parent, false);
        }
        Tab tab = getItem(position);
        boolean en = Locale.getDefault().toString().contains("en");
        TextView title = (TextView) convertView.findViewById(R.id.menuTitle);
        title.setText(en ? tab.en : tab.pt);
        title.setCompoundDrawablesWithIntrinsicBounds(Tab.Type.findIconByTypeTab(tab.ref), 0, 0, 0);
        return convertView;
    }
}
