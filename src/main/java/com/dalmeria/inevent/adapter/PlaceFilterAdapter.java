package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The places of the schedule filter (ScheduleFragment): one row per place, the selected one
 * highlighted.
 */
public class PlaceFilterAdapter extends BaseListAdapter<PlaceFilterAdapter.Data> {

    private int selectedItem = -1;

    public PlaceFilterAdapter() {
    }

    /** -1 clears the selection. */
    public void setSelectedItem(int position) {
        selectedItem = position;
        notifyDataSetChanged();
    }

    public void setSelectedItemByID(int placeID) {
        int position = -1;
        for (int i = 0; i < getCount(); i++) {
            if (dataList.get(i).placeID == placeID) {
                position = i;
            }
        }
        setSelectedItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_place_filter, parent, false);
        }
        TextView placeName = (TextView) convertView.findViewById(R.id.placeName);
        placeName.setText(dataList.get(position).placeName);
        convertView.setSelected(position == selectedItem);
        convertView.setBackgroundResource(position == selectedItem ? R.color.tabStripColor : android.R.color.transparent);
        return convertView;
    }

    public static class Data {

        public int placeID;
        public String placeName;

        public Data(int placeID, String placeName) {
            this.placeID = placeID;
            this.placeName = placeName;
        }

        /** The places of the current event's lectures (Lecture table), each once, by name. */
        public static List<Data> buildDataList(Context ctx) {
            List<Data> list = new ArrayList<>();
            Event event = GlobalContents.getGlobalContents(ctx).getCurrentEvent();
            if (event == null) {
                return list;
            }
            try {
                List<Lecture> lectures = ContentHelper.getDbHelper(ctx).getLectureDao().queryBuilder()
                        .orderBy("placeName", true).where()
                        .eq("eventID", event.getEventID()).and().ne("placeID", 0).query();
                for (Lecture lecture : lectures) {
                    boolean seen = false;
                    for (Data data : list) {
                        seen = seen || data.placeID == lecture.getPlaceID();
                    }
                    if (!seen) {
                        list.add(new Data(lecture.getPlaceID(), lecture.getPlaceName()));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return list;
        }
    }
}
