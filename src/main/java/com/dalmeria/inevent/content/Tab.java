/*
 * Describes bottom-bar and menu screens, each backed by a Type that ties a ref string, English and
 * Portuguese labels, a framework icon and a bottom-bar view id together. A Tab built from a Type
 * copies its ref and labels, and a custom tab may carry its own texts and link. The static lookups
 * turn a ref or a view id back into a Type or a Tab. Lookups that find nothing return null,
 * View.NO_ID or a fallback icon.
 */
package com.dalmeria.inevent.content;

import android.view.View;

import com.dalmeria.inevent.R;

import java.io.Serializable;

/**
 * A screen of the bottom bar or the menu. Custom tabs come from the company JSON as
 * {"ref": "speaker", "en": "Speakers", "pt": "Palestrantes", "link": ""}; ref is a Type's ref.
 */
public class Tab implements Serializable {

    public Type type;
    public String ref;
    public String en;
    public String pt;
    public String link;

    public Tab(Type type) {
        this.type = type;
        // With a null type, ref, en and pt stay null.
        if (type != null) {
            this.ref = type.ref;
            this.en = type.en;
            this.pt = type.pt;
        }
    }

    /** The company's custom bottom-bar tab shown with this view id (MORE for tab_menu), or null. */
    public static Tab getTabForTabId(CompanyTool tool, int tabId) {
        // The menu id is answered without the company's tabs. A fresh MORE tab is returned even if
        // the company lists none.
        if (tabId == R.id.tab_menu) {
            return new Tab(Type.MORE);
        }
        // getBottomBarTabs is called with nulls. The first tab in its order whose type maps to
        // tabId wins, and tabs with no type are skipped.
        for (Tab tab : tool.getBottomBarTabs(null, null)) {
            if (tab.type != null && tab.type.getTabId() == tabId) {
                return tab;
            }
        }
        return null;
    }

    public enum Type {
        FEED("feed", "Feed", "Feed", android.R.drawable.ic_menu_gallery),
        EVENT("event", "Event", "Evento", android.R.drawable.ic_menu_info_details),
        NOTIFICATION("notification", "Notifications", "Notifica\u00e7\u00f5es", android.R.drawable.ic_popup_reminder),
        SCHEDULE("schedule", "Schedule", "Agenda", android.R.drawable.ic_menu_my_calendar),
        NETWORKING("networking", "Networking", "Networking", android.R.drawable.ic_menu_myplaces),
        MORE("more", "Menu", "Menu", android.R.drawable.ic_menu_more),
        SPEAKER("speaker", "Speakers", "Palestrantes", android.R.drawable.ic_menu_view),
        SPONSOR("sponsor", "Sponsors", "Patrocinadores", android.R.drawable.ic_menu_view),
        PHOTO("photo", "Photos", "Fotos", android.R.drawable.ic_menu_camera),
        MATERIAL("material", "Materials", "Materiais", android.R.drawable.ic_menu_view),
        RANKING("ranking", "Ranking", "Ranking", android.R.drawable.ic_menu_view),
        LINK("link", "Link", "Link", android.R.drawable.ic_menu_share),
        GAMIFICATION("gamification", "Gaming", "Gamifica\u00e7\u00e3o", android.R.drawable.ic_menu_view),
        LODGING("lodging", "Lodging", "Hospedagem", android.R.drawable.ic_menu_view),
        ITINERARY("itinerary", "Itinerary", "Itiner\u00e1rio", android.R.drawable.ic_menu_agenda),
        DATACOLLECTOR("datacollector", "Data collector", "Coletor de dados", android.R.drawable.ic_menu_view),
        CHECKIN("checkin", "Check-in", "Check-in", android.R.drawable.ic_menu_view),
        PREQUALIFY("preQualify", "Pre-qualification", "Pr\u00e9-qualifica\u00e7\u00e3o", android.R.drawable.ic_menu_view);

        final String ref;
        final String en;
        final String pt;
        final int icon;

        /**
         * The ref is what company JSON and the lookups match against, and en and pt are the
         * default labels copied into new Tabs.
         */
        Type(String ref, String en, String pt, int icon) {
            this.ref = ref;
            this.en = en;
            this.pt = pt;
            this.icon = icon;
        }

        /** The view id of this type's bottom-bar tab. */
        public int getTabId() {
            switch (this) {
                case FEED: return R.id.tab_feed;
                case EVENT: return R.id.tab_event;
                case NOTIFICATION: return R.id.tab_notifications;
                case SCHEDULE: return R.id.tab_schedule;
                case NETWORKING: return R.id.tab_networking;
                case MORE: return R.id.tab_menu;
                case SPEAKER: return R.id.tab_speaker;
                case SPONSOR: return R.id.tab_sponsor;
                case PHOTO: return R.id.tab_photo;
                case MATERIAL: return R.id.tab_material;
                case RANKING: return R.id.tab_ranking;
                case LINK: return R.id.tab_link;
                case GAMIFICATION: return R.id.tab_gamification;
                case LODGING: return R.id.tab_lodging;
                case ITINERARY: return R.id.tab_itinerary;
                case DATACOLLECTOR: return R.id.tab_datacollector;
                case CHECKIN: return R.id.tab_checkin;
                // The default branch serves PREQUALIFY. Any type without its own case above would
                // also get tab_prequalify.
                default: return R.id.tab_prequalify;
            }
        }

        /** The type whose ref is ref, or null. */
        public static Type findTypeByRef(String ref) {
            for (Type type : values()) {
                // The match ignores case, so "prequalify" finds PREQUALIFY's "preQualify". A null
                // ref matches nothing, so the result is null.
                if (type.ref.equalsIgnoreCase(ref)) {
                    return type;
                }
            }
            return null;
        }

        public static int findIdByTypeTab(String ref) {
            Type type = findTypeByRef(ref);
            // An unknown or null ref gives View.NO_ID (-1) rather than a tab id.
            return type == null ? View.NO_ID : type.getTabId();
        }

        /** A framework icon for the type (the app has no tab art). */
        public static int findIconByTypeTab(String ref) {
            Type type = findTypeByRef(ref);
            // An unknown ref falls back to ic_menu_view, the icon most types already use.
            return type == null ? android.R.drawable.ic_menu_view : type.icon;
        }

        /** The type shown with this bottom-bar view id, or null. */
        public static Type findTypeByTabId(int tabId) {
            // This searches in declaration order and returns the first type whose getTabId equals
            // tabId. For example, R.id.tab_menu gives MORE.
            for (Type type : values()) {
                if (type.getTabId() == tabId) {
                    return type;
                }
            }
            return null;
        }
    }
}
