/*
 * Shows the current event's lodging list in a pull-to-refresh RecyclerView, fetching it through
 * EventBus messages and caching it in the local database. On resume the fragment registers on the
 * default bus and either requests fresh data or reads the cached rows, as UpdateManager decides
 * for the "lodging" key. A refresh posts a LodgingListEvent tagged with this class name. The
 * matching result event fills the adapter and re-posts the list as a LodgingSaveDBEvent, which
 * this same fragment saves on a background thread. Tapping a row opens LodgingInnerActivity, and
 * an OK result from it closes the host activity.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.LodgingInnerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LodgingAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.view.DividerItemDecoration;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingRoomsFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener {

   /**
    * Request code for LodgingInnerActivity; onActivityResult matches on it to decide whether to
    * finish the host.
    */
   public static final int REQ_ENROLLED = 12;
   private GlobalContents globalContents;
   private RecyclerRefreshLayout pullToRefreshLayout;
   private LodgingAdapter lodgingAdapter;

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Supplies the signed-in user's token and the current event ID that onRefresh sends with
      // each request.
      this.globalContents = GlobalContents.getGlobalContents(getActivity());
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_lodging, container, false);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      ((ToolbarActivity)getActivity()).getSupportActionBar().setTitle(R.string.lodgingTitle);

      lodgingAdapter = new LodgingAdapter();

      pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
      pullToRefreshLayout.setOnRefreshListener(this);

      RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
      LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());

      recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.divider));
      recyclerView.setItemAnimator(new DefaultItemAnimator());
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.setAdapter(lodgingAdapter);

      // Each tap passes the tapped row's lodging ID as the "lodgingID" extra, and the result comes
      // back through onActivityResult under REQ_ENROLLED.
      lodgingAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<LodgingAdapter.ViewHolder>() {
         @Override
         public void onItemClick(View view, LodgingAdapter.ViewHolder viewHolder) {
            Intent intent = new Intent(getActivity(), LodgingInnerActivity.class);
            intent.putExtra("lodgingID", viewHolder.lodging.getLodgingID());
            startActivityForResult(intent, REQ_ENROLLED);
         }
      });
   }

   @Override
   public void onResume() {
      super.onResume();
      // Registering here and unregistering in onPause means bus results reach this fragment only
      // while it is resumed.
      EventBusHelper.register(EventBus.getDefault(), this);

      // When an update is due the list comes from the network; otherwise the cached rows are shown
      // without a request.
      if(UpdateManager.shouldUpdate("lodging", getActivity())){
         onRefresh();
      }else{
         onLodgingLoadFromDB();
      }

   }

   @Override
   public void onPause() {
      super.onPause();
      EventBusHelper.unregister(EventBus.getDefault(), this);
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onLoadLodgingList(LodgingService.LodgingListResultEvent ev) {
      // Only results whose source equals this class name, as set in onRefresh, are handled, so
      // lists requested elsewhere are ignored.
      if(ev.source.equals(getClass().getName())){
         if(ev.response.body() != null) {
            lodgingAdapter.setDataList(ev.response.body());
            // The save goes through the bus so that onLodgingSave writes the rows on an ASYNC
            // background thread instead of the main thread.
            EventBus.getDefault().post(new LodgingSaveDBEvent(ev.response.body()));
         } else
            SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);

         if(pullToRefreshLayout != null)
            pullToRefreshLayout.setRefreshing(false);

      }
   }

   /**
    * Handles every error event without a source check. It falls back to cached rows only when the
    * adapter is empty, so a failed refresh keeps a list already on screen.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onLoadLodgingError(LodgingService.LodgingErrorEvent ev) {
      if(pullToRefreshLayout != null)
         pullToRefreshLayout.setRefreshing(false);

      SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);

      if(lodgingAdapter.getItemCount() == 0) {
         onLodgingLoadFromDB();
      }
   }

   /**
    * EventBus runs this on a background thread; each lodging in the event is written one at a
    * time.
    */
   @Subscribe(threadMode = ThreadMode.ASYNC)
   public void onLodgingSave(LodgingSaveDBEvent ev){
      for (Lodging lodging : ev.lodgingList) {
         lodging.saveToBD(getActivity());
      }
   }

   /**
    * Replaces the adapter contents with every cached lodging row; on SQLException the adapter
    * keeps what it already had.
    */
   public void onLodgingLoadFromDB(){
      try {
         Dao<Lodging, Integer> lodgingDao = ContentHelper.getDbHelper(getActivity()).getLodgingDao();
         List<Lodging> lodgingList = lodgingDao.queryForAll();

         lodgingAdapter.setDataList(lodgingList);

      } catch (SQLException e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onRefresh() {
      // The spinner stays on until onLoadLodgingList or onLoadLodgingError turns it off.
      pullToRefreshLayout.setRefreshing(true);
      EventBus.getDefault().post(new LodgingService.LodgingListEvent(globalContents.getAuthenticatedUser().getTokenID(),
              globalContents.getCurrentEvent().getEventID(), getClass().getName()));
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
         case REQ_ENROLLED: {
            // RESULT_OK from the lodging screen finishes the whole host activity, not just this
            // fragment.
            if (resultCode == Activity.RESULT_OK)
               getActivity().finish();
            break;
         }
      }
   }

   /**
    * Carries the received list from onLoadLodgingList to onLodgingSave.
    */
   public static class LodgingSaveDBEvent {
      List<Lodging> lodgingList;
      public LodgingSaveDBEvent(List<Lodging> lodgingList) {
         this.lodgingList = lodgingList;
      }
   }
}
