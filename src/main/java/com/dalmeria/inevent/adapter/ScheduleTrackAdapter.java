/*
 * Backs a single-choice list of tags whose first row is a synthetic tag with id -1, named from a
 * string resource. Positions are therefore shifted by one against the list passed in, and
 * getItemPosition maps a tag back to its row so a current choice can be preselected.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags to filter by, for a single-choice list; row 0 is "no tag" (id -1), which clears the filter.
 */
public class ScheduleTrackAdapter extends BaseAdapter {

    private final Context context;
    private final List<Tag> tags = new ArrayList<>();

    public ScheduleTrackAdapter(Context context, List<Tag> tags) {
        this.context = context;
        // The placeholder must be added before the real tags so that it sits at position 0; a tag
        // at index i of the caller's list ends up at position i+1.
        Tag none = new Tag();
        none.setId(-1);
        none.setName(context.getString(R.string.tagsNone));
        this.tags.add(none);
        this.tags.addAll(tags);
    }

    public int getItemPosition(Tag tag) {
        // indexOf gives -1 for a tag not in the list, and max turns that into 0, the placeholder
        // row.
        return Math.max(tags.indexOf(tag), 0);
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Tag getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tags.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) convertView;
        if (view == null) {
            view = (CheckedTextView) LayoutInflater.from(context)
                    .inflate(R.layout.inevent_list_item_single_choice, parent, false);
        }
        view.setText(getItem(position).getName());
        return view;
    }
}
