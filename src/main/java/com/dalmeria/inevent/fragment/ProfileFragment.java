/*
 * Shows the signed-in user's name, headline, picture and QR code. The layout is inflated once in
 * onCreateView and filled in onResume from GlobalContents, whose authenticated user supplies every
 * value.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.view.Picture;

/**
 * The signed-in user's profile: picture, name, headline and QR code. It is read again on every
 * resume, so an edit shows on return.
 */
public class ProfileFragment extends Fragment {

    public ProfileFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Person user = globalContents.getAuthenticatedUser();
        // With no view or no signed-in user nothing is filled in, and the layout keeps whatever it
        // already shows. A null name or headline is shown as empty text.
        if (view == null || user == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.personName)).setText(user.getName() == null ? "" : user.getName());
        ((TextView) view.findViewById(R.id.personHeadline)).setText(user.getHeadline() == null ? "" : user.getHeadline());
        // The picture and the QR code are loaded by URL through the shared image loader into their
        // views.
        globalContents.getImageLoader(user.getImage(), (Picture) view.findViewById(R.id.personPicture));
        globalContents.getImageLoader(user.getQRCode(), (ImageView) view.findViewById(R.id.personQrCode));
    }
}
