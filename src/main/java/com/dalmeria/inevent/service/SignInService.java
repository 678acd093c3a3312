/*
 * Each handler makes one Retrofit call and posts exactly one event when the call completes. That
 * event is either a response event wrapping the whole Response or a body-less error event. No
 * handler here posts InEvent.UnauthorizedEvent or stores anything, so subscribers read the status
 * and body themselves. Requests arrive on EventBus background threads, and answers are posted on
 * the same bus.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Signs in, signs up, signs in with Facebook or LinkedIn and asks for a password reset, for bus
 * events. Every HTTP answer is handed on with its status, because the forms branch on it (a 401
 * here is a wrong password, not an expired session); only a transport failure gives the error
 * event.
 */
public class SignInService {

    /**
     * Every answer goes back on this bus.
     */
    private EventBus bus;
    private Calls calls;

    /**
     * Both values travel in the form-encoded POST body, not in the URL.
     */
    public static class SignInEvent {
        public final String username;
        public final String password;

        public SignInEvent(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Holds the full Response plus the username that was sent. body() is null for a non-2xx
     * status, such as a 401 for a wrong password, and the server's payload is then in errorBody().
     */
    public static class SignInResponseEvent {
        public final Response<JsonResponse> jsonResponse;
        public final String username;

        public SignInResponseEvent(Response<JsonResponse> jsonResponse, String username) {
            this.jsonResponse = jsonResponse;
            this.username = username;
        }
    }

    /**
     * Posted only when no HTTP answer arrived, such as when the network is down.
     */
    public static class SignInErrorEvent {
    }

    /**
     * All three values go as form fields to person.signUp.
     */
    public static class SignUpEvent {
        public final String name;
        public final String username;
        public final String password;

        public SignUpEvent(String name, String username, String password) {
            this.name = name;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Like SignInResponseEvent: the whole Response plus the username that was sent.
     */
    public static class SignUpResponseEvent {
        public final Response<JsonResponse> jsonResponse;
        public final String username;

        public SignUpResponseEvent(Response<JsonResponse> jsonResponse, String username) {
            this.jsonResponse = jsonResponse;
            this.username = username;
        }
    }

    public static class SignUpErrorEvent {
    }

    public static class FacebookDoSignInEvent {
        public final String accessToken;

        public FacebookDoSignInEvent(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    /**
     * Carries no username, unlike the password forms, so the account is known only from the
     * response.
     */
    public static class FacebookSignedInEvent {
        public final Response<JsonResponse> jsonResponse;

        public FacebookSignedInEvent(Response<JsonResponse> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class FacebookSignInErrorEvent {
        public FacebookSignInErrorEvent() {
        }
    }

    /**
     * The LinkedIn sign-in: the token SignInWithLinkedInActivity returned to SignInActivity.
     */
    public static class LinkedInDoSignInEvent {
        public final String accessToken;

        public LinkedInDoSignInEvent(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    /**
     * As with Facebook, body() is null unless the status is 2xx.
     */
    public static class LinkedInSignedInEvent {
        public final Response<JsonResponse> jsonResponse;

        public LinkedInSignedInEvent(Response<JsonResponse> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class LinkedInSignInErrorEvent {
    }

    /**
     * A password reset for the account with this e-mail or username (ForgotPasswordFormFragment).
     */
    public static class ResetPasswordEvent {
        public final String username;

        public ResetPasswordEvent(String username) {
            this.username = username;
        }
    }

    /** Posted for every HTTP answer: 200 sent, 404 no such account. */
    public static class ResetPasswordResponseEvent {
        public final Response<JsonElement> response;
        public final String username;

        public ResetPasswordResponseEvent(Response<JsonElement> response, String username) {
            this.response = response;
            this.username = username;
        }
    }

    /**
     * Posted only when the reset request gets no HTTP answer.
     */
    public static class ResetPasswordErrorEvent {
    }

    /**
     * Every call is a form-encoded POST, so credentials and access tokens go in the request body,
     * and none of them sends a tokenID.
     */
    public interface Calls {

        @FormUrlEncoded
        @POST("?action=person.signIn")
        Call<JsonResponse> signIn(@Field("username") String username, @Field("password") String password);

        @FormUrlEncoded
        @POST("?action=person.signUp")
        Call<JsonResponse> signUp(@Field("name") String name, @Field("username") String username, @Field("password") String password);

        @FormUrlEncoded
        @POST("?action=person.signIn.facebook")
        Call<JsonResponse> signInFacebook(@Field("accessToken") String accessToken);

        @FormUrlEncoded
        @POST("?action=person.signIn.linkedin")
        Call<JsonResponse> signInLinkedIn(@Field("accessToken") String accessToken);

        /**
         * Typed as a raw JsonElement, since subscribers go by the status.
         */
        @FormUrlEncoded
        @POST("?action=person.password.reset")
        Call<JsonElement> resetPassword(@Field("username") String username);
    }

    /**
     * The Calls proxy is built once for each service instance.
     */
    public SignInService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignInEvent(final SignInEvent ev) {
        calls.signIn(ev.username, ev.password).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // Posted for every status, 200 or not.
                bus.post(new SignInResponseEvent(response, ev.username));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new SignInErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignUpEvent(final SignUpEvent ev) {
        calls.signUp(ev.name, ev.username, ev.password).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new SignUpResponseEvent(response, ev.username));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new SignUpErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFacebookDoSignInEvent(FacebookDoSignInEvent ev) {
        calls.signInFacebook(ev.accessToken).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // A status other than 200 leaves the body null, which the fragment reports.
                bus.post(new FacebookSignedInEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new FacebookSignInErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkedInDoSignInEvent(LinkedInDoSignInEvent ev) {
        calls.signInLinkedIn(ev.accessToken).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // Any status, such as 401 or 500, is handed on here; only a transport failure
                // reaches the error event below.
                bus.post(new LinkedInSignedInEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new LinkedInSignInErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onResetPasswordEvent(final ResetPasswordEvent ev) {
        calls.resetPassword(ev.username).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Posted for any status, not only 200 and 404.
                bus.post(new ResetPasswordResponseEvent(response, ev.username));
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new ResetPasswordErrorEvent());
            }
        });
    }
}
