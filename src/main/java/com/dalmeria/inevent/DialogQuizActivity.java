package com.dalmeria.inevent;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizResultFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * The quiz with int extra quizID and its results: loads the quiz (Quiz.get), makes it the current
 * quiz and shows QuizResultFragment.
 */
public class DialogQuizActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_quiz);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Person user = globalContents.getAuthenticatedUser();
        int quizID = getIntent().getIntExtra("quizID", -1);
        if (user == null || quizID == -1) {
            ToastHelper.make(R.string.toastActivityInexistent, this);
            finish();
            return;
        }

        final View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        Quiz.get(user.getTokenID(), String.valueOf(quizID), new DefAPI(new Delegate() {
            @Override
            public Context getContext() {
                return DialogQuizActivity.this;
            }

            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String message) {
                progressBar.setVisibility(View.GONE);
                if (isFinishing()) {
                    return;
                }
                if (hasInternet && response.code() == 200) {
                    try {
                        globalContents.setCurrentQuiz(new Quiz(json.getJSONArray("data").getJSONObject(0)));
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new QuizResultFragment())
                                .commitAllowingStateLoss();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ToastHelper.make(R.string.toastCantSynchronize, DialogQuizActivity.this);
                } else if (hasInternet && response.code() == 401) {
                    ToastHelper.make(R.string.toastPleaseSignInAgain, DialogQuizActivity.this);
                    EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                } else {
                    ToastHelper.make(R.string.toastCantSynchronize, DialogQuizActivity.this);
                }
                finish();
            }
        }));
    }
}
