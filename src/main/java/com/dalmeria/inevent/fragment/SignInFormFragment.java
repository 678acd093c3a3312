/*
 * Runs the sign-in form. The form checks the length of the username and password, shows a progress
 * dialog and posts a SignInEvent on the default EventBus instead of calling the network itself.
 * The result arrives on the main thread as a SignInResponseEvent or a SignInErrorEvent. A 200
 * reply stores the person as the signed-in user and restarts MainActivity. The other codes show
 * messages, and a 401 offers password recovery: the Snackbar action posts VerifyAccountEvent, and
 * the AccountFound and AccountNotFound replies both open the forgot-password form through
 * openForgotPasswordForm. The sign-up button is shown only when the company settings allow
 * registration.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignInFormFragment extends Fragment {
    public static final String TAG = SignInFormFragment.class.getName();

    private ProgressDialog progressDialog;
    private EditText editUsername;
    private EditText editPassword;
    private Button buttonNext;

    private ToolbarActivity mainActivity=null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_signin, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The activity is cast once here. The Snackbar and navigation code below uses it for its
        // coordinatorLayout and its view lookups.
        mainActivity=(ToolbarActivity) getActivity();

        editUsername = view.findViewById(R.id.editUsername);
        editPassword = view.findViewById(R.id.editPassword);

        buttonNext = view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        // When registration is off, the sign-up button is removed from the layout instead of being
        // disabled.
        if(!GlobalContents.getCompanyTool(getActivity()).isRegistration()){
            view.findViewById(R.id.buttonSignUp).setVisibility(View.GONE);
        }else
            view.findViewById(R.id.buttonSignUp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                          // Hides the split layout and shows the single container, so that the
                          // sign-up form replacing this one takes up the whole screen.
                          mainActivity.findViewById(R.id.layoutSplitFragment).setVisibility(View.GONE);
        mainActivity.findViewById(R.id.container).setVisibility(View.VISIBLE);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SignUpFormFragment(), SignUpFormFragment.TAG)
                .commit();
                }
            });
    }

    /**
     * This method is static and takes the activity and FragmentManager as parameters, so any
     * caller can open the form. The username is passed as the form's email argument so the field
     * starts filled in. The activity must contain the layoutSplitFragment and container views.
     */
    public static void openForgotPasswordForm(Activity activity,String userName, FragmentManager fragmentManager) {
        Fragment fragment = new ForgotPasswordFormFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ForgotPasswordFormFragment.EMAIL_EXTRA, userName);
        fragment.setArguments(bundle);

        activity.findViewById(R.id.layoutSplitFragment).setVisibility(View.GONE);
        activity.findViewById(R.id.container).setVisibility(View.VISIBLE);

        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment, ForgotPasswordFormFragment.TAG)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription lasts until the fragment is destroyed, so a reply that arrives while
        // the screen is away still closes the dialog.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Shows the home button with a cancel icon. The press is handled in onOptionsItemSelected.
        if(((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }
    }

    @Override
    public void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        // The dialog is closed here so its window does not outlive the fragment if no reply has
        // arrived.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    public void signIn() {
        boolean hasError = false;

        // Both fields are checked before any return, so both errors can show at once. For example,
        // the username "abcd" (4 characters) and the password "ab" (2 characters) each fail, and
        // nothing is posted.
        if (editUsername.getText().toString().length() < 5) {
            editUsername.setError(getString(R.string.errUsernameInvalid));
            hasError = true;
        }

        if (editPassword.getText().toString().length() < 3) {
            editPassword.setError(getString(R.string.errTextTooShort));
            hasError = true;
        }

        if (!hasError) {
            // Shows an indeterminate dialog with an empty title. It stays open until one of the
            // response handlers below closes it, or until onDestroy does.
            progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.signInProgress), true);
            EventBus.getDefault().post(new SignInService.SignInEvent(editUsername.getText().toString(), editPassword.getText().toString()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInResponseEvent(SignInService.SignInResponseEvent signInResponseEvent) {
        // The dialog is closed first, so it goes away on every reply, including one with no
        // response or no body.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editUsername, getActivity());

        // A null response leaves only the dialog and keyboard handled. No message is shown.
        if(signInResponseEvent.jsonResponse != null)
            switch (signInResponseEvent.jsonResponse.code()){
                case 200:
                    if(signInResponseEvent.jsonResponse.body() != null){
                        JsonObject result = signInResponseEvent.jsonResponse.body().self;
                        ContentHelper contentHelper = ContentHelper.getContentHelper(getActivity());

                        Person authenticatedPerson = new Person(result);
                        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());

                        Event event = globalContents.getCurrentEvent();

                        // The new person is refreshed against the current event only when an event
                        // has already been chosen.
                        if(event != null){
                            authenticatedPerson.refresh(event, getActivity());
                        }

                        // Device binding is posted before the user is stored, and both happen
                        // before the main screen is opened.
                        EventBus.getDefault().post(new PersonService.BindDeviceEvent(authenticatedPerson, getActivity()));

                        contentHelper.insertAuthenticatedUser(authenticatedPerson, getActivity());

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        // CLEAR_TOP together with NEW_TASK starts MainActivity on top of the task.
                        // Finishing this activity afterwards keeps Back from returning to the
                        // sign-in form.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                    break;
                case 400:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.text_forgot_password);
                    break;
                case 401:
                    editPassword.setError(getString(R.string.passwordIncorrect));

                    // Marks the password field and offers recovery. The action uses the username
                    // carried in the response event, not the current field text, so edits made
                    // after submitting do not change which account is checked.
                    SnackbarHelper.make(getView(), R.string.passwordIncorrect, R.string.toastRecoveryPassword, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new PersonService.VerifyAccountEvent(signInResponseEvent.username));
                        }
                    });
                    break;
                case 409:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
                    break;
                // Any code not handled above, including other 2xx and 5xx codes, gets the generic
                // network message.
                default:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInErrorEvent(SignInService.SignInErrorEvent signInErrorEvent) {
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editUsername, getActivity());

        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountFoundEvent(PersonService.AccountFoundEvent accountFoundEvent) {
        // Found and not-found accounts are both sent to the same forgot-password form, each with
        // its username.
        openForgotPasswordForm(mainActivity,accountFoundEvent.username,getFragmentManager());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountNotFoundEvent(PersonService.AccountNotFoundEvent accountNotFoundEvent) {
        openForgotPasswordForm(mainActivity,accountNotFoundEvent.username,getFragmentManager());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // Pops this fragment's own child back stack, then still hands the item to the
            // superclass.
            getChildFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }
}
