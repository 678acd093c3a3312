/*
 * Builds the sign-in screen inside SignInActivity. It picks a layout with social login buttons or
 * one without, depending on which login types the CompanyTool enables, and puts a
 * SignInFormFragment into the activity's bottom container. Facebook login goes through
 * SimpleFacebook, and the access token it returns is posted on the default EventBus. The reply
 * comes back to this fragment's subscribers, which save the user and start MainActivity, or show a
 * network error. LinkedIn and QR-code login hand off to other activities. The noSN flag is set
 * once in onCreateView and tells all later code whether the social buttons were inflated at all.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SignInWithLinkedInActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class SignInFragment extends Fragment {

	public final static String TAG = JoinFragment.class.getName();

	/**
	 * Host activity, cast once in onCreateView; the Facebook and LinkedIn handlers write fields on
	 * it and call methods that exist only on SignInActivity.
	 */
	private SignInActivity mainActivity = null;
	/**
	 * Progress dialog opened in the Facebook onLogin callback and closed by either sign-in event
	 * handler or by onDestroy; it stays null until the first Facebook login succeeds.
	 */
	private ProgressDialog dialog = null;
	private View loginFacebook, loginLinkedIn, loginQrCode;
	/**
	 * True when no social login is enabled; the three button fields then stay null, so every later
	 * use of them is guarded by this flag.
	 */
	private boolean noSN = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast throws ClassCastException if the fragment is hosted by any activity other than
		// SignInActivity.
		mainActivity = (SignInActivity) getActivity();
		// Get the view
		View rootView = null;
		CompanyTool companyTool = GlobalContents
				.getCompanyTool(getActivity());
		// Any one enabled login type selects the social layout; for example, QR code alone shows
		// that layout with only the QR button visible.
		if (companyTool.isFacebookLogin() || companyTool.isLinkedInLogin()
				|| companyTool.isQrCodeLogin()) {
			rootView = inflater.inflate(R.layout.fragment_signin_sn, container,
					false);
			// Set the login buttons
			loginFacebook = rootView.findViewById(R.id.buttonFacebook);
			loginLinkedIn = rootView.findViewById(R.id.buttonLinkedIn);
			loginQrCode = rootView.findViewById(R.id.buttonQrCode);

			TextView textDisclaimer = (TextView) rootView
					.findViewById(R.id.textDisclaimer);
			textDisclaimer.setText(getString(R.string.signInDisclaimer));

			// Buttons for disabled login types are removed from the layout instead of being made
			// invisible, so they take no space.
			if (!companyTool.isFacebookLogin())
				loginFacebook.setVisibility(View.GONE);

			if (!companyTool.isLinkedInLogin())
				loginLinkedIn.setVisibility(View.GONE);

			if (!companyTool.isQrCodeLogin())
				loginQrCode.setVisibility(View.GONE);

		} else {
			rootView = inflater.inflate(R.layout.fragment_signin_no_sn,
					container, false);
			// From here on the button fields are null; the listeners below and handleTypesOfSignIn
			// rely on this flag to skip them.
			noSN = true;
			// The separator belongs to the activity's layout, not this fragment's, so it is looked
			// up through the activity.
			mainActivity.findViewById(R.id.socialSeparator).setVisibility(
					View.GONE);
		}

		if (companyTool.isQrCodeLogin() && !noSN) {
			loginQrCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							ScannerActivity.class);
					intent.putExtra("type", ScannerActivity.TYPE.LOGIN);
					getActivity().startActivity(intent);
					// Finishing the sign-in activity means that leaving the scanner does not
					// return to this screen.
					getActivity().finish();
				}
			});
		}

		handleTypesOfSignIn(companyTool, noSN);

		// While the keyboard is shown, the top container is hidden and given weight 0 and the
		// bottom gets weight 1, so the form fills the space. Hiding the keyboard restores the 0.45
		// / 0.55 split.
		mainActivity.setOnKeyboardDisplayListener(new ToolbarActivity.OnKeyboardDisplayListener() {
			@Override
			public void onShow() {
				View containerTop = mainActivity.findViewById(R.id.containerTop);
				View containerBottom = mainActivity.findViewById(R.id.containerBottom);
				containerTop.setVisibility(View.GONE);
				mainActivity.findViewById(R.id.socialSeparator).setVisibility(View.GONE);

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) containerTop.getLayoutParams();
				// The weights only apply when the container sits in a LinearLayout that supplied
				// parameters; a null result leaves the layout unchanged.
				if(lp != null){
					lp.weight = 0;
					containerTop.setLayoutParams(lp);
				}

				lp = (LinearLayout.LayoutParams) containerBottom.getLayoutParams();
				if(lp != null){
					lp.weight = 1;
					containerBottom.setLayoutParams(lp);
				}
			}

			@Override
			public void onHide() {
				View containerTop = mainActivity.findViewById(R.id.containerTop);
				View containerBottom = mainActivity.findViewById(R.id.containerBottom);
				containerTop.setVisibility(View.VISIBLE);
				// The separator comes back only when the social layout is in use, because the
				// no-social branch hid it for good.
				if(!noSN){
					mainActivity.findViewById(R.id.socialSeparator).setVisibility(View.VISIBLE);
				}

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) containerTop.getLayoutParams();
				if(lp != null){
					lp.weight = 0.45f;
					containerTop.setLayoutParams(lp);
				}

				lp = (LinearLayout.LayoutParams) containerBottom.getLayoutParams();
				if(lp != null){
					lp.weight = 0.55f;
					containerBottom.setLayoutParams(lp);
				}
			}
		});

		// Shows the split layout that holds containerTop and containerBottom and hides the single
		// container, so the sign-in form added below is visible.
		mainActivity.findViewById(R.id.layoutSplitFragment).setVisibility(
				View.VISIBLE);
		mainActivity.findViewById(R.id.container).setVisibility(View.GONE);

		// Add the sign in form
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.containerBottom, new SignInFormFragment(),
						SignInFormFragment.TAG).commit();

		if (companyTool.isFacebookLogin() && !noSN) {
			// Call Facebook login
			loginFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Sets the activity's facebookLogin flag before SimpleFacebook starts its
					// login flow.
					mainActivity.facebookLogin = true;
					Permission[] permissions = new Permission[] { Permission.EMAIL };
					// The configuration is built on every click and set globally before
					// getInstance, so the instance always uses the Email permission and the app id
					// from resources.
					SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
							.setAppId(getString(R.string.fb_id))
							.setNamespace("com.dalmeria.inevent").setPermissions(permissions)
							.build();
					SimpleFacebook.setConfiguration(configuration);
					mainActivity.mSimpleFacebook = SimpleFacebook
							.getInstance(mainActivity);
					mainActivity.mSimpleFacebook.login(new OnLoginListener() {
						@Override
						public void onFail(String reason) {
							ToastHelper.make(R.string.toastAcceptPermissions,
									mainActivity);
						}

						@Override
						public void onLogin(String accessToken,
								List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
							// Sign in with the facebook access token
							dialog = ProgressDialog
									.show(mainActivity, "",
											getString(R.string.signInProgress),
											true);
							// The token goes to SignInService through EventBus, and the reply
							// arrives in onFacebookSignedInEvent below while the dialog is still
							// showing.
							EventBus.getDefault().post(
									new SignInService.FacebookDoSignInEvent(
											accessToken));
						}

						// No dialog has been opened at this point, so a cancelled login needs no
						// cleanup.
						@Override
						public void onCancel() {
						}

						@Override
						public void onException(Throwable throwable) {
							// An exception
							ToastHelper.make(R.string.toastNetworkError,
									mainActivity);
						}
					});
				}
			});
		}

		// Call LinkedIn login
		if (companyTool.isLinkedInLogin() && !noSN) {
			loginLinkedIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(mainActivity,
							SignInWithLinkedInActivity.class);

					// The result of this request is delivered to SignInActivity, not to this
					// fragment, because the activity starts it.
					mainActivity.startActivityForResult(intent, SignInActivity.REQUEST_LINKEDIN);
					mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none);
				}
			});
		}

		return rootView;
	}

	/**
	 * Delivered on the main thread, so the dialog and activity can be touched here. Only received
	 * while this fragment is registered, from onResume until onDestroy.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFacebookSignedInEvent(
			SignInService.FacebookSignedInEvent facebookSignedInEvent) {
		dialog.dismiss();
		
		// A response without a body is turned into FacebookSignInErrorEvent, which this same
		// fragment receives in onFacebookSignInErrorEvent; that handler dismisses the dialog again
		// and shows the network-error toast.
		if (facebookSignedInEvent.jsonResponse.body() != null) {
			ContentHelper ch = ContentHelper.getContentHelper(mainActivity);

			Person authenticatedPerson = new Person(facebookSignedInEvent.jsonResponse
					.body().self.getAsJsonObject());

			// Refresh the person for the current event, if any
			GlobalContents globalContents = GlobalContents
					.getGlobalContents(mainActivity);
			Event event = globalContents.getCurrentEvent();
			if (event != null)
				authenticatedPerson.refresh(event, mainActivity);
			
			// The device-binding request is posted before the user is stored locally; both use the
			// same Person object.
			EventBus.getDefault().post(new PersonService.BindDeviceEvent(authenticatedPerson, getActivity()));
			
			ch.insertAuthenticatedUser(
					authenticatedPerson,
					mainActivity);
			
			Intent intent = new Intent(mainActivity, MainActivity.class);
			// CLEAR_TOP together with NEW_TASK makes MainActivity the top screen, and finishing
			// this activity removes the sign-in screen from the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.startActivity(intent);
			mainActivity.finish();
		} else {
			EventBus.getDefault().post(new SignInService.FacebookSignInErrorEvent());
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFacebookSignInErrorEvent(
			SignInService.FacebookSignInErrorEvent facebookSignInErrorEvent) {
		// The dialog may never have been created, for example when this event follows a failed
		// sign-up path instead of a Facebook login.
		if (dialog != null) dialog.dismiss();
		ToastHelper.make(R.string.toastNetworkError, mainActivity);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (((ToolbarActivity)getActivity()).getSupportActionBar() != null) {
			((ToolbarActivity)getActivity()).getSupportActionBar()
					.setTitle(R.string.SignIn);
			((ToolbarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(
					true);
			((ToolbarActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(
					R.drawable.ic_action_navigation_arrow_back_inverted);
		}
		// Registered until the fragment is destroyed, so a sign-in response posted while the
		// screen is away still closes the dialog.
		EventBusHelper.register(EventBus.getDefault(), this);
	}

	@Override
	public void onDestroy() {
		// Unregistering first ensures no event handler runs while the dialog is being dismissed or
		// after the fragment is destroyed.
		EventBusHelper.unregister(EventBus.getDefault(), this);
		if (dialog != null) dialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Applies the CompanyTool flags to the button visibilities again. It does nothing when noSN is
	 * true, because no buttons were inflated.
	 */
	private void handleTypesOfSignIn(CompanyTool companyTool, boolean noSN) {
		if(!noSN){
			
			if (companyTool.isFacebookLogin())
				loginFacebook.setVisibility(View.VISIBLE);
			else
				loginFacebook.setVisibility(View.GONE);
	
			if (companyTool.isLinkedInLogin())
				loginLinkedIn.setVisibility(View.VISIBLE);
			else
				loginLinkedIn.setVisibility(View.GONE);
	
			if (companyTool.isQrCodeLogin())
				loginQrCode.setVisibility(View.VISIBLE);
			else
				loginQrCode.setVisibility(View.GONE);
		}
	
	}
	
	
}
