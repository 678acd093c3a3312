/*
 * Lists LodgingActivity.inviteList through a LodgingAdapter and leaves both actions to the host. A
 * tap starts LodgingInnerActivity for a result, passing the room's id and a reload flag, and an OK
 * result for that request finishes the host. The other button puts the host into loading and asks
 * it for the rooms.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.LodgingInnerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LodgingAdapter;
import com.dalmeria.view.DividerItemDecoration;

/**
 * The lodging invites of the signed-in user (LodgingActivity INVITES): the rooms in
 * LodgingActivity.inviteList. A room opens LodgingInnerActivity, where the invite is accepted;
 * "choose another" loads the rooms and goes on to the mode selector.
 */
public class LodgingInvitesFragment extends Fragment {

    public LodgingInvitesFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lodging_invites, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be a LodgingActivity, or the cast fails. The variable is final because the
        // click listeners below use it.
        final LodgingActivity activity = (LodgingActivity) getActivity();

        LodgingAdapter adapter = new LodgingAdapter();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, R.drawable.divider));
        recyclerView.setAdapter(adapter);
        // The host's list is handed to the adapter once, when the view is made.
        adapter.setDataList(activity.inviteList);
        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<LodgingAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, LodgingAdapter.ViewHolder viewHolder) {
                // Opens the tapped room by its id, with reload set to true.
                Intent intent = new Intent(getActivity(), LodgingInnerActivity.class);
                intent.putExtra("lodgingID", viewHolder.lodging.getLodgingID());
                intent.putExtra("reload", true);
                // Started from the fragment rather than the activity, so the result comes back to
                // this fragment's onActivityResult under REQ_ENROLLED.
                startActivityForResult(intent, LodgingRoomsFragment.REQ_ENROLLED);
            }
        });

        view.findViewById(R.id.buttonOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rooms answer (LodgingActivity.onLodgingListLoaded) checks the vacancy and
                // shows the selector.
                activity.setLoading(true);
                activity.loadRooms();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepted: the user has a room, so lodging is done.
        if (requestCode == LodgingRoomsFragment.REQ_ENROLLED && resultCode == Activity.RESULT_OK) {
            // Any other result, such as going back without accepting, leaves the invites on
            // screen.
            getActivity().finish();
        }
    }
}
