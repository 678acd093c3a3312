package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Loads the event's schedule (activities and meetings, all of them or the user's own) and saves
 * it to the Lecture and Meeting tables, for bus events.
 */
public class LectureService {

    public static final String SELECTION_PERSONAL = "personal";
    public static final String SELECTION_ALL = "all";

    private EventBus bus;
    private Calls calls;

    /**
     * flag is kept but not sent: its only caller passes false and gives it no meaning.
     */
    public static class LoadLectureListEvent {
        public final Person user;
        public final Event event;
        public final boolean personal;
        public final boolean flag;

        public LoadLectureListEvent(Person user, Event event, boolean personal, boolean flag) {
            this.user = user;
            this.event = event;
            this.personal = personal;
            this.flag = flag;
        }
    }

    /**
     * Body: {"activities": [Lecture...], "meetings": [Meeting...]}.
     */
    public static class LectureMeetingListEvent {
        public final Response<JsonElement> response;

        public LectureMeetingListEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class LectureMeetingListSaveEvent {
        public final Response<JsonElement> response;
        public final boolean personal;
        public final Person user;
        public final Event event;
        public final Context context;

        public LectureMeetingListSaveEvent(Response<JsonElement> response, boolean personal, Person user, Event event, Context context) {
            this.response = response;
            this.personal = personal;
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    public static class LectureMeetingListSavedEvent {
    }

    public static class LectureErrorEvent {
    }

    public interface Calls {

        @GET("?action=activity.find")
        Call<JsonElement> findActivities(@Query("tokenID") String tokenID, @Query("eventID") int eventID, @Query("selection") String selection);
    }

    public LectureService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadLectureListEvent(LoadLectureListEvent ev) {
        String tokenID = (ev.user != null) ? ev.user.getTokenID() : null;
        // A guest has no personal schedule (the server answers 401): the schedule shows all.
        String selection = ev.personal && ev.user != null ? SELECTION_PERSONAL : SELECTION_ALL;
        calls.findActivities(tokenID, ev.event.getEventID(), selection).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 200) {
                    bus.post(new LectureMeetingListEvent(response));
                } else {
                    // The schedule resets its refresh state only on the error event, so any other
                    // status is reported as a failed load.
                    bus.post(new LectureErrorEvent());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new LectureErrorEvent());
            }
        });
    }

    /**
     * approved holds the user's enrolment: "1" enrolled, "0" waiting, "-1" not in the personal
     * schedule (the personal query keeps "1", or everything but "-1" when edits are blocked). A
     * personal load first sets "-1" on all of the event's activities and then stores those
     * received with the server's value. A general load keeps the value already stored, and a new
     * activity counts as enrolled only when the server says "1".
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLectureMeetingListSaveEvent(final LectureMeetingListSaveEvent ev) {
        JsonElement body = ev.response.body();
        if (body != null && body.isJsonObject()) {
            JsonObject json = body.getAsJsonObject();
            Gson gson = new Gson();
            final List<Lecture> lectures = json.has("activities") && json.get("activities").isJsonArray()
                    ? gson.<List<Lecture>>fromJson(json.get("activities"), new TypeToken<List<Lecture>>() {}.getType())
                    : new ArrayList<Lecture>();
            final List<Meeting> meetings = json.has("meetings") && json.get("meetings").isJsonArray()
                    ? gson.<List<Meeting>>fromJson(json.get("meetings"), new TypeToken<List<Meeting>>() {}.getType())
                    : new ArrayList<Meeting>();
            try {
                final Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(ev.context).getLectureDao();
                lectureDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (ev.personal) {
                            UpdateBuilder<Lecture, Integer> update = lectureDao.updateBuilder();
                            update.updateColumnValue("approved", "-1");
                            update.where().eq("eventID", ev.event.getEventID());
                            update.update();
                        }
                        for (Lecture lecture : lectures) {
                            if (!ev.personal) {
                                Lecture stored = lectureDao.queryForId(lecture.getActivityID());
                                if (stored != null) {
                                    lecture.setApproved(stored.getApproved());
                                } else if (!"1".equals(lecture.getApproved())) {
                                    lecture.setApproved("-1");
                                }
                            }
                            lecture.saveToBD(ev.context);
                        }
                        for (Meeting meeting : meetings) {
                            meeting.saveToBD(ev.context);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bus.post(new LectureMeetingListSavedEvent());
    }
}
