package com.dalmeria.inevent.fragment;

import android.support.v4.app.Fragment;

/**
 * Unused screen; only its class name is read (SignInFragment.TAG).
 */
public class JoinFragment extends Fragment {

    public JoinFragment() {
    }
}
