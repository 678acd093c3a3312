/*
 * Supplies one grid cell per action, inflated from the app's own layout and reused when the grid
 * hands back a cell. Each cell's Data holds an action Type and two string resource ids. A click
 * handler can turn a position back into its action through getType.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;

/**
 * The quick actions grid: one cell per action, its icon glyph above its title.
 */
public class QuickActionsAdapter extends BaseListAdapter<QuickActionsAdapter.Data> {

    private final Context context;

    public QuickActionsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Reads the same list the cells are drawn from, so a clicked position maps to that cell's
     * action; the position must be within the list.
     */
    public Type getType(int position) {
        return dataList.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_quick_action, parent, false);
        }
        // Both values are resource ids, so setText(int) looks up the strings; for the icon, the
        // string is the glyph itself.
        Data data = dataList.get(position);
        ((TextView) convertView.findViewById(R.id.quickActionIcon)).setText(data.icon);
        ((TextView) convertView.findViewById(R.id.quickActionTitle)).setText(data.title);
        return convertView;
    }

    public enum Type {
        QUESTION, COMMENT, QUIZ, FEEDBACK, MATERIAL
    }

    public static class Data {
        public final Type type;
        public final int title;
        public final int icon;

        /**
         * Both ids must name string resources, because getView passes them to
         * TextView.setText(int), which throws for an id that is not found.
         */
        public Data(Type type, @StringRes int title, @StringRes int icon) {
            this.type = type;
            this.title = title;
            this.icon = icon;
        }
    }
}
