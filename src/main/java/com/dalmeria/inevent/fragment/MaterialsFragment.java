/*
 * Lists materials for either one lecture or the whole current event, lets the user filter them by
 * tag, and uploads a picked file as a new material. The lecture comes from a MaterialsActivity
 * host; with any other host it stays null and the event's materials are used. Loading runs through
 * RefreshMaterial, which starts on view creation and on each pull-to-refresh, stores each received
 * material in the database and toggles the empty and no-network views. Uploading is two chained
 * requests in one delegate: the file is sent first, its returned URL is then registered as a
 * material, and the list is reloaded.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MaterialsAdapter;
import com.dalmeria.inevent.adapter.ScheduleTrackAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class MaterialsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, InEventFragment {

   /**
    * The app's own SwipeRefreshLayout helper, given the ListView through setScrollView in
    * onCreateView.
    */
   private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
   private ListView listView;
   private MaterialsAdapter adapter;
   /**
    * noNetwork shows after a failed load; noMaterials shows after a successful load that returned
    * no items.
    */
   private View noNetwork, noMaterials;
   private ToolbarActivity mainActivity;
   private Person user;
   private Event event;
   private Lecture lecture;
   /**
    * Kept from onCreateOptionsMenu so the filter dialog can swap the filter icon.
    */
   private Menu menu;
   /**
    * Null means no tag filter; set from the filter dialog and handed to the adapter.
    */
   private Tag selectedTag = null;

   @Override
   public void onCreate(@Nullable final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);

      // GET GLOBAL CONTENTS
      GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);

      // REFS
      mainActivity = (ToolbarActivity) getActivity();
      // Only a MaterialsActivity host supplies a lecture; otherwise lecture stays null, and both
      // loading and uploading then target the event.
      if(mainActivity instanceof MaterialsActivity)
         lecture = ((MaterialsActivity)mainActivity).currentLecture;
      // user may be null, in which case the load and the file upload send a null token.
      user = globalContents.getAuthenticatedUser();
      event = globalContents.getCurrentEvent();
   }

   @Nullable @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_materials, null);
      listView = (ListView) rootView.findViewById(R.id.listView);
      mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
      noMaterials = rootView.findViewById(R.id.noMaterials);
      noNetwork = rootView.findViewById(R.id.noNetwork);

      mPullToRefreshLayout.setOnRefreshListener(this);
      mPullToRefreshLayout.setScrollView(listView);

      adapter = new MaterialsAdapter(mainActivity);
      listView.setAdapter(adapter);

      return rootView;
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      mainActivity.getSupportActionBar().setTitle(R.string.Materials);

      // Every newly created view starts a load, so the list is fetched again each time the view is
      // rebuilt.
      onRefresh();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Re-read from getActivity() on each resume, so the delayed task below uses the current
      // host.
      mainActivity = (ToolbarActivity) getActivity();
      if(mainActivity instanceof EventActivity) {
         // After a 200 ms delay the host's bottom bar is set to this fragment's tab, but only when
         // the host is an EventActivity with a bottom bar.
         new Handler(Looper.getMainLooper())
                 .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                       if(mainActivity != null) {
                          EventActivity eventActivity = (EventActivity)mainActivity;
                          if(eventActivity.bottomBar != null)
                             eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                       }
                    }
                 }, 200);
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.materials, menu);
      this.menu = menu;
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;
      switch (item.getItemId()) {
         case R.id.item_filter:
            filterTags();
            result = true;
            break;
         case R.id.item_upload:
            // Asks for any MIME type that can be opened as a stream; request code 10 is handled in
            // onActivityResult.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 10);
            result = true;
            break;
         default:
            result = super.onOptionsItemSelected(item);
      }
      return result;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
         case 10: {
            if (resultCode == Activity.RESULT_OK) {
               // A picked content:// URI has no file path; its bytes are copied to a file first.
               String pathWithoutFile = "content".equals(data.getData().getScheme()) ? copyToCache(data.getData()) : data.getData().getPath();
               // A null path means copyToCache failed and has already shown its snackbar, so no
               // upload starts.
               if (pathWithoutFile != null) beginUpload(pathWithoutFile);
            }
            break;
         }
      }
   }

   /** The picked content in a cache file under the name the picker shows; null when unreadable. */
   private String copyToCache(Uri uri) {
      // The last path segment is the fallback name when the provider gives no display name.
      String name = uri.getLastPathSegment();
      Cursor cursor = mainActivity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
      if (cursor != null) {
         if (cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
         cursor.close();
      }
      // getName() keeps only the final part of the name, so the copy lands directly in the cache
      // directory: a display name of "docs/report.pdf" becomes "report.pdf". A later pick with the
      // same name overwrites the earlier copy.
      File file = new File(mainActivity.getCacheDir(), new File(name).getName());
      try {
         // If openInputStream returns null, the read throws NullPointerException, which the catch
         // turns into the same snackbar and null result.
         InputStream in = mainActivity.getContentResolver().openInputStream(uri);
         OutputStream out = new FileOutputStream(file);
         byte[] buffer = new byte[8192];
         // Copies in 8 KB chunks until read returns -1 at the end of the stream.
         for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
         in.close();
         out.close();
      } catch (IOException | NullPointerException e) {
         SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
         return null;
      }
      return file.getPath();
   }

   private void beginUpload(String path) {
      // UploadFile.requestResults dismisses this dialog on every failure and on the second
      // response.
      final ProgressDialog progressDialog = new ProgressDialog(mainActivity);
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(getString(R.string.progress_please_wait));
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();

      // The upload name is the last path segment, so "/data/cache/report.pdf" gives "report.pdf".
      // A path made only of slashes splits to an empty array, and then the whole path is kept.
      String[] pathSegments = path.split("/");
      String nameFile = path;
      if (pathSegments.length > 0) {
         nameFile = pathSegments[pathSegments.length - 1];
      }
      // One instance handles both requests, and the uploading flag tells which response has
      // arrived.
      class UploadFile extends Delegate {
         /**
          * True while waiting for the file upload; cleared once the upload succeeds, so the next
          * response is treated as the material creation.
          */
         private boolean uploading = true;
         private String name;

         public UploadFile(String name, String filePath) {
            this.name = name;
            DefAPI api = new DefAPI(this);
            // Constructing the delegate sends the upload, and its response arrives in
            // requestResults.
            Material.uploadFile(name, filePath, user == null ? null : user.getTokenID(), api);
         }

         private void createMaterial(String url){
            DefAPI api = new DefAPI(this);
            // The extension is the text after the last dot: "slides.v2.pdf" gives "pdf". A name
            // without a dot uses the whole name, and "unknown" remains only when the split yields
            // no parts, as for "...".
            String[] nameParts = name.split("\\.");
            String ext = "unknown";
            if (nameParts.length > 0) {
               ext = nameParts[nameParts.length - 1];
            }
            // Without a lecture the material is created for the event; otherwise it is attached to
            // the lecture's activity ID.
            if (lecture == null) {
               Material.createForEvent(event.getEventID(), name, ext, url, user.getTokenID(), api);
            } else {
               Material.create(lecture.getActivityID(), name, ext, url, user.getTokenID(), api);
            }
         }

         @Override
         public void requestResults(boolean hasInternet, Response<String> response, JSONObject data, String failMessage) {
            // In the second phase the dialog closes first, whatever the response.
            if(!uploading) progressDialog.dismiss();
            if(uploading){
               if(hasInternet){
                  if (response.code() == 200) {
                     // Cleared before createMaterial is called, so the creation response lands in
                     // the else branch below.
                     uploading = false;
                     try {
                        // The stored file's URL is read from data[0].url of the upload response;
                        // if it is missing, the flow ends with a snackbar.
                        String locationData = data.getJSONArray("data").getJSONObject(0).getString("url");
                        createMaterial(locationData);
                     } catch (JSONException e) {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        progressDialog.dismiss();
                     }
                  } else if(response.code() == 413){
                     SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                     progressDialog.dismiss();
                  } else {
                     SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                     progressDialog.dismiss();
                  }
               } else {
                  SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                  progressDialog.dismiss();
               }
            } else {
               if (hasInternet) {
                  if (response.code() == 200) {
                     // A successful creation reloads the list so the new material appears.
                     onRefresh();
                  }else{
                     SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                     progressDialog.dismiss();
                  }
               } else {
                  SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                  progressDialog.dismiss();
               }
            }
         }

         @Override
         public Context getContext() {
            return null;
         }
      }

      // The constructor starts the upload, and no reference to the delegate is kept.
      new UploadFile(nameFile, path);
   }

   private void filterTags() {
      List<Tag> tags = new ArrayList<>();
      try {
         Dao<Tag, Integer> tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();
         // Only activity-type tags of the current event are offered; with none, an error snackbar
         // shows and no dialog opens. On SQLException the list stays empty and the dialog still
         // opens.
         tags = tagDao.queryBuilder().where().eq("eventID", event.getEventID()).and().eq("type", Tag.TYPE.activity).query();
         if (tags.size() == 0) {
            SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
            return;
         }
      } catch (SQLException e) {
         e.printStackTrace();
      }

      View dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_select_tags, null);
      final ListView listView = (ListView) dialogView.findViewById(R.id.list);

      final ScheduleTrackAdapter adapter = new ScheduleTrackAdapter(mainActivity, tags);
      final AlertDialog askTags = new AlertDialog.Builder(mainActivity)
              .setTitle(R.string.tagsDialogTitle)
              .setView(dialogView)
              .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialogInterface, int pos) {
                    // Checked positions can hold false entries, so the first true one is taken;
                    // single choice leaves at most one true. If none is true, selectedTag keeps
                    // its previous value.
                    SparseBooleanArray selected = listView.getCheckedItemPositions();
                    for (int i = 0; i < selected.size(); i++) {
                       int key = selected.keyAt(i);
                       if (selected.valueAt(i)){
                          selectedTag = adapter.getItem(key);
                          break;
                       }
                    }
                    MenuItem item = menu.findItem(R.id.item_filter);
                    // An id of -1 marks the "no tag" entry, which clears the filter
                    if(selectedTag != null && selectedTag.getId() == -1){
                       selectedTag = null;
                       item.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_empty));
                    } else {
                       item.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_filled));
                    }
                    // The fragment's materials adapter receives the chosen tag, not the dialog's
                    // adapter; null clears the filter.
                    MaterialsFragment.this.adapter.setSelectedTag(selectedTag);
                 }
              })
              .setCancelable(false)
              .create();

      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      listView.setAdapter(adapter);
      // The current tag's row is preselected, or position 0 when no filter is set.
      if(this.selectedTag != null)
         listView.setItemChecked(adapter.getItemPosition(selectedTag), true);
      else
         listView.setItemChecked(0, true);
      askTags.show();
   }

   @Override
   public void onRefresh() {
      // RefreshMaterial.requestResults turns the spinner off at its start, for any outcome.
      mPullToRefreshLayout.setRefreshing(true);
      // Constructing RefreshMaterial sends the request.
      new RefreshMaterial();
   }

   @Override
   public Tab.Type getType() {
      return Tab.Type.MATERIAL;
   }

   @Override
   public void onTabReSelect() {
      // Scrolls back to the top when the tab is selected again; listView is null until
      // onCreateView runs.
      if(listView != null)
         listView.smoothScrollToPosition(0);
   }

   /**
    * Delegate for one load request: its constructor sends the request, and requestResults applies
    * the response to the list and the status views.
    */
   private class RefreshMaterial extends Delegate {
      public RefreshMaterial() {
         DefAPI defAPI = new DefAPI(this);
         if (lecture == null) {
            // The tab opens without sign-in too; the server's 401 then shows the error state.
            Material.findForEvent(event.getEventID(), user == null ? null : user.getTokenID(), defAPI);
         } else {
            Material.find(lecture.getActivityID(), user == null ? null : user.getTokenID(), defAPI);
         }
      }

      @Override
      public void requestResults(boolean hasInternet, Response<String> response, JSONObject data, String failMessage) {
         mPullToRefreshLayout.setRefreshing(false);
         if(hasInternet){
            if (response.code() == 200) {
               try {
                  // Each item of data becomes a Material that is saved to the database and then
                  // listed. A JSON error partway through leaves the adapter unchanged and shows
                  // noNetwork.
                  JSONArray jsonArray = data.getJSONArray("data");
                  List<Material> dataList = new ArrayList<>();
                  for (int i = 0; i < jsonArray.length(); i++) {
                     Material material = new Material(jsonArray.getJSONObject(i));
                     material.saveToBD(mainActivity);
                     dataList.add(material);
                  }
                  adapter.setDataList(dataList);
                  // noMaterials changes only on success; the error paths leave it as it was and
                  // show noNetwork.
                  if (dataList.size() == 0) {
                     noMaterials.setVisibility(View.VISIBLE);
                  } else {
                     noMaterials.setVisibility(View.GONE);
                  }
                  noNetwork.setVisibility(View.GONE);
               } catch (JSONException e) {
                  e.printStackTrace();
                  SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                  noNetwork.setVisibility(View.VISIBLE);
               }
            } else {
               SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
               noNetwork.setVisibility(View.VISIBLE);
            }
         } else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            noNetwork.setVisibility(View.VISIBLE);
         }
      }

      @Override
      public Context getContext() {
         return getActivity();
      }

   }
}
