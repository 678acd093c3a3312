/*
 * Shows the sign-up form (name, username, password), checks it locally and posts a SignUpEvent on
 * the default EventBus. The reply comes back as a SignUpResponseEvent or a SignUpErrorEvent and is
 * handled on the main thread while the fragment is resumed. A 200 reply with a body refreshes the
 * new person for the current event, binds it to the device, saves it as the authenticated user and
 * replaces the sign-in task with MainActivity. openSignUpForm is the entry point and passes a
 * prefilled username through the arguments.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignUpFormFragment extends Fragment {

    public final static String TAG = SignUpFormFragment.class.getName();
    /**
     * Argument key for the username typed on the previous form; it is read back in onCreateView.
     */
    public static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    private ToolbarActivity mainActivity = null;
    private EditText editName, editUsername, editPassword;
    /**
     * Created in signUp and dismissed by whichever reply handler runs first; it stays null until
     * the form passes validation.
     */
    private ProgressDialog progressDialog;
    private Button buttonNext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Retorna a view para este fragmento
        View view = inflater.inflate(R.layout.dialog_signup, container, false);
        mainActivity = (ToolbarActivity) getActivity();

        editName = (EditText) view.findViewById(R.id.editName);
        editUsername = (EditText) view.findViewById(R.id.editUsername);
        editPassword = (EditText) view.findViewById(R.id.editPassword);
        buttonNext = (Button) view.findViewById(R.id.buttonNext);

        // The username field is prefilled only when a non-empty value was passed; missing or empty
        // arguments leave it blank.
        if(getArguments() != null && !getArguments().isEmpty()){
            String emailExtra = getArguments().getString(EMAIL_EXTRA, "");

            if(emailExtra != null && !emailExtra.isEmpty()){
                editUsername.setText(emailExtra);
            }
        }

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
        
        SoftKeyboardHelper.showKeyboardEditText(editName, getActivity());

        return view;
    }

    /**
     * Replaces the content of R.id.container and adds the change to the back stack, so Back
     * returns to the form that opened sign-up. The tag and back-stack name are taken from
     * ForgotPasswordFormFragment.TAG.
     */
    public static void openSignUpForm(String userName, FragmentManager manager){

        Fragment fragment = new SignUpFormFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EMAIL_EXTRA, userName);
        fragment.setArguments(bundle);

        manager.beginTransaction()
                .replace(R.id.container,
                        fragment,
                        ForgotPasswordFormFragment.TAG)
                .addToBackStack(ForgotPasswordFormFragment.TAG)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are only received between onResume and onPause, so a reply posted while the
        // fragment is paused does not reach these handlers.
        EventBusHelper.register(EventBus.getDefault(), this);
        if (((ToolbarActivity)getActivity()).getSupportActionBar() != null) {
            ((SignInActivity)getActivity()).setToolbarTitle(getString(R.string.buttonSignUp));
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    private void signUp(){

        // Both checks always run, so both fields can show their errors at once. For example,
        // username "ab" (2 < 5) and password "12" (2 < 3) both get an error and nothing is sent.
        boolean err = false;

        // The username needs at least 5 characters and the password at least 3.
        if (editUsername.getText().toString().length() < 5) {
            editUsername.setError(getString(R.string.errUsernameInvalid));
            err = true;
        }

        if (editPassword.getText().toString().length() < 3) {
            editPassword.setError(getString(R.string.errTextTooShort));
            err = true;
        }

        if(!err){
            progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.signUpProgress), true);
            // Field values are sent exactly as typed; the name field is never checked, so it may
            // be empty.
            EventBus.getDefault().post(new SignInService.SignUpEvent(editName.getText().toString(), editUsername.getText().toString(), editPassword.getText().toString()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignUpResponseEvent(final SignInService.SignUpResponseEvent signUpResponseEvent) {
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // The keyboard is hidden on every reply, including a null response that shows no message.
        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());

        // A null response only dismisses the dialog and hides the keyboard; no toast or snackbar
        // is shown.
        if(signUpResponseEvent.jsonResponse != null){
            switch (signUpResponseEvent.jsonResponse.code()){
                case HttpURLConnection.HTTP_OK:
                    // A 200 reply without a body does nothing more, and the user stays on the
                    // form.
                    if(signUpResponseEvent.jsonResponse.body() != null){
                        JsonObject body = signUpResponseEvent.jsonResponse.body().self;

                        // Save user to local db
                        ContentHelper ch = ContentHelper.getContentHelper(getActivity());
                        Person authenticatedPerson = new Person(body);

                        // Refresh the person for the current event, if any
                        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
                        Event event = globalContents.getCurrentEvent();
                        if (event != null) authenticatedPerson.refresh(event, getActivity());

                        // Bind person to device
                        EventBus.getDefault().post(new PersonService.BindDeviceEvent(authenticatedPerson, getActivity()));

                        ch.insertAuthenticatedUser(authenticatedPerson, getActivity());

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                        getActivity().finish();

                    }
                    break;
                // 406 means the username already exists. The snackbar action opens the
                // forgot-password form with the username carried in the event, not the text
                // currently in the field.
                case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                    SnackbarHelper.make(getView(), R.string.toastUsernameAlreadyExists, R.string.toastRecoveryPassword, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SignInFormFragment.openForgotPasswordForm(mainActivity, signUpResponseEvent.username, getFragmentManager());
                        }
                    });
                    break;
                // 409 is reported to the user as empty fields.
                case HttpURLConnection.HTTP_CONFLICT:
                    ToastHelper.make(R.string.toastEmptyFields, getActivity());
                    break;
                // Any other status code, such as 500, shows the generic network-error toast.
                default:
                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignUpErrorEvent(SignInService.SignUpErrorEvent signUpErrorEvent) {
        // This is the transport-failure path; it gives the same cleanup and toast as the default
        // response case.
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());

        ToastHelper.make(R.string.toastNetworkError, getActivity());
    }
}
