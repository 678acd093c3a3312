package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.ImageView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app-wide state: the signed-in user and the company tool (both kept in preferences, so a
 * restart keeps them), the current event (kept for the session once stored), lecture and quiz,
 * and image loading.
 */
public class GlobalContents {

    private static final String PREFS = "globalContents";
    private static final String KEY_USER = "authenticatedUser";
    private static final String KEY_EVENT = "currentEvent";
    private static final String KEY_COMPANY = "companyTool";

    public static DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    private static GlobalContents globalContents;

    private Context context;
    private Person authenticatedUser;
    private boolean userLoaded;
    private Event currentEvent;
    private Lecture currentLecture;
    private Quiz currentQuiz;
    private CompanyTool companyTool;

    private GlobalContents() {
    }

    /** The one instance; the context may be null once any earlier call has given one. */
    public static synchronized GlobalContents getGlobalContents(Context context) {
        if (globalContents == null) {
            globalContents = new GlobalContents();
        }
        if (globalContents.context == null && context != null) {
            globalContents.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return globalContents;
    }

    private SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void store(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            if (value == null) {
                prefs.edit().remove(key).apply();
            } else {
                prefs.edit().putString(key, value).apply();
            }
        }
    }

    private <T> T load(String key, Class<T> type) {
        SharedPreferences prefs = prefs();
        String json = prefs == null ? null : prefs.getString(key, null);
        return json == null ? null : new Gson().fromJson(json, type);
    }

    /** The signed-in user, or null. */
    public Person getAuthenticatedUser() {
        if (authenticatedUser == null && !userLoaded && context != null) {
            authenticatedUser = load(KEY_USER, Person.class);
            userLoaded = true;
        }
        return authenticatedUser;
    }

    /** Sets (and stores) the signed-in user; null signs out. */
    public void setAuthenticatedUser(Person person) {
        authenticatedUser = person;
        userLoaded = true;
        store(KEY_USER, person == null ? null : new Gson().toJson(person));
    }

    public Event getCurrentEvent() {
        if (currentEvent == null && context != null) {
            currentEvent = load(KEY_EVENT, Event.class);
        }
        return currentEvent;
    }

    public void setCurrentEvent(Event event) {
        currentEvent = event;
    }

    /** Keeps the current event, so a restart opens it again. */
    public void storeCurrentEventForSession() {
        store(KEY_EVENT, currentEvent == null ? null : new Gson().toJson(currentEvent));
    }

    /** Forgets the current event, in memory and stored. */
    public void destroyCurrentEventForSession() {
        currentEvent = null;
        store(KEY_EVENT, null);
    }

    public void setCurrentLecture(Lecture lecture) {
        currentLecture = lecture;
    }

    public Quiz getCurrentQuiz() {
        return currentQuiz;
    }

    public void setCurrentQuiz(Quiz quiz) {
        currentQuiz = quiz;
    }

    /** The event screen announces itself; nothing here needs it yet, so it is not kept. */
    public void setEventActivity(EventActivity activity) {
    }

    /** The company tool loaded from the server, else the defaults. */
    public static CompanyTool getCompanyTool(Context context) {
        GlobalContents gc = getGlobalContents(context);
        if (gc.companyTool == null) {
            SharedPreferences prefs = gc.prefs();
            String json = prefs == null ? null : prefs.getString(KEY_COMPANY, null);
            gc.companyTool = json == null ? new CompanyTool() : CompanyTool.fromJson(json);
        }
        return gc.companyTool;
    }

    /** Sets (and stores) the company tool, e.g. CompanyTool.fromJson(the company JSON). */
    public static void setCompanyTool(Context context, CompanyTool tool) {
        GlobalContents gc = getGlobalContents(context);
        gc.companyTool = tool;
        gc.store(KEY_COMPANY, tool == null ? null : tool.toJson());
    }

    /**
     * Stand-in: the ad service is not rebuilt, so no advertisement is loaded or shown.
     */
    public void loadAdvertisement(Activity activity) {
        Log.d("GlobalContents", "advertisement: no ad service");
    }

    /** The image loader, configured on first use. */
    public ImageLoader getImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited() && context != null) {
            imageLoader.init(new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(defaultOptions)
                    .build());
        }
        return imageLoader;
    }

    /** Loads url into target; a null or empty url clears it. */
    public void getImageLoader(String url, ImageView target) {
        if (target == null) {
            return;
        }
        ImageLoader imageLoader = getImageLoader();
        if (url == null || url.length() == 0) {
            if (imageLoader.isInited()) {
                imageLoader.cancelDisplayTask(target);
            }
            target.setImageDrawable(null);
            return;
        }
        if (imageLoader.isInited()) {
            imageLoader.displayImage(url, target, defaultOptions);
        }
    }

    public static void setSwipeRefreshColors(SwipeRefreshLayout layout) {
        layout.setColorSchemeResources(R.color.primary, R.color.accent, R.color.primary_dark);
    }

    /** The animation for a screen opening. */
    public static void slideTransitionBegin(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /** The animation for a screen closing. */
    public static void slideTransitionFinish(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
