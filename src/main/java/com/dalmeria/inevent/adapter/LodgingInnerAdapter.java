/*
 * Lists the people staying in one lodging, where each Data entry pairs a Person with whether their
 * place is confirmed. Confirmed people show their headline and unconfirmed people a
 * waiting-for-approval label. The open-profile control is hidden on the authenticated user's own
 * row. addAuthenticatedUser and removeAuthenticatedUser let the owner add or drop the current
 * user's entry, matched by person ID.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.view.Picture;

public class LodgingInnerAdapter extends BaseRecyclerAdapter<LodgingInnerAdapter.Data, LodgingInnerAdapter.ViewHolder> {

    /**
     * Fetched lazily on the first bind from the holder's context, since the adapter has no
     * constructor that takes a Context.
     */
    private GlobalContents globalContents = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_lodging_inner, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.person = dataList.get(position).person;

        if (globalContents == null)
            globalContents = GlobalContents.getGlobalContents(holder.getContext());

        // Rows are matched to the signed-in user by person ID, not by object identity.
        if(holder.person.getPersonID() == globalContents.getAuthenticatedUser().getPersonID())
            holder.layoutOpenProfile.setVisibility(View.GONE);
        // Recycled rows of other people get the control back.
        else holder.layoutOpenProfile.setVisibility(View.VISIBLE);

        holder.name.setText(holder.person.getName());

        // Both branches set both visibilities, so a recycled row never shows the headline and the
        // waiting label together.
        if(!dataList.get(position).confirmed) {
            holder.headline.setVisibility(View.GONE);
            holder.waitingForApproval.setVisibility(View.VISIBLE);
        } else {
            holder.headline.setText(holder.person.getHeadline());
            holder.headline.setVisibility(View.VISIBLE);
            holder.waitingForApproval.setVisibility(View.GONE);
        }

        // The initials bitmap is shown until the loader fills the picture. That only happens when
        // the person has a non-empty image URL.
        holder.image.setImageBitmap(InitialsDrawer.draw(holder.getContext(), holder.person.getName()));
        if(!holder.person.getImage().equals("")) globalContents.getImageLoader(holder.person.getImage(), holder.image);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View rootView;

        public Person person;

        public Picture image;
        public TextView name;
        public TextView headline;
        public TextView waitingForApproval;
        public View layoutOpenProfile;


        public ViewHolder(View view) {
            super(view);
            rootView = view;
            rootView.setOnClickListener(this);

            image = (Picture) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.name);
            headline = (TextView) view.findViewById(R.id.headline);
            waitingForApproval = (TextView) view.findViewById(R.id.waitingForApproval);
            layoutOpenProfile = view.findViewById(R.id.layoutOpenProfile);
        }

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


    /**
     * Value object pairing a person with their confirmation state for one row.
     */
    public static class Data {

        public Person person;
        public boolean confirmed;

        public Data(Person person, boolean confirmed) {
            this.person = person;
            this.confirmed = confirmed;
        }
    }


    /**
     * The authenticated user is always added as confirmed, through addToDataList.
     */
    public void addAuthenticatedUser(Person user) {
        addToDataList(new LodgingInnerAdapter.Data(user, true));
    }

    /**
     * Scans linearly for the first entry whose person ID matches. If none matches, i ends at the
     * list size and nothing is removed; with duplicate entries, only the first is removed.
     */
    public void removeAuthenticatedUser(Person user) {
        int i = 0;
        while(i < dataList.size() && dataList.get(i).person.getPersonID() != user.getPersonID()) i++;
        if(i < dataList.size()) dataList.remove(i);
    }
}
