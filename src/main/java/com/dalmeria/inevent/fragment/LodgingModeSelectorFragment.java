/*
 * Two buttons that switch the host LodgingActivity to its ROOMS or PEOPLE screen. The roommate
 * button and the no-vacancy note both read hasAvailability once, when the view is made.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.R;

/**
 * Pick a room or a roommate (LodgingActivity SELECTOR). A roommate needs a room with two free
 * places, so that choice is offered only while LodgingActivity has found one (hasAvailability).
 */
public class LodgingModeSelectorFragment extends Fragment {

    public LodgingModeSelectorFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lodging_mode_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LodgingActivity activity = (LodgingActivity) getActivity();

        view.findViewById(R.id.buttonRooms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadScreen(LodgingActivity.SCREEN.ROOMS);
            }
        });

        View buttonPeople = view.findViewById(R.id.buttonPeople);
        // The button state and the note are set together from one flag, e.g. false disables People
        // and shows textNoVacancy. They are not updated if the flag changes while this view is
        // shown.
        buttonPeople.setEnabled(activity.hasAvailability);
        view.findViewById(R.id.textNoVacancy).setVisibility(activity.hasAvailability ? View.GONE : View.VISIBLE);
        buttonPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadScreen(LodgingActivity.SCREEN.PEOPLE);
            }
        });
    }
}
