package com.dalmeria.inevent.content;

// Server action sent through DefAPI:
//   POST ?action=activity.comment.create&tokenID&activityID   form: message   (200 = sent)

import com.dalmeria.inevent.network.DefAPI;

/**
 * A comment on an activity.
 */
public class Comment {

    public static void create(String tokenID, String activityID, String message, DefAPI api) {
        api.post("activity.comment.create", tokenID, new String[]{"activityID", activityID}, "message", message);
    }
}
