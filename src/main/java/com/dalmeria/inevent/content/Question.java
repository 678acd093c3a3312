package com.dalmeria.inevent.content;

// Server action sent through DefAPI:
//   POST ?action=question.create&tokenID&activityID   form: message   (200 = sent)

import com.dalmeria.inevent.network.DefAPI;

/**
 * A question to an activity's speaker.
 */
public class Question {

    public static void create(String tokenID, String activityID, String message, DefAPI api) {
        api.post("question.create", tokenID, new String[]{"activityID", activityID}, "message", message);
    }
}
