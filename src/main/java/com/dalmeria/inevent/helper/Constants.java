/*
 * Holds the app's build-time settings as static final fields: the package and database file names,
 * the ORM config resource, on/off switches for modules and login providers, fragment indexes,
 * message kinds, request and result codes, and enrollment states. No value here is computed or
 * changed at run time; the class only groups these values under one name.
 */
package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;

public class Constants {
    
    // Package name
    public static final String PACKAGE_NAME = "us.inevent.apps.eventapp1489181346";
    public static final String DATABASE_NAME = "eventapp1489181346.db";
    public static final int DATABASE_CONFIG = R.raw.orm_config;

    public static final boolean INITIAL_DEMO = true;
    public static final boolean EXPORT_WHITELABEL = true;

    // Fragment indexes
    public static final int FRAGMENT_EVENT_INFO = 0;
    /**
     * The seven fragment indexes are distinct and run from 0 to 6 with no gaps.
     */
    public static final int FRAGMENT_NOTIFICATIONS = 1;
    public static final int FRAGMENT_SCHEDULE = 2;
    public static final int FRAGMENT_PEOPLE = 3;
    public static final int FRAGMENT_SPEAKERS = 4;
    public static final int FRAGMENT_SETTINGS = 5;
    public static final int FRAGMENT_NEWS = 6;

    /**
     * Switches that turn attendee features on or off. Each one is a constant, so a test on it is
     * settled at build time.
     */
    public static final boolean MODULES_ATTENDEE_PEOPLE = true;
    public static final boolean MODULES_ATTENDEE_NOTIFICATIONS = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_COMMENTS = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_FEEDBACK = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_QUESTION = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_PRESENCE = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_QUIZZES = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_MATERIAL = false;

    public static final boolean MODULES_SPEAKERS = true;
    public static final boolean MODULES_MARKETPLACE = true;

    public static final boolean HAS_FACEBOOK = true;
    public static final boolean HAS_LINKEDIN = true;
    public static final boolean HAS_MARKETPLACE_SEARCHTOOL = true;
    public static final boolean HAS_ENROLL_INFORMATION = true;
    public static final boolean HAS_SPLASH_IMAGE = true;
    public static final boolean HAS_VIDEO_PRESENTATION = false;

    public static final boolean LOGO_AS_BACKGROUND = true;

    // Behavior
    public static final boolean SHARE_BEFORE_EVENT = true;
    public static final boolean LIGHT = true;

    // Limit of API
    public static final int API_LIMIT = 25;

    // Inevent Company and EventID
    public static final int COMPANY_ID = 931;
    public static final int EVENT_ID = -1;

    // Message kinds
    public static final int MESSAGE_EVENT = 0;
    /**
     * The three message kinds are distinct, from 0 to 2.
     */
    public static final int MESSAGE_ACTIVITY = 1;
    public static final int MESSAGE_PERSON = 2;

    // Photo upload request
    public final static int INTENT_UPLOAD_FOTOS_REQUEST = 91890;

    // Loads Types
    public static final int FOR_REFRESH = 1;
    public static final int FOR_SELECTION_LECTURE = 2;
    public static final int FOR_SELECTION_PEOPLE = 3;
    public static final int FOR_SEND_MESSAGE = 4;
    public static final int FOR_LINKEDIN_LINKAGE = 5;
    public static final int FOR_ANSWER = 6;
    public static final int IS_STAFF = 6;

    // Loads Results Types
    public static final int FOR_REFRESH_OK = 100;
    /**
     * The result codes, 100 to 107, never overlap the load codes 1 to 6 above.
     */
    public static final int FOR_SELECTION_LECTURE_OK = 101;
    public static final int FOR_SELECTION_PEOPLE_OK = 102;
    public static final int FOR_SEND_MESSAGE_OK = 103;
    public static final int FOR_LINKEDIN_LINKAGE_OK = 105;
    public static final int FOR_ANSWER_OK = 106;

    // Loads Results Error Types
    public static final int FOR_ANSWER_NOT_OK = 107;

    // Enrollment
    public static final int ENROLLMENT_NOT_ENROLLED = -1;
    /**
     * The three enrollment states are distinct, from -1 for not enrolled up to 1 for approved.
     */
    public static final int ENROLLMENT_NOT_APPROVED = 0;
    public static final int ENROLLMENT_APPROVED     = 1;

    public static final int VIDEO_PRESENTATION = 0;

}
