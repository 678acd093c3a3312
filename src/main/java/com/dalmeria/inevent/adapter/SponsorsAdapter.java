/*
 * Feeds a sectioned HeaderListView: each Category becomes one section, with a header row showing
 * its name and one two-line row per sponsor showing company name and description.
 * mountSponsorsByCategory turns a flat sponsor list into these categories, and setDataSet replaces
 * them and tells the view to redraw. Section and row numbers are plain indexes into the category
 * list and into each category's sponsor list.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.view.HeaderListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's sponsors in sections, one per category.
 */
public class SponsorsAdapter extends HeaderListView.SectionAdapter {

    /** A category's name and its sponsors, as the list shows them. */
    public static class Category {
        public final String name;
        public final List<Sponsor> sponsors = new ArrayList<>();

        public Category(String name) {
            this.name = name;
        }
    }

    private final Context context;
    /**
     * Not final because setDataSet swaps in a whole new list; neither the constructor nor
     * setDataSet may pass null, since numberOfSections reads its size.
     */
    private List<Category> categories;

    public SponsorsAdapter(List<Category> categories, Context context) {
        this.categories = categories;
        this.context = context;
    }

    /** Groups sponsors that come sorted by category into one Category each. */
    public static List<Category> mountSponsorsByCategory(List<Sponsor> sponsors) {
        List<Category> categories = new ArrayList<>();
        Category current = null;
        for (Sponsor sponsor : sponsors) {
            // A sponsor without a category is grouped under the empty name.
            String name = sponsor.getCategory() != null ? sponsor.getCategory().getName() : "";
            // Only adjacent sponsors are merged, so input ordered A, A, B, A yields three
            // sections: A with two sponsors, B with one, and A again with one.
            if (current == null || !current.name.equals(name)) {
                current = new Category(name);
                categories.add(current);
            }
            current.sponsors.add(sponsor);
        }
        return categories;
    }

    public void setDataSet(List<Category> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int numberOfSections() {
        return categories.size();
    }

    @Override
    public int numberOfRows(int section) {
        return categories.get(section).sponsors.size();
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            // The background is set only when a view is inflated; recycled header views already
            // carry it.
            view.setBackgroundResource(R.color.backgroundInner);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(categories.get(section).name);
        return view;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Sponsor sponsor = categories.get(section).sponsors.get(row);
        ((TextView) view.findViewById(android.R.id.text1)).setText(sponsor.getCompanyName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(sponsor.getDescription());
        return view;
    }

    @Override
    public Object getRowItem(int section, int row) {
        // Returns the Sponsor object itself, the same one getRowView displays for this position.
        return categories.get(section).sponsors.get(row);
    }
}
