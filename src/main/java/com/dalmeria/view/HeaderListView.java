/*
 * Shows sectioned data in a ListView that the RelativeLayout creates itself and stretches to its
 * full size. Callers subclass SectionAdapter to give section and row counts and views. The adapter
 * turns these into flat list positions, where each section takes one header position followed by
 * its rows, and it picks the header or row callback for each position. getListView exposes the
 * inner list for listeners and settings.
 */
package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A list split into sections, each shown under its header row. It holds a ListView filling it;
 * the rows come from a SectionAdapter.
 */
public class HeaderListView extends RelativeLayout {

    private ListView listView;

    public HeaderListView(Context context) {
        super(context);
        init(context);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this, so the inner ListView exists before setAdapter or getListView
     * can be called.
     */
    private void init(Context context) {
        listView = new ListView(context);
        listView.setVerticalScrollBarEnabled(true);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(SectionAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Flattens sections into list rows: each section's header, then its rows. Headers are not
     * clickable.
     */
    public abstract static class SectionAdapter extends BaseAdapter {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ROW = 1;

        public abstract int numberOfSections();

        public abstract int numberOfRows(int section);

        public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

        public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

        public abstract Object getRowItem(int section, int row);

        /**
         * {section, row} of a list position; row is -1 for the section's header.
         */
        private int[] locate(int position) {
            // Walks the sections in order, spending one position on each header and then the
            // section's rows. Example with sections of 2 and 3 rows: position 4 skips header 0
            // (leaving 3) and two rows (leaving 1), then header 1 (leaving 0), and lands on {1,
            // 0}.
            for (int section = 0; section < numberOfSections(); section++) {
                if (position == 0)
                    return new int[]{section, -1};
                position--;
                int rows = numberOfRows(section);
                if (position < rows)
                    return new int[]{section, position};
                position -= rows;
            }
            // A position at or past getCount() runs out of sections and ends here.
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getCount() {
            int count = 0;
            for (int section = 0; section < numberOfSections(); section++)
                count += 1 + numberOfRows(section);
            return count;
        }

        @Override
        public Object getItem(int position) {
            int[] at = locate(position);
            return at[1] == -1 ? null : getRowItem(at[0], at[1]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The two types, 0 for headers and 1 for rows, stay below getViewTypeCount(), so
            // ListView recycles header views only into header positions and row views only into
            // rows.
            return locate(position)[1] == -1 ? TYPE_HEADER : TYPE_ROW;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each position, which keeps header
            // positions from being clicked or selected.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == TYPE_ROW;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] at = locate(position);
            if (at[1] == -1)
                return getSectionHeaderView(at[0], convertView, parent);
            return getRowView(at[0], at[1], convertView, parent);
        }
    }
}
