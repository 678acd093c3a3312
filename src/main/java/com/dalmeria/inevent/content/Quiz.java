package com.dalmeria.inevent.content;

// Server actions sent through DefAPI:
//   GET ?action=quiz.find&tokenID&activityID   the activity's quizzes: {"data":[{"quizID":7,...}]}
//   GET ?action=quiz.get&tokenID&quizID        one quiz: {"data":[{"quizID":7,"text":"..","options":[{"text":"A","count":3}]}]}

import com.dalmeria.inevent.network.DefAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A quiz of an activity with its options and their vote counts.
 */
public class Quiz {

    private int quizID;
    private String text;
    private List<Option> optionList = new ArrayList<>();

    public Quiz(JSONObject json) {
        quizID = json.optInt("quizID");
        text = json.optString("text", "");
        JSONArray options = json.optJSONArray("options");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                if (option != null) {
                    optionList.add(new Option(option.optString("text", ""), option.optInt("count")));
                }
            }
        }
    }

    public int getQuizID() {
        return quizID;
    }

    public String getText() {
        return text;
    }

    /** The quiz's own list (sorting it sorts the quiz's options). */
    public List<Option> getOptionList() {
        return optionList;
    }

    public static void find(String tokenID, String activityID, DefAPI api) {
        api.get("quiz.find", tokenID, "activityID", activityID);
    }

    public static void get(String tokenID, String quizID, DefAPI api) {
        api.get("quiz.get", tokenID, "quizID", quizID);
    }

    public static class Option {
        public String text;
        public int count;

        public Option(String text, int count) {
            this.text = text;
            this.count = count;
        }
    }
}
