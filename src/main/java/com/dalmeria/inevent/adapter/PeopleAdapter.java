package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.view.Picture;

/**
 * People rows (networking, speakers, ranking): picture, name and a second line.
 */
public class PeopleAdapter extends BaseListAdapter<PeopleAdapter.Row> {

    public PeopleAdapter() {
    }

    @Override
    public Row getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_more_person, parent, false);
        }
        Row row = getItem(position);
        ((TextView) convertView.findViewById(R.id.personName)).setText(row.name);
        ((TextView) convertView.findViewById(R.id.personHeadline)).setText(row.detail);
        GlobalContents.getGlobalContents(parent.getContext()).getImageLoader(row.image,
                (Picture) convertView.findViewById(R.id.personPicture));
        return convertView;
    }

    public static class Row {
        public final int personID;
        public final String name;
        public final String detail;
        public final String image;

        public Row(int personID, String name, String detail, String image) {
            this.personID = personID;
            this.name = name == null ? "" : name;
            this.detail = detail == null ? "" : detail;
            this.image = image;
        }
    }
}
