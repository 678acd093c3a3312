/*
 * Collects the text and at most one attachment for a new post and sends them through two bus round
 * trips. Picture and video results arrive in onActivityResult. showPicture and showVideo each keep
 * the new file and clear the other, so pictureFile and videoFile are never both set after either
 * runs. send posts an upload request when a file is set, and onFileUploaded turns the returned url
 * into a create request; with no file, send goes straight to createPost. The sending flag lets the
 * error handlers ignore failures while no post is in flight, and onFeedCreated saves the post
 * locally and closes the screen.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.FeedNewActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.FileService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a new feed post (FeedNewActivity): text, and a picture (taken or picked, then cropped) or
 * a video through TakePhotoOrPickImageHelper. The picture or video is sent first
 * (FileService.UploadFileEvent), then the post is created with its url (FeedService); the screen
 * closes once the post exists.
 */
public class FeedNewFragment extends Fragment {

    /**
     * Built in onCreate with this fragment; it starts the capture, pick and crop steps and holds
     * the cropped file that the crop listener reads.
     */
    private TakePhotoOrPickImageHelper helper;
    private EditText feedText;
    private ImageView feedPicture;
    private TextView feedVideo;
    private ProgressBar progressBar;
    private Button buttonPost;

    /**
     * The chosen attachment. createPost uses whichever of the two is set to decide whether the
     * uploaded url goes in the picture slot or the video slot.
     */
    private File pictureFile;
    private File videoFile;
    /**
     * The trimmed text from the last send, kept in a field because createPost may run later, after
     * the upload answer.
     */
    private String text;
    /**
     * True from setSending(true) in send until that attempt fails or the post is created; the
     * error handlers act only while it is true.
     */
    private boolean sending = false;

    public FeedNewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new TakePhotoOrPickImageHelper(this);
        // The host forwards configuration changes to its current fragment.
        ((ToolbarActivity) getActivity()).currentFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        activity.setToolbarTitle(getString(R.string.feed_new_title));
        activity.setToolbarSubtitle(getString(R.string.feed_new_subtitle));

        feedText = (EditText) view.findViewById(R.id.feedText);
        feedPicture = (ImageView) view.findViewById(R.id.feedPicture);
        feedVideo = (TextView) view.findViewById(R.id.feedVideo);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        buttonPost = (Button) view.findViewById(R.id.buttonPost);

        view.findViewById(R.id.buttonPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.checkPermissionAndTakeAPicture(FeedNewActivity.FEED_NEW_FRAG_TAKE_PICTURE_REQ_CODE);
            }
        });
        view.findViewById(R.id.buttonVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.checkPermissionAndTakeAVideo(FeedNewActivity.FEED_NEW_FRAG_TAKE_VIDEO_REQ_CODE);
            }
        });
        buttonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so upload and create answers reach this fragment
        // only while it is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture, pick or crop leaves the current attachment as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 9:
                // taken or picked: crop it
                helper.checkPermissionsAndHandleResultFromPicture(FeedNewActivity.FEED_NEW_FRAG_ACCESS_STORAGE_REQ_CODE_PICK, data);
                break;
            case 10:
                // Once the crop has been handled, the helper runs this listener, which previews
                // the cropped file held by the helper.
                helper.checkPermissionsAndHandleResultFromCrop(FeedNewActivity.FEED_NEW_FRAG_ACCESS_STORAGE_REQ_CODE_CROP, data,
                        new TakePhotoOrPickImageHelper.ResultFromCropListener() {
                            @Override
                            public void run(Activity activity) {
                                showPicture(helper.getCroppedImageFile());
                            }
                        });
                break;
            case 13:
            case 15:
                // recorded or picked video
                if (data != null && data.getData() != null) {
                    showVideo(data);
                }
                break;
        }
    }

    private void showPicture(File file) {
        // A missing or zero-length cropped file counts as a failure, and the earlier attachment
        // stays selected.
        if (file == null || file.length() == 0) {
            SnackbarHelper.make(getView(), R.string.feed_new_media_failed);
            return;
        }
        pictureFile = file;
        videoFile = null;
        feedVideo.setVisibility(View.GONE);
        feedPicture.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        feedPicture.setVisibility(View.VISIBLE);
    }

    /** The video is copied into the app's cache, so it can be sent as a file. */
    private void showVideo(Intent data) {
        // The millisecond timestamp in the name keeps each copy apart from earlier copies in the
        // cache.
        File file = new File(getActivity().getCacheDir(), "VID_" + System.currentTimeMillis() + ".mp4");
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the stream;
            // only the bytes actually read are written, since a read can fill part of the buffer.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException | NullPointerException e) {
            SnackbarHelper.make(getView(), R.string.feed_new_media_failed);
            return;
        }
        videoFile = file;
        pictureFile = null;
        feedPicture.setVisibility(View.GONE);
        feedVideo.setText(file.getName());
        feedVideo.setVisibility(View.VISIBLE);
    }

    private void send() {
        text = feedText.getText().toString().trim();
        // A post needs text or an attachment. Whitespace-only text is empty after trim, e.g. "   "
        // gives length 0 and the field shows the error.
        if (text.length() == 0 && pictureFile == null && videoFile == null) {
            feedText.setError(getString(R.string.feed_new_empty));
            return;
        }
        Person user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
        // With no signed-in user, an UnauthorizedEvent is posted and nothing is sent.
        if (user == null) {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            return;
        }
        // The button is disabled before any request goes out, so a second tap cannot start a
        // second upload.
        setSending(true);
        // The picture is taken first if both are set, although showPicture and showVideo keep only
        // one.
        File media = pictureFile != null ? pictureFile : videoFile;
        if (media != null) {
            // This fragment is the upload's extra, so only its own upload is taken up below.
            EventBus.getDefault().post(new FileService.UploadFileEvent(user.getTokenID(), media, this, getActivity()));
        } else {
            // A text-only post has no upload step, so the create request goes out at once with a
            // null url.
            createPost(null);
        }
    }

    private void createPost(String mediaUrl) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        // The url lands in exactly one slot, chosen by which file is set; for a text-only post
        // both slots get null. The user is read again here, not passed on from send.
        EventBus.getDefault().post(new FeedService.CreateFeedEvent(globalContents.getAuthenticatedUser(),
                globalContents.getCurrentEvent(), text,
                pictureFile != null ? mediaUrl : null, videoFile != null ? mediaUrl : null));
    }

    private void setSending(boolean sending) {
        this.sending = sending;
        // The button is disabled and the progress bar shown exactly while an attempt is in flight.
        buttonPost.setEnabled(!sending);
        progressBar.setVisibility(sending ? View.VISIBLE : View.GONE);
    }

    /**
     * Ends the attempt but keeps the text and attachment, so tapping post again retries with the
     * same content.
     */
    private void failed() {
        setSending(false);
        SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploaded(FileService.FileUploadedEvent ev) {
        // An upload posted with another extra belongs to another screen and is skipped.
        if (ev.extra != this) {
            return;
        }
        // The answer must carry a self object with a url key; otherwise the attempt fails before
        // any post is created.
        if (ev.response == null || ev.response.self == null || !ev.response.self.has("url")) {
            failed();
        } else {
            createPost(ev.response.self.get("url").getAsString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadError(FileService.FileUploadErrorEvent ev) {
        // The error event is not matched to this fragment's upload, so the sending flag is the
        // only filter; when no post is in flight the event is ignored.
        if (sending) {
            failed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedCreated(FeedService.FeedCreatedEvent ev) {
        // A response with no body counts as a failed create.
        Feed feed = ev.response.body();
        if (feed == null) {
            failed();
            return;
        }
        setSending(false);
        // The post is stored locally before the toast and the finish, while the activity is still
        // available as a context.
        feed.saveToBD(getActivity());
        ToastHelper.make(R.string.feed_new_sent, getActivity());
        getActivity().finish();
        GlobalContents.slideTransitionFinish(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasicFeedNetworkError(FeedService.BasicFeedNetworkError ev) {
        if (sending) {
            failed();
        }
    }
}
