/*
 * Lists lodgings in a RecyclerView. Each row shows the name, an optional description, an
 * availability color, and up to five pictures of the people staying there. onBindViewHolder
 * rebuilds the people strip on every bind through drawRoundedPicture, which appends one picture
 * view per call, and collapses any overflow into a single "+ N" circle. Row taps are forwarded by
 * the holder to the adapter's onClickListener together with the holder, whose lodging field holds
 * the bound item.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.view.Picture;

import java.util.List;

public class LodgingAdapter extends BaseRecyclerAdapter<Lodging, LodgingAdapter.ViewHolder> {

    /**
     * This is fetched lazily on the first bind, because the adapter has no constructor that takes
     * a Context; the holder's view supplies one instead.
     */
    private GlobalContents globalContents = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_lodging, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.lodging = dataList.get(position);

        if (globalContents == null)
            globalContents = GlobalContents.getGlobalContents(holder.getContext());

        // The indicator is green only while capacity exceeds subscriptions. For example, capacity
        // 4 with 4 subscriptions gets backgroundMaxContrast.
        if (holder.lodging.getCapacity() > holder.lodging.getSubscriptions())
            holder.indicator.setBackgroundColor(holder.getContext().getResources().getColor(R.color.infoBoxGreen));
        else
            holder.indicator.setBackgroundColor(holder.getContext().getResources().getColor(R.color.backgroundMaxContrast));

        holder.textName.setText(holder.lodging.getName());

        holder.textDescription.setText(holder.lodging.getDescription());

        // Clearing is needed because drawRoundedPicture only appends. Without it, a recycled row
        // would keep the previous lodging's pictures next to the new ones.
        holder.peopleLayout.removeAllViews();

        if(holder.lodging.getDescription().equals(""))
            holder.textDescription.setVisibility(View.GONE);
        else
            holder.textDescription.setVisibility(View.VISIBLE);

        List<Person> peopleList = holder.lodging.getPeopleList();
        // With no people, the "with" section is hidden and the empty-state layout is shown
        // instead.
        if(peopleList.size() == 0) {
            holder.withLayout.setVisibility(View.GONE);
            holder.emptyLayout.setVisibility(View.VISIBLE);
        } else {
            // i counts the pictures drawn, and the loop stops after the fifth.
            int i = 0;
            for(Person person : peopleList) {
                drawRoundedPicture(person.getName(), person.getImage(), holder);
                i++;
                if(i == 5)
                    break;
            }

            // With 8 people, five pictures are drawn and amount = 8 - 5 = 3, which adds a sixth
            // circle labeled "+ 3". It has an empty image URL, so only the drawn label shows. With
            // exactly 5 people, no extra circle is added.
            if(i == 5 && peopleList.size() > 5) {
                int amount = peopleList.size() - i;
                String ph = "+ "+amount;
                drawRoundedPicture(ph, "", holder);
            }

            holder.withLayout.setVisibility(View.VISIBLE);
            holder.emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new Picture at 64 by 64 layout pixels, centered vertically, and shows the
     * InitialsDrawer bitmap for the placeholder text. It then appends the picture to the strip and
     * asks the loader to fill it when the image URL is non-empty. This relies on globalContents
     * already being set, which onBindViewHolder does before any call.
     */
    private void drawRoundedPicture(String placeholder, String image, ViewHolder holder) {
        Picture imageView = new Picture(holder.getContext());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(64, 64);
        lp.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(lp);

        imageView.setImageBitmap(InitialsDrawer.draw(holder.getContext(), placeholder));
        holder.peopleLayout.addView(imageView);
        if(!image.equals("")) globalContents.getImageLoader(image, imageView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View rootView;

        public Lodging lodging;

        public View indicator;
        public TextView textName;
        public TextView textDescription;
        public LinearLayout withLayout;
        public LinearLayout emptyLayout;
        public LinearLayout peopleLayout;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            rootView.setOnClickListener(this);

            indicator = view.findViewById(R.id.indicator);
            textName = (TextView) view.findViewById(R.id.textName);
            textDescription = (TextView) view.findViewById(R.id.textDescription);
            withLayout = (LinearLayout) view.findViewById(R.id.withLayout);
            emptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);
            peopleLayout = (LinearLayout) view.findViewById(R.id.peopleLayout);
        }

        /**
         * The click is forwarded only when a listener is registered. The holder is passed along so
         * the listener can read the clicked lodging.
         */
        @Override
        public void onClick(View view) {
            if(onClickListener != null) {
                onClickListener.onItemClick(view, this);
            }
        }

        public Context getContext() {
            return rootView.getContext();
        }
    }

}
