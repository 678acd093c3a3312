/*
 * Checks the entered name, posts a ResetPasswordEvent on the bus and keeps a progress dialog open
 * until one of two answers arrives. The fragment listens only between onResume and onPause. Each
 * answer handler first dismisses the dialog, then either swaps the form for the confirmation text,
 * marks the field as not found, or shows a network error toast.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Password recovery (SignInActivity): the e-mail or username, from the String argument
 * EMAIL_EXTRA, and a request for a reset link; then its confirmation.
 */
public class ForgotPasswordFormFragment extends Fragment {

    /**
     * The full class name, com.dalmeria.inevent.fragment.ForgotPasswordFormFragment.
     */
    public static final String TAG = ForgotPasswordFormFragment.class.getName();
    /**
     * Key of the prefill argument read in onCreateView; when the key is missing, the field is set
     * to an empty string.
     */
    public static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    private EditText editUsername;
    private View layoutForm;
    private TextView textConfirmation;
    /**
     * Created for each request in requestReset and closed by dismissProgress; null until the first
     * request.
     */
    private ProgressDialog progressDialog;

    public ForgotPasswordFormFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        layoutForm = view.findViewById(R.id.layoutForm);
        textConfirmation = (TextView) view.findViewById(R.id.textConfirmation);
        editUsername = (EditText) view.findViewById(R.id.editUsername);
        // Without arguments the field is left as the layout makes it.
        if (getArguments() != null) {
            editUsername.setText(getArguments().getString(EMAIL_EXTRA, ""));
        }

        view.findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestReset();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        ((ToolbarActivity) getActivity()).setToolbarTitle(getString(R.string.forgot_password_title));
    }

    @Override
    public void onPause() {
        // Paired with the register in onResume.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    private void requestReset() {
        String username = editUsername.getText().toString().trim();
        // Names shorter than five characters after trim are refused locally, e.g. " abc " trims to
        // 3 characters and shows the error, and no request is sent.
        if (username.length() < 5) {
            editUsername.setError(getString(R.string.errUsernameInvalid));
            return;
        }
        // The dialog is shown before the post so that it already exists when an answer is
        // delivered and dismissProgress can close it.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.forgot_password_progress), true);
        EventBus.getDefault().post(new SignInService.ResetPasswordEvent(username));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetPasswordResponseEvent(SignInService.ResetPasswordResponseEvent ev) {
        dismissProgress();
        // Code 200 hides the form and shows the confirmation with the name carried back in the
        // event; 404 marks the field as an unknown user; any other code counts as a network error.
        if (ev.response.code() == 200) {
            layoutForm.setVisibility(View.GONE);
            textConfirmation.setText(getString(R.string.forgot_password_sent, ev.username));
            textConfirmation.setVisibility(View.VISIBLE);
        } else if (ev.response.code() == 404) {
            editUsername.setError(getString(R.string.forgot_password_not_found));
        } else {
            ToastHelper.make(R.string.toastNetworkError, getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetPasswordErrorEvent(SignInService.ResetPasswordErrorEvent ev) {
        dismissProgress();
        ToastHelper.make(R.string.toastNetworkError, getActivity());
    }

    private void dismissProgress() {
        // Does nothing when no dialog was made or when it is no longer showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
