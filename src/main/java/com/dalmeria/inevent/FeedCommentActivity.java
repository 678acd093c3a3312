/*
 * Shows one feed post with its comment thread and lets the signed-in user add or report comments.
 * The post ID comes from the intent extra on first launch and from saved state after recreation.
 * The post itself is read from the local database, and the activity closes when the ID or the row
 * is missing. Loading, posting and reporting are requested by posting FeedService events on the
 * default EventBus. Their results come back as events handled on the main thread, which this
 * activity receives only while registered between onResume and onPause. The comment adapter is
 * built lazily on the first successful load and reused afterwards.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.FeedCommentAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TimeHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.FeedService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pull-to-refresh calls onRefresh. onRefresh also runs on every resume, so the thread is reloaded
 * each time the screen returns to the foreground.
 */
public class FeedCommentActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {
    private GlobalContents globalContents;
    private CompanyTool companyTool;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;
    private ListView listComments;
    private TextView sendComment;
    private EditText commentText;
    private Person user;
    private FeedCommentAdapter adapter;
    /**
     * Created for each send and dismissed when the creation result arrives. It cannot be closed by
     * touching outside it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set once in onCreate. Every later method reads it, and onSaveInstanceState saves its ID.
     */
    private Feed feed;
    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_feed_comments);
        // -1 marks a missing extra, since getIntExtra returns the default when the intent has no
        // feedID.
        int feedID = getIntent().getIntExtra("feedID", -1);

        // A first launch without an ID closes at once. On recreation the saved ID overrides the
        // intent extra, so a restored screen shows the post it saved in onSaveInstanceState.
        if (feedID == -1 && savedInstanceState == null) {
            Log.d("FeedCommentA", "FEEDID == -1 && SIS == NULL");
            finish();
            return;
        } else if (savedInstanceState != null) {
            feedID = savedInstanceState.getInt("feedID", -1);
            if (feedID == -1) {
                Log.d("FeedCommentA", "FEEDID == -1 && SIS != NULL");
                finish();
                return;
            }
        }

        // Looks the post up by its feedId column. queryForFirst yields null when no row matches,
        // which is handled below separately from a database error.
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(this);
            Dao<Feed, Integer> feedDao = dh.getFeedDao();
            feed = feedDao.queryBuilder().where().eq("feedId", feedID).queryForFirst();
        } catch (SQLException e) {
            finish();
            Log.d("FeedCommentA","FEEDID NON EXISTENT");
            return;
        }

        if (feed == null) {
            finish();
            Log.d("FeedCommentA","FEEDID NON EXISTENT " + feedID);
            return;
        }

        globalContents = GlobalContents.getGlobalContents(this);
        companyTool = GlobalContents.getCompanyTool(this);
        user = globalContents.getAuthenticatedUser();
        pullToRefreshLayout = findViewById(R.id.pullToRefreshLayout);
        listComments = findViewById(R.id.listComments);
        commentText = findViewById(R.id.commentText);
        sendComment = findViewById(R.id.sendComment);
        scrollView = findViewById(R.id.scrollView);

        pullToRefreshLayout.setOnRefreshListener(this);
        pullToRefreshLayout.setScrollView(scrollView);
        GlobalContents.setSwipeRefreshColors(pullToRefreshLayout);

        getSupportActionBar().setTitle(R.string.LectureComments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The screen view is recorded only when both a signed-in user and a current event are
        // known, because both supply IDs to the record.
        if (user != null && globalContents.getCurrentEvent() != null)
            tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "screen/feed/comment", user.getPersonID(), new Date().getTime()));

        initViews();

        // Sending fires on the finger-up of a touch rather than on a click. The touch is consumed
        // only on ACTION_UP.
        sendComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean consumed = false;
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    doSendComment();
                    consumed = true;
                }
                return consumed;
            }
        });
    }

    private void initViews() {
        ImageView personImage = findViewById(R.id.image);
        TextView personName = findViewById(R.id.name);
        TextView personHeadline = findViewById(R.id.headline);
        TextView title = findViewById(R.id.title);
        TextView text = findViewById(R.id.text);
        TextView date = findViewById(R.id.date);
        ImageView picture = findViewById(R.id.picture);
        View videoPlaceholder = findViewById(R.id.videoPlaceholder);
        TextView videoFrame = findViewById(R.id.videoFrame);
        View externalLayout = findViewById(R.id.externalLayout);
        ImageView externalPicture = findViewById(R.id.externalPicture);
        TextView externalTitle = findViewById(R.id.externalTitle);
        TextView externalUrl = findViewById(R.id.externalUrl);
        View layoutAction = findViewById(R.id.layoutAction);
        TextView actionTitle = findViewById(R.id.actionTitle);
        View layoutPersonalInformation = findViewById(R.id.layoutPersonalInformation);
        View layoutContent = findViewById(R.id.layoutContent);
        View layoutViaSocialMedia = findViewById(R.id.layoutViaSocialMedia);
        TextView waitingForApproval = findViewById(R.id.waitingForApproval);
        View controlsLayout = findViewById(R.id.controlsLayout);
        View buttonFeedOptions = findViewById(R.id.buttonFeedOptions);
        ImageView feedSocialMediaLogo = findViewById(R.id.feedSocialMediaLogo);
        TextView feedSocialMediaName = findViewById(R.id.feedSocialMediaName);

        buttonFeedOptions.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.GONE);

        // fill title and text
        layoutPersonalInformation.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.VISIBLE);

        // fill image
        personImage.setVisibility(View.VISIBLE);
        // Initials drawn from the author name serve as the avatar unless a remote image is later
        // loaded into the same view.
        personImage.setImageBitmap(InitialsDrawer.draw(this, feed.getName()));

        // social feed
        if (feed.getType().equals("feed")) {
            layoutViaSocialMedia.setVisibility(View.GONE);
            personHeadline.setVisibility(View.VISIBLE);
        } else {
            layoutViaSocialMedia.setVisibility(View.VISIBLE);
            personHeadline.setVisibility(View.GONE);
        }

        // available images
        if (!feed.getImage().equals("")) {
            globalContents.getImageLoader(feed.getImage(), personImage);
        }
        if (!feed.getPhoto().equals("")) {
            globalContents.getImageLoader(feed.getPhoto(), personImage);
        }

        if (feed.getType().equals("feed")) {
            personName.setText(feed.getName());
            personHeadline.setText(feed.getHeadline());
            // A headline that is just "@" after trimming carries no text. For example, " @ " hides
            // the headline, while "@team" shows it.
            if (feed.getHeadline().trim().equals("@"))
                personHeadline.setVisibility(View.GONE);
            else
                personHeadline.setVisibility(View.VISIBLE);
        } else if (feed.getType().equals("tw")) {
            // Every type other than "feed" and "tw" falls into the Facebook branch below.
            personName.setText("@" + feed.getUsername());
            feedSocialMediaLogo.setImageResource(R.drawable.twitter_logo);
            feedSocialMediaName.setText(R.string.on_twitter);
            feedSocialMediaName.setTextColor(getResources().getColor(R.color.md_material_blue_600));
        } else {
            personName.setText("@" + feed.getUsername());
            feedSocialMediaLogo.setImageResource(R.drawable.facebook_logo);
            feedSocialMediaName.setText(R.string.on_facebook);
            feedSocialMediaName.setTextColor(getResources().getColor(R.color.com_facebook_blue));
        }

        personName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Profile navigation is disabled for anonymous companies, and the touch is
                    // then left unconsumed.
                    if (!companyTool.isAnonymous()) {
                        Intent pI = new Intent(FeedCommentActivity.this, PersonActivity.class);
                        pI.putExtra("personID", feed.getPersonID());
                        startActivity(pI);

                        GlobalContents.slideTransitionBegin(FeedCommentActivity.this);
                        consumed = true;
                    }
                }
                return consumed;
            }
        });

        personImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!companyTool.isAnonymous()) {
                        Intent i = new Intent(FeedCommentActivity.this,
                                FullScreenSinglePhotoActivity.class);

                        // The full-screen viewer prefers image over photo. With neither set, the
                        // touch returns false without opening anything.
                        if (!feed.getImage().equals(""))
                            i.putExtra("photoUrl", feed.getImage());
                        else if (!feed.getPhoto().equals(""))
                            i.putExtra("photoUrl", feed.getPhoto());
                        else
                            return false;

                        i.putExtra("display", true);
                        startActivity(i);

                        consumed = true;
                    }
                }
                return consumed;
            }
        });

        waitingForApproval.setVisibility(View.GONE);

        if (feed.getTitle().equals(""))
            title.setVisibility(View.GONE);
        else {
            title.setVisibility(View.VISIBLE);
            title.setText(feed.getTitle());
        }

        // feed.getDate() holds epoch seconds as a decimal string, so it is scaled to milliseconds:
        // "1500000000" becomes 1500000000000 ms. Setting the time zone keeps that instant, and
        // zeroing seconds truncates it to the minute, so 10:15:42 becomes 10:15:00. TimeHelper
        // then turns it into a relative label.
        Calendar bDate = new GregorianCalendar();
        bDate.setTime(new Timestamp(Long.parseLong(feed.getDate()) * 1000));
        bDate.setTimeZone(TimeZone.getDefault());
        bDate.set(Calendar.SECOND, 0);
        date.setText(TimeHelper.fromNow(bDate.getTime(), this));

        text.setVisibility(View.VISIBLE);
        text.setText(feed.getText());

        // Deal with media (photo, picture or video)
        if (feed.getPicture().equals("")) {
            picture.setVisibility(View.GONE);
            if (!feed.getVideo().equals("")) {
                videoFrame.setVisibility(View.VISIBLE);
                videoPlaceholder.setVisibility(View.VISIBLE);
            } else {
                videoFrame.setVisibility(View.GONE);
                videoPlaceholder.setVisibility(View.GONE);
            }
        } else if (feed.getType().equals("feed")) {
            picture.setVisibility(View.VISIBLE);
            videoPlaceholder.setVisibility(View.GONE);
            picture.setImageResource(R.drawable.event_cover);
            globalContents.getImageLoader(feed.getPicture(), picture);
            if (!feed.getVideo().equals(""))
                videoFrame.setVisibility(View.VISIBLE);
            else
                videoFrame.setVisibility(View.GONE);
        } else {
            // A social post's picture goes into picture, not over the avatar.
            picture.setVisibility(View.VISIBLE);
            globalContents.getImageLoader(feed.getPicture(), picture);
        }

        // backlink
        if (feed.getExternalUrl().equals(""))
            externalLayout.setVisibility(View.GONE);
        else {
            // The backlink card appears only when a URL exists. Its title and picture are used as
            // given.
            externalLayout.setVisibility(View.VISIBLE);
            externalTitle.setText(feed.getExternalTitle());
            externalUrl.setText(feed.getExternalUrl());

            globalContents.getImageLoader(feed.getExternalPicture(), externalPicture);
        }

        // action
        if (feed.getActionUrl().equals("") || feed.getActionTitle().equals(""))
            layoutAction.setVisibility(View.GONE);
        else {
            layoutAction.setVisibility(View.VISIBLE);
            actionTitle.setText(feed.getActionTitle());
        }
    }

    /**
     * Texts shorter than three characters are rejected in place: "ok" (2) shows the error, while
     * "yes" (3) is sent. A valid text opens a blocking progress dialog and asks FeedService to
     * create the comment. The input is kept until the success event clears it.
     */
    private void doSendComment() {
        if (commentText.getText().toString().length() < 3)
            commentText.setError(getString(R.string.errTextTooShort));
        else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            EventBus.getDefault().post(new FeedService.CreateFeedCommentEvent(user, feed, commentText.getText().toString()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the ID is saved. onCreate re-reads the post from the database on recreation.
        outState.putInt("feedID", feed.getFeedID());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause ties event delivery to the foreground
        // screen.
        EventBusHelper.register(EventBus.getDefault(), this);

        globalContents = GlobalContents.getGlobalContents(this);
        // The signed-in user is re-read on every resume, so the requests below use whatever
        // account GlobalContents reports now.
        user = globalContents.getAuthenticatedUser();

        // listComments is normally bound in onCreate; this lookup covers the case where it is
        // still null.
        if (listComments == null)
            listComments = findViewById(R.id.listComments);

        // force the loading
        onRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentCreated(FeedService.FeedCommentCreatedEvent event) {
        // The dialog is dismissed first, so it closes on both success and failure.
        if (progressDialog != null)
            progressDialog.dismiss();

        if (event.response.body() != null) {
            // Successful Request
            // The input is cleared and the comment counted also before the list exists.
            commentText.setText("");
            feed.addComment();
            feed.saveToBD(this);
            if (adapter == null) {
                // no adapter yet, so fetch the data from server
                onRefresh();
            } else {
                adapter.addToDataList(event.response.body());
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                listComments.smoothScrollToPosition(adapter.getCount());
            }
        } else // network was not able to provide results
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentsLoaded(FeedService.FeedCommentsLoadedEvent event) {
        if (pullToRefreshLayout != null)
            pullToRefreshLayout.setRefreshing(false);

        if (event.response.body() != null) {
            // Successful Request
            if (adapter == null) {
                // Building up the adapter
                adapter = new FeedCommentAdapter(this);

                adapter.setAdapterClickListener(new FeedCommentAdapter.OnClickListener() {
                    @Override
                    public void onOptionsClick(final FeedComment feedComment, View options) {
                        PopupMenu popup = new PopupMenu(FeedCommentActivity.this, options);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_post_comment, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Report is the only action handled. Every item click returns
                                // true, so the menu treats it as consumed.
                                switch (item.getItemId()) {
                                    case R.id.action_report:
                                        EventBus.getDefault().post(new FeedService.ReportFeedCommentEvent(user, feedComment));
                                        break;
                                }
                                return true;
                            }
                        });

                        popup.show();
                    }

                    @Override
                    public void onPersonClick(FeedComment feedComment) {
                        // As in the post header, comment authors' profiles and photos stay closed
                        // for anonymous companies.
                        if (!companyTool.isAnonymous()) {
                            Intent pI = new Intent(FeedCommentActivity.this, PersonActivity.class);
                            pI.putExtra("personID", feedComment.getPersonID());
                            startActivity(pI);

                            GlobalContents.slideTransitionBegin(FeedCommentActivity.this);
                        }
                    }

                    @Override
                    public void onPersonPictureClick(FeedComment feedComment) {
                        if (!companyTool.isAnonymous()) {
                            Intent i = new Intent(FeedCommentActivity.this,
                                    FullScreenSinglePhotoActivity.class);

                            // A comment without an image opens nothing.
                            if (!feedComment.getImage().equals("")) {
                                i.putExtra("photoUrl", feedComment.getImage());
                                i.putExtra("display", true);
                                startActivity(i);
                            }
                        }
                    }
                });

                listComments.setAdapter(adapter);
            }

            adapter.setDataList(event.response.body());
        } else // network was not able to provide results
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentsError(FeedService.FeedCommentsErrorEvent event) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasicFeedNetworkError(FeedService.BasicFeedNetworkError event) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedCommentReportedEvent(FeedService.FeedCommentReportedEvent event) {
        // A report counts as successful when the response has a body. Then the report
        // acknowledgement is shown instead of the network error.
        if (event.response.body() != null) {
            SnackbarHelper.make(coordinatorLayout, R.string.alert_msg_report);
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner starts here, so pull-to-refresh and the calls from onResume and
        // feedCommentCreated all show it. feedCommentsLoaded stops it.
        pullToRefreshLayout.setRefreshing(true);
        // call the events service
        EventBus.getDefault().post(new FeedService.LoadFeedCommentsEvent(user, feed));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        switch (id) {
            // The up arrow behaves like back, including the slide-out transition.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
