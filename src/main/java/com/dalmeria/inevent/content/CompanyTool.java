package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.helper.Constants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The company's switches, tab texts and custom tabs. Built from the company JSON with fromJson;
 * its keys are the field names below (switches as JSON booleans), a missing key keeping the
 * default written here, e.g.
 * {"companyID": 931, "feed": true, "customTabs": true,
 *  "tabTexts": {"schedule": "Agenda"},
 *  "bottomBarTabs": [{"ref": "feed", "en": "Feed", "pt": "Feed"}],
 *  "menuTabs": [{"ref": "link", "en": "Site", "pt": "Site", "link": "https://..."}]}
 */
public class CompanyTool {

    private int companyID = Constants.COMPANY_ID;

    private boolean customTabs = false;
    private boolean feed = true;
    private boolean ad = false;
    private boolean offlinePush = false;
    private boolean beacon = false;
    private boolean schedule = true;
    private boolean networking = true;
    private boolean anonymous = false;
    private boolean quickPreview = false;
    private boolean blockEdits = false;
    private boolean blockLogout = false;
    private boolean qrCode = true;
    private boolean aboutUs = true;
    private boolean multipleEvents = true;
    private boolean speaker = true;
    private boolean sponsors = true;
    private boolean photo = true;
    private boolean material = true;
    private boolean ranking = true;
    private boolean lodging = true;
    private boolean itinerary = true;
    private boolean dataCollector = true;
    private boolean checkIn = true;
    private boolean proximity = false;
    private boolean question = true;
    private boolean comment = true;
    private boolean quiz = true;
    private boolean feedback = true;
    private boolean facebookLogin = false;
    private boolean linkedInLogin = false;
    private boolean qrCodeLogin = true;
    private boolean registration = true;

    private Map<String, String> tabTexts = new HashMap<>();
    private List<Tab> bottomBarTabs = new ArrayList<>();
    private List<Tab> menuTabs = new ArrayList<>();

    /** The defaults, used while no company JSON is loaded. */
    public CompanyTool() {
    }

    /** Builds the tool from the company JSON (see the class comment). */
    public static CompanyTool fromJson(String json) {
        CompanyTool tool = new Gson().fromJson(json, CompanyTool.class);
        if (tool == null) {
            return new CompanyTool();
        }
        if (tool.tabTexts == null) {
            tool.tabTexts = new HashMap<>();
        }
        tool.bottomBarTabs = fixTabs(tool.bottomBarTabs);
        tool.menuTabs = fixTabs(tool.menuTabs);
        return tool;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    // Fills each tab's type from its ref (or ref from type) and drops unknown ones.
    private static List<Tab> fixTabs(List<Tab> tabs) {
        List<Tab> result = new ArrayList<>();
        if (tabs != null) {
            for (Tab tab : tabs) {
                if (tab == null) {
                    continue;
                }
                if (tab.type == null) {
                    tab.type = Tab.Type.findTypeByRef(tab.ref);
                }
                if (tab.type == null) {
                    continue;
                }
                if (tab.ref == null) {
                    tab.ref = new Tab(tab.type).ref;
                }
                result.add(tab);
            }
        }
        return result;
    }

    public int getCompanyID() {
        return companyID;
    }

    /** The company's text for the tab key, else defaultText. */
    public String getTabText(String key, String defaultText) {
        String text = tabTexts == null ? null : tabTexts.get(key);
        return text == null || text.length() == 0 ? defaultText : text;
    }

    /** The custom bottom-bar tabs (without the menu button). */
    public List<Tab> getBottomBarTabs(Person user, Context context) {
        return new ArrayList<>(bottomBarTabs);
    }

    /** The custom menu tabs the user may open (data collector: staff or sponsor; check-in: staff). */
    public List<Tab> getMenuTabs(Person user, Context context) {
        List<Tab> result = new ArrayList<>();
        for (Tab tab : menuTabs) {
            if (tab.type == Tab.Type.DATACOLLECTOR && (user == null || !(user.isStaff(context) || user.isSponsor()))) {
                continue;
            }
            if (tab.type == Tab.Type.CHECKIN && (user == null || !user.isStaff(context))) {
                continue;
            }
            result.add(tab);
        }
        return result;
    }

    /** The first custom bottom-bar tab, else FEED or EVENT. */
    public Tab getFirstTab() {
        if (!bottomBarTabs.isEmpty()) {
            return bottomBarTabs.get(0);
        }
        return new Tab(feed ? Tab.Type.FEED : Tab.Type.EVENT);
    }

    public boolean isCustomTabs() { return customTabs; }
    public boolean isFeed() { return feed; }
    public boolean isAd() { return ad; }
    public boolean isOfflinePush() { return offlinePush; }
    public boolean isBeacon() { return beacon; }
    public boolean isSchedule() { return schedule; }
    public boolean isNetworking() { return networking; }
    public boolean isAnonymous() { return anonymous; }
    public boolean isQuickPreview() { return quickPreview; }
    public boolean isBlockEdits() { return blockEdits; }
    public boolean isBlockLogout() { return blockLogout; }
    public boolean isQrCode() { return qrCode; }
    public boolean isAboutUs() { return aboutUs; }
    public boolean isMultipleEvents() { return multipleEvents; }
    public boolean isSpeaker() { return speaker; }
    public boolean isSponsors() { return sponsors; }
    public boolean isPhoto() { return photo; }
    public boolean isMaterial() { return material; }
    public boolean isRanking() { return ranking; }
    public boolean isLodging() { return lodging; }
    public boolean isItinerary() { return itinerary; }
    public boolean isDataCollector() { return dataCollector; }
    public boolean isCheckIn() { return checkIn; }
    public boolean isProximity() { return proximity; }
    public boolean isQuestion() { return question; }
    public boolean isComment() { return comment; }
    public boolean isQuiz() { return quiz; }
    public boolean isFeedback() { return feedback; }
    public boolean isFacebookLogin() { return facebookLogin; }
    public boolean isLinkedInLogin() { return linkedInLogin; }
    public boolean isQrCodeLogin() { return qrCodeLogin; }
    public boolean isRegistration() { return registration; }
}
