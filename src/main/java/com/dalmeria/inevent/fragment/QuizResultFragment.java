/*
 * Shows the answer counts for the quiz held as current in GlobalContents, and reloads them
 * whenever the list is pulled down or the refresh menu item is tapped. Each reload builds a
 * GetResults delegate, whose constructor sends the request. The reply comes back to
 * requestResults, which replaces the quiz field with the parsed copy, orders its options by votes
 * and fills the adapter and the question text. The view has to be inflated before the first
 * reload, because the reply handler stops the pull-to-refresh spinner that elaborateView looks up.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuizResultAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class QuizResultFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	
    private GlobalContents globalContents;
    private ToolbarActivity mainActivity=null;
    
    private Quiz quiz=null;
    private View rootView=null;
    private LayoutInflater inflater=null;
    private ViewGroup container=null;
    
    private TextView textQuiz;
    
    private QuizResultAdapter resultAdapter=null;
    private ListView resultList=null;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The host activity is captured before super.onCreate so that later callbacks have it for
		// toasts, the title and finishing the screen.
		mainActivity=(ToolbarActivity) getActivity();
		super.onCreate(savedInstanceState);
		
		this.setHasOptionsMenu(true);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		this.globalContents=GlobalContents.getGlobalContents(mainActivity);
		this.quiz=globalContents.getCurrentQuiz();
    	
		// With no current quiz there is nothing to query, so the whole activity is closed and no
		// view is returned.
		if(this.quiz==null){
			ToastHelper.make(R.string.toastActivityInexistent,mainActivity);
			mainActivity.finish();
			return null;
		}
    	
		this.inflater=inflater;
		this.container=container;
    	
		mainActivity.getSupportActionBar().setTitle(getString(R.string.Answers));
		
		return elaborateView();
    }
    
    private View elaborateView(){
		// The fragment keeps the inflater and container so that this method can build the view
		// after onCreateView has checked the quiz.
		this.rootView=inflater.inflate(R.layout.fragment_quiz_result,container,false);
    	
		this.mPullToRefreshLayout=(com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		this.mPullToRefreshLayout.setOnRefreshListener(this);
		this.mPullToRefreshLayout.setScrollView((ScrollView) rootView.findViewById(R.id.scrollView));
		
		this.resultList=(ListView) rootView.findViewById(R.id.listView);
		this.resultAdapter=new QuizResultAdapter(mainActivity);
		this.resultList.setAdapter(resultAdapter);
		
		this.textQuiz=(TextView) rootView.findViewById(R.id.textQuiz);
		
		// Loads the results straight away instead of waiting for the first pull.
		onRefresh();
    	
		return rootView;
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		// Clears the menu so that only the refresh action is shown on this screen.
		menu.clear();
    	
		inflater.inflate(R.menu.refresh,menu);
		super.onCreateOptionsMenu(menu,inflater);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Both branches fall through to the superclass call, so the item is still passed on after
		// it is handled here.
		case android.R.id.home:
			mainActivity.finish();
			break;
			
		case R.id.action_refresh:
			onRefresh();
			break;
		}
    	
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {
		mPullToRefreshLayout.setRefreshing(true);		
	
		new GetResults();
	}
    
    class GetResults extends Delegate{
		private DefAPI api=new DefAPI(this);
		
		public GetResults(){
			// The request carries the signed-in user's token and the quiz ID as a string. The
			// DefAPI it goes through was built with this delegate, so the reply is delivered to
			// requestResults below.
			Quiz.get(globalContents.getAuthenticatedUser().getTokenID(),String.valueOf(quiz.getQuizID()),api);
		}

		@Override
		public void requestResults(boolean hasInternet,Response<String> response,JSONObject json,String param){
			if(hasInternet){
				switch(response.code()) {
				case 200:
					try {
						// Only the first element of the data array is read, as the quiz with its
						// options.
						JSONObject quizObj=json.getJSONArray("data").getJSONObject(0);

						quiz=new Quiz(quizObj);
						List<Quiz.Option> optionsList=quiz.getOptionList();

						// Most voted options first
						Collections.sort(optionsList,new Comparator<Quiz.Option>() {
							@Override
							public int compare(Quiz.Option leftSide,Quiz.Option rightSide){
								// Sorts by count in descending order. For counts 3 and 7,
								// compare(3, 7) returns 7 - 3 = 4, so the option with 7 votes
								// comes first.
								return rightSide.count-leftSide.count;
							}
						});

						// The null checks keep a reply that arrives before the views are bound
						// from failing.
						if(resultAdapter!=null) {
							resultAdapter.setItems(quiz.getOptionList());
						}

						if(textQuiz!=null) {
							textQuiz.setText(quiz.getText());
						}
					} catch (JSONException e) {
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
						e.printStackTrace();
					}
					break;

				// A 401 reply means the token was refused. The UnauthorizedEvent is posted for
				// whichever subscriber handles signing out.
				case 401:
					ToastHelper.make(R.string.toastPleaseSignInAgain,mainActivity);
					EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
					break;

				default:
					ToastHelper.make(R.string.toastCantSynchronize,mainActivity);
					break;
				}
			}else{
				ToastHelper.make(R.string.toastCantSynchronize,mainActivity);
			}

			// The spinner is turned off after every outcome handled above, whether the load
			// succeeded or failed.
			mPullToRefreshLayout.setRefreshing(false);
		}
		
		@Override
		public void bitmapDelegate(Bitmap bitmap,int position,int id){
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}
    }
}
