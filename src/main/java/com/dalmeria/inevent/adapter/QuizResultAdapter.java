/*
 * Feeds a ListView from a list of quiz options, one two-line platform row each: the option text on
 * top and a pluralized vote count below. setItems swaps in a new list and tells the view to
 * redraw; the view then calls getCount and getView, which index into that list.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Quiz;

import java.util.ArrayList;
import java.util.List;

/**
 * The quiz's options with their vote counts, one row each.
 */
public class QuizResultAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty so getCount works before setItems is called; setItems must not pass null, since
     * getCount calls size on the list.
     */
    private List<Quiz.Option> items = new ArrayList<>();

    public QuizResultAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<Quiz.Option> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Quiz.Option getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Quiz.Option option = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(option.text);
        ((TextView) view.findViewById(android.R.id.text2)).setText(
                context.getResources().getQuantityString(R.plurals.quiz_votes, option.count, option.count));
        return view;
    }
}
