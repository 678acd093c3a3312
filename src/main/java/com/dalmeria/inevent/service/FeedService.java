/*
 * Handles the event feed through the bus: each request event runs on an EventBus background thread
 * that only enqueues a Retrofit call. Answers come back as result events holding the whole
 * Retrofit Response, after an UnauthorizedEvent when the status is 401. Loading the post list also
 * rewrites that event's cached posts in the database before the result is posted. Transport
 * failures of the post list, post creation, comment creation and comment report calls share
 * BasicFeedNetworkError, while a failed comment load posts FeedCommentsErrorEvent.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Loads and creates the event's feed posts, and loads, creates and reports the comments of a post,
 * for bus events.
 */
public class FeedService {

    private EventBus bus;
    private Calls calls;

    /**
     * Loads the event's posts; the answer replaces the event's rows of the Feed table before
     * FeedListLoadedEvent is posted.
     */
    public static class LoadFeedListEvent {
        public final Person person;
        public final Event event;
        /**
         * Needed so the callback can reach the database helper when it saves the received posts.
         */
        public final Context context;

        public LoadFeedListEvent(Person person, Event event, Context context) {
            this.person = person;
            this.event = event;
            this.context = context;
        }
    }

    /**
     * Posted for every HTTP answer; because the response is raw, a 401 or 500 arrives here with a
     * null body.
     */
    public static class FeedListLoadedEvent {
        public final Response<List<Feed>> response;

        public FeedListLoadedEvent(Response<List<Feed>> response) {
            this.response = response;
        }
    }

    /**
     * A new post: text, and the url of an uploaded picture or video (either may be null).
     */
    public static class CreateFeedEvent {
        public final Person person;
        public final Event event;
        public final String text;
        public final String picture;
        public final String video;

        public CreateFeedEvent(Person person, Event event, String text, String picture, String video) {
            this.person = person;
            this.event = event;
            this.text = text;
            this.picture = picture;
            this.video = video;
        }
    }

    public static class FeedCreatedEvent {
        public final Response<Feed> response;

        public FeedCreatedEvent(Response<Feed> response) {
            this.response = response;
        }
    }

    public static class LoadFeedCommentsEvent {
        public final Person person;
        public final Feed feed;

        public LoadFeedCommentsEvent(Person person, Feed feed) {
            this.person = person;
            this.feed = feed;
        }
    }

    public static class FeedCommentsLoadedEvent {
        public final Response<List<FeedComment>> response;

        public FeedCommentsLoadedEvent(Response<List<FeedComment>> response) {
            this.response = response;
        }
    }

    /**
     * Posted only when loading comments fails in transport; a server error arrives instead as
     * FeedCommentsLoadedEvent with a null body.
     */
    public static class FeedCommentsErrorEvent {
    }

    /**
     * A transport failure while loading or creating posts, or creating or reporting a comment.
     */
    public static class BasicFeedNetworkError {
    }

    public static class CreateFeedCommentEvent {
        public final Person person;
        public final Feed feed;
        public final String text;

        public CreateFeedCommentEvent(Person person, Feed feed, String text) {
            this.person = person;
            this.feed = feed;
            this.text = text;
        }
    }

    public static class FeedCommentCreatedEvent {
        public final Response<FeedComment> response;

        public FeedCommentCreatedEvent(Response<FeedComment> response) {
            this.response = response;
        }
    }

    public static class ReportFeedCommentEvent {
        public final Person person;
        public final FeedComment comment;

        public ReportFeedCommentEvent(Person person, FeedComment comment) {
            this.person = person;
            this.comment = comment;
        }
    }

    public static class FeedCommentReportedEvent {
        public final Response<JsonElement> response;

        public FeedCommentReportedEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public interface Calls {

        @GET("?action=feed.find")
        Call<List<Feed>> findFeeds(@Query("tokenID") String tokenID, @Query("eventID") int eventID);

        /**
         * Form-encoded: text, picture and video go in the body, and a null picture or video is
         * left out; tokenID and eventID stay in the query string.
         */
        @FormUrlEncoded
        @POST("?action=feed.create")
        Call<Feed> createFeed(@Query("tokenID") String tokenID, @Query("eventID") int eventID, @Field("text") String text,
                              @Field("picture") String picture, @Field("video") String video);

        @GET("?action=feed.comment.find")
        Call<List<FeedComment>> findComments(@Query("tokenID") String tokenID, @Query("feedID") int feedID);

        @FormUrlEncoded
        @POST("?action=feed.comment.create")
        Call<FeedComment> createComment(@Query("tokenID") String tokenID, @Query("feedID") int feedID, @Field("text") String text);

        /**
         * Reports a comment using only query parameters and no body; the answer is read as a
         * generic JsonElement.
         */
        @POST("?action=feed.comment.report")
        Call<JsonElement> reportComment(@Query("tokenID") String tokenID, @Query("feedCommentID") int feedCommentID);
    }

    public FeedService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    /**
     * A null person means a null token, so no tokenID is sent with the request.
     */
    private static String tokenOf(Person person) {
        return (person != null) ? person.getTokenID() : null;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeedListEvent(final LoadFeedListEvent ev) {
        calls.findFeeds(tokenOf(ev.person), ev.event.getEventID()).enqueue(new Callback<List<Feed>>() {
            @Override
            public void onResponse(Call<List<Feed>> call, Response<List<Feed>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Retrofit gives a body only for a 2xx answer, so error statuses, 401 included,
                // skip the save and keep the cache as it was.
                if (response.body() != null) {
                    // Saved before the post below, so a subscriber that reads the Feed table on
                    // FeedListLoadedEvent already sees the new rows.
                    saveFeeds(ev.context, ev.event, response.body());
                }
                bus.post(new FeedListLoadedEvent(response));
            }

            @Override
            public void onFailure(Call<List<Feed>> call, Throwable t) {
                // A failed list load deletes nothing, so the Feed table keeps whatever it already
                // held.
                bus.post(new BasicFeedNetworkError());
            }
        });
    }

    private static void saveFeeds(Context context, Event event, List<Feed> feeds) {
        try {
            Dao<Feed, Integer> feedDao = ContentHelper.getDbHelper(context).getFeedDao();
            DeleteBuilder<Feed, Integer> delete = feedDao.deleteBuilder();
            // Deletes only rows whose eventID column matches this event, so posts cached for other
            // events survive. For example, a 200 with an empty list empties this event's rows
            // only.
            delete.where().eq("eventID", event.getEventID());
            delete.delete();
            for (Feed feed : feeds) {
                // createOrUpdate keys on the Feed id, so a post repeated in the list ends up as
                // one row.
                feedDao.createOrUpdate(feed);
            }
        } catch (SQLException e) {
            // The failure is only printed; FeedListLoadedEvent is still posted with the server's
            // list, which may then differ from the table.
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeedEvent(CreateFeedEvent ev) {
        // ev.event must be non-null, since its id is read here; text, picture and video may each
        // be null and are then not sent.
        calls.createFeed(tokenOf(ev.person), ev.event.getEventID(), ev.text, ev.picture, ev.video).enqueue(new Callback<Feed>() {
            @Override
            public void onResponse(Call<Feed> call, Response<Feed> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Posted for every status; the created post is in the body only on a 2xx answer.
                bus.post(new FeedCreatedEvent(response));
            }

            @Override
            public void onFailure(Call<Feed> call, Throwable t) {
                bus.post(new BasicFeedNetworkError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeedCommentsEvent(LoadFeedCommentsEvent ev) {
        // The post's id, not the event's, selects the comments, so ev.feed must not be null.
        calls.findComments(tokenOf(ev.person), ev.feed.getFeedID()).enqueue(new Callback<List<FeedComment>>() {
            @Override
            public void onResponse(Call<List<FeedComment>> call, Response<List<FeedComment>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Any status other than 200 leaves the body null, which the screen reports.
                bus.post(new FeedCommentsLoadedEvent(response));
            }

            @Override
            public void onFailure(Call<List<FeedComment>> call, Throwable t) {
                bus.post(new FeedCommentsErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeedCommentEvent(CreateFeedCommentEvent ev) {
        calls.createComment(tokenOf(ev.person), ev.feed.getFeedID(), ev.text).enqueue(new Callback<FeedComment>() {
            @Override
            public void onResponse(Call<FeedComment> call, Response<FeedComment> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new FeedCommentCreatedEvent(response));
            }

            @Override
            public void onFailure(Call<FeedComment> call, Throwable t) {
                bus.post(new BasicFeedNetworkError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onReportFeedCommentEvent(ReportFeedCommentEvent ev) {
        // The result event carries the raw Response, so a subscriber must check code() to tell a
        // rejected report from an accepted one.
        calls.reportComment(tokenOf(ev.person), ev.comment.getFeedCommentID()).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new FeedCommentReportedEvent(response));
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new BasicFeedNetworkError());
            }
        });
    }
}
