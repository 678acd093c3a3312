/*
 * Runs file transfers requested over an event bus. An upload wraps the file in a multipart body
 * sent to file.create; when a Context is supplied, a progress-reporting body drives a system
 * notification that later turns into a success or failure notice. The outcome is posted as
 * FileUploadedEvent or FileUploadErrorEvent. A download shows a cancellable progress dialog on the
 * main thread and builds a Retrofit instance wired to a progress listener. It then streams the
 * body into a file under external storage on an AsyncTask and posts FileDownloadedEvent,
 * FileDownloadErrorEvent or FileDownloadCanceledEvent. The progressDialog and singleCall fields
 * are shared by the handler, the listener, the cancel button and the callbacks.
 */
package com.dalmeria.inevent.service;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.ProgressRequestBody;
import com.dalmeria.inevent.helper.ProgressResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class FileService {

    /**
     * One id is used for the progress, success and failure notices, so each new notice replaces
     * the previous one instead of stacking.
     */
    public static final int UPLOAD_NOTIFICATION_ID = 2985922;
    private EventBus bus;
    private Calls calls;

    /**
     * A null context means no notification and a plain request body. extra is opaque to this class
     * and is handed back in FileUploadedEvent so the caller can match the result to its request.
     */
    public static class UploadFileEvent {
        public String tokenID = null;
        public File file = null;
        public Object extra = null;
        public Context context = null;

        public UploadFileEvent(String tokenID, File file, Context context) {
            this.tokenID = tokenID;
            this.file = file;
            this.context = context;
        }
        public UploadFileEvent(String tokenID, File file, Object extra, Context context) {
            this.tokenID = tokenID;
            this.file = file;
            this.extra = extra;
            this.context = context;
        }
    }

    public static class FileDownloadWithDialogEvent {
        public String inputUri = null;
        public String outputUri = null;
        public Context context = null;

        public FileDownloadWithDialogEvent(String inputUri, String outputUri, Context context) {
            this.inputUri = inputUri;
            this.outputUri = outputUri;
            this.context = context;
        }
    }

    /**
     * response may be null even on success, and extra is null when the short upload constructor
     * was used.
     */
    public static class FileUploadedEvent {
        public JsonResponse response = null;
        public Object extra = null;

        public FileUploadedEvent(JsonResponse response) {
            this.response = response;
        }

        public FileUploadedEvent(JsonResponse response, Object extra) {
            this.response = response;
            this.extra = extra;
        }
    }

    public static class FileDownloadedEvent {
        public String absPath = null;

        public FileDownloadedEvent(String absPath) {
            this.absPath = absPath;
        }
    }

    public static class FileUploadErrorEvent {
    }

    public static class FileDownloadErrorEvent {
    }

    public static class FileDownloadCanceledEvent {
    }

    /**
     * The company id is fixed into the upload path at compile time, so only the token and file
     * name vary per call.
     */
    public interface Calls {
        @Multipart
        @POST("?action=file.create&companyID=" + Constants.COMPANY_ID)
        Call<JsonResponse> upload(@Query("tokenID") String tokenID,
                                  @Query("name") String name,
                                  @Part MultipartBody.Part file);

        @Streaming
        @GET
        Call<ResponseBody> download(@Url String fileUrl);
    }

    /**
     * Created later on the main thread, so it can still be null when the first progress update or
     * a failure arrives; every use checks it first.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept as a field so the dialog's cancel button can reach the in-flight call.
     */
    private Call<ResponseBody> singleCall;

    public FileService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUploadFileEvent(final UploadFileEvent event) {

        Log.d("FileService","onUploadFileEvent begin");

        RequestBody requestFile;

        if (event.context != null) {
            final NotificationManager mNotifyManager =
                    (NotificationManager) event.context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The builder is captured by the progress callback and mutated on every update, so
            // successive notify calls reuse its title and icon.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(event.context)
                    .setContentTitle(event.context.getString(R.string.file_upload_title))
                    .setContentText(event.context.getString(R.string.file_upload_text))
                    .setSmallIcon(android.R.drawable.ic_popup_sync);

            requestFile =
                    ProgressRequestBody.create(new ProgressRequestBody.UploadCallbacks() {
                        @Override
                        public void onProgressUpdate(int percentage) {
                            Log.d("UploadCallback","onProgressUpdate "+percentage);
                            // Below 100 the bar shows percentage out of 100, e.g. 42 draws 42/100.
                            // At 100 the text and icon switch to "uploaded" and
                            // setProgress(0,0,false) removes the bar.
                            if (percentage < 100 ) {
                                builder.setProgress(100, percentage, false);
                                mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, builder.build());
                            }
                            else {
                                builder.setContentText(event.context.getString(R.string.file_uploaded_title))
                                        .setProgress(0,0,false);
                                builder.setSmallIcon(R.drawable.m_ic_action_accept_light);
                                mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, builder.build());
                            }
                        }
                    }, MediaType.parse("multipart/form-data"), event.file);
        }
        else {
            // Without a context nothing can show notifications, so the file is sent without
            // progress tracking.
            requestFile =
                    RequestBody.create(MediaType.parse("multipart/form-data"), event.file);
        }

        // The server receives the file under the form field "file"; the same file name is also
        // sent as the name query parameter.
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("file", event.file.getName(), requestFile);

        calls.upload(event.tokenID, event.file.getName(), body).enqueue(new Callback<JsonResponse>() {

            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                Log.d("FileService","onResponse");
                Log.d("FileService",response.message());
                // the raw response holds the request URL with the token, so only the status is logged
                Log.d("FileService",String.valueOf(response.code()));
                // A non-2xx answer is a failed upload: its notice replaces "uploaded".
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // A 2xx body may still be null, so subscribers must check response.
                if (response.body() != null && response.body().self != null) {
                    Log.d("FileService", response.body().self.toString());
                }
                // extra from the request is passed back unchanged.
                bus.post(new FileUploadedEvent(response.body(), event.extra));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                Log.d("FileService","onFailure");
                Log.d("FileService",String.valueOf(t.getMessage()));
                // Uses the upload id, so this notice replaces any progress or "uploaded" notice
                // already shown.
                if (event.context != null) {
                    // Exceptions while notifying are swallowed so the error event below is still
                    // posted.
                    try {
                        NotificationManager mNotifyManager =
                                (NotificationManager) event.context.getSystemService(Context.NOTIFICATION_SERVICE);

                        mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, new NotificationCompat.Builder(event.context)
                                .setContentTitle(event.context.getString(R.string.file_upload_failed_title))
                                .setContentText(event.context.getString(R.string.file_upload_failed_text))
                                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                .setProgress(0, 0, false).build());
                    }
                    catch (Exception e) {
                        // problem showing notifications
                    }
                }

                // Posted whether or not a notification could be shown.
                bus.post(new FileUploadErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDownloadFileEvent(final FileDownloadWithDialogEvent event) {

        if (event.context != null) {

            // The dialog must be created on the main looper, while this method runs on a bus pool
            // thread; the post returns before the dialog exists.
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(event.context);
                    progressDialog.setMessage(event.context.getString(R.string.downloadProgress));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Not cancelable by back or outside taps, so the Cancel button is the only way
                    // to abort and to post FileDownloadCanceledEvent.
                    progressDialog.setCancelable(false);
                    progressDialog.setProgress(0);
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            event.context.getString(R.string.buttonCancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Cancelling makes Retrofit report onFailure with isCanceled()
                                    // true, which that callback uses to avoid also posting an
                                    // error.
                                    if (singleCall != null && !singleCall.isCanceled()) {
                                        singleCall.cancel();
                                    }
                                    bus.post(new FileDownloadCanceledEvent());
                                }
                            });
                    progressDialog.show();
                }
            });
        }

        // The listener is passed in while building the Retrofit instance, so each download gets a
        // new one tied to this listener.
        singleCall = NetworkHelper.getRetrofitWithDownloadProgress(new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, int percentage, boolean done) {
                Log.d("DownloadCallback", "onProgressUpdate " + percentage);
                if (progressDialog != null) {
                    // percentage is passed to the dialog, whose maximum has not been changed from
                    // its default of 100.
                    progressDialog.setProgress(percentage);
                }
            }
        }).create(Calls.class).download(event.inputUri);

        singleCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {

                // After a cancel nothing is written or posted here; the cancel button has already
                // posted FileDownloadCanceledEvent.
                if (!call.isCanceled()) {
                    // The copy runs in doInBackground, and onPostExecute dismisses the dialog on
                    // the main thread when it ends.
                    new AsyncTask<String, String, String>() {
                        @Override
                        protected String doInBackground(String... strings) {

                            // For example outputUri "docs/a.pdf" resolves to docs/a.pdf under
                            // external storage, and mkdirs creates "docs" if it is missing.
                            File file = new File(Environment.getExternalStorageDirectory(), event.outputUri);
                            file.getParentFile().mkdirs();

                            if (response.body() != null) {
                                // Each pass writes only the read count of bytes from the 4 KB
                                // buffer; read returns -1 at end of stream, which ends the loop.
                                byte[] fileReader = new byte[4096];
                                InputStream inputStream = null;
                                FileOutputStream outputStream = null;

                                try {
                                    inputStream = response.body().byteStream();
                                    outputStream = new FileOutputStream(file);

                                    while (true) {
                                        int read = inputStream.read(fileReader);

                                        if (read == -1) {
                                            break;
                                        }

                                        outputStream.write(fileReader, 0, read);
                                    }

                                    inputStream.close();
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // On a read or write error both streams are closed and the
                                    // early return skips FileDownloadedEvent; onPostExecute still
                                    // runs and dismisses the dialog.
                                    response.body().close();
                                    if (outputStream != null) try { outputStream.close(); } catch (IOException ignored) { }
                                    bus.post(new FileDownloadErrorEvent());
                                    return null;
                                }

                                // Carries the absolute path so subscribers can open the file
                                // without knowing the storage root.
                                bus.post(new FileDownloadedEvent(file.getAbsolutePath()));

                            } else {
                                // A null body, as Retrofit gives for non-2xx responses, is
                                // reported as a download error.
                                bus.post(new FileDownloadErrorEvent());
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }.execute();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The failure path dismisses the dialog here because no AsyncTask runs to do it.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A cancel also lands here, but the button already posted
                // FileDownloadCanceledEvent, so no error is added.
                if (!call.isCanceled()) {
                    bus.post(new FileDownloadErrorEvent());
                }
            }
        });
    }
}
