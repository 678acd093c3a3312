/*
 * Shows downloadable materials in a ListView, each with a name, URL, upper-cased extension and up
 * to two colored tag chips, and can filter them by one tag. dataListRaw keeps the full list given
 * to setDataList, while dataList holds what is displayed. That is the same list when no tag is
 * selected, or a new list of only the materials carrying the selected tag. getCount, getItem and
 * getItemId all read dataList, so they follow the current filter. A row's download button passes
 * the material URL to an ACTION_VIEW intent and records a tracking entry.
 */
package com.dalmeria.inevent.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaterialsAdapter extends BaseAdapter {

    private ToolbarActivity activity;

    private List<Material> dataList;
    private List<Material> dataListRaw;

    private Tag selectedTag = null;

    private Person user;
    private Event event;

    /**
     * The authenticated user and the current event are read once here. The event is used later for
     * the download tracking entries.
     */
    public MaterialsAdapter(ToolbarActivity activity) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(activity);

        this.activity = activity;

        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        dataList = new ArrayList<Material>();
        dataListRaw = new ArrayList<Material>();
    }

    /**
     * Both fields point to the same list. Reapplying the current tag rebuilds the displayed list
     * and calls notifyDataSetChanged, so callers need no separate refresh.
     */
    public void setDataList(List<Material> dataList) {
        this.dataList = dataList;
        this.dataListRaw = dataList;
        setSelectedTag(selectedTag);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_materials, null);

            holder = new ViewHolder();

            holder.materialName = (TextView) convertView.findViewById(R.id.materialName);
            holder.materialUrl = (TextView) convertView.findViewById(R.id.materialUrl);
            holder.materialExt = (TextView) convertView.findViewById(R.id.materialExt);
            holder.materialIcon = (ImageView) convertView.findViewById(R.id.materialIcon);
            holder.buttonDownload = convertView.findViewById(R.id.buttonDownload);
            holder.layoutTags = convertView.findViewById(R.id.layoutTags);
            holder.tag1 = (TextView) convertView.findViewById(R.id.tag1);
            holder.tag2 = (TextView) convertView.findViewById(R.id.tag2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Material material = dataList.get(position);

        holder.materialName.setText(material.getName());

        holder.materialUrl.setText(material.getUrl());

        // For example, " pdf " is shown as "PDF".
        String extension = material.getExtension().trim().toUpperCase();

        holder.materialExt.setText(extension);

        // The bound material is stored on the button's tag and read back in onClick, so the
        // handler uses whatever material the row shows when it is tapped.
        holder.buttonDownload.setTag(material);
        holder.buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Material tmpMaterial = (Material) v.getTag();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(tmpMaterial.getUrl()));
                activity.startActivity(i);
                // The tracking entry records the event ID, the "action/material/download" action,
                // the material ID and the current time in milliseconds.
                activity.tracking.track(new Tracking.Data(event.getEventID(),
                        "action/material/download", tmpMaterial.getMaterialID(), new Date().getTime()));
            }
        });

        List<Tag> tags = material.getTagList();
        // The first chip and the tag container are shown only when the material has at least one
        // tag. With none, both are hidden, and tags after the second are never shown.
        if(tags.size() > 0) {
            holder.tag1.setText(tags.get(0).getName());
            holder.tag1.setVisibility(View.VISIBLE);
            holder.layoutTags.setVisibility(View.VISIBLE);

            GradientDrawable drawable = (GradientDrawable) holder.tag1.getBackground().mutate(); // each chip gets its own drawable state
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so tag
            // colors must be in a form it accepts, such as "#RRGGBB". The fill and the 1-pixel
            // stroke use the same color.
            drawable.setColor(Color.parseColor(tags.get(0).getColor()));
            drawable.setStroke(1, Color.parseColor(tags.get(0).getColor()));
        } else {
            holder.tag1.setVisibility(View.GONE);
            holder.layoutTags.setVisibility(View.GONE);
        }

        if(tags.size() > 1) {
            holder.tag2.setText(tags.get(1).getName());
            holder.tag2.setVisibility(View.VISIBLE);

            GradientDrawable drawable = (GradientDrawable) holder.tag2.getBackground().mutate(); // each chip gets its own drawable state
            drawable.setColor(Color.parseColor(tags.get(1).getColor()));
            drawable.setStroke(1, Color.parseColor(tags.get(1).getColor()));
        } else {
            holder.tag2.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A null tag restores the full list by reference. Any other tag builds a new list, in the
     * original order, of the materials for which hasTag returns true. The tag is remembered so
     * that setDataList reapplies it to new data.
     */
    public void setSelectedTag(Tag tag) {
        selectedTag = tag;
        if(selectedTag == null) {
            dataList = dataListRaw;
        } else {
            dataList = new ArrayList<Material>();

            for(Material m : dataListRaw) {
                if(m.hasTag(tag)) dataList.add(m);
            }
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView materialName;
        public TextView materialUrl;
        public TextView materialExt;
        public ImageView materialIcon;
        public View buttonDownload;
        public View layoutTags;
        public TextView tag1;
        public TextView tag2;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Material getItem(int position) {
        return dataList.get(position);
    }

    /**
     * Row IDs are material IDs, so they stay tied to each material even when filtering changes the
     * positions.
     */
    @Override
    public long getItemId(int position) {
        return dataList.get(position).getMaterialID();
    }
}
