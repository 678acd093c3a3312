/*
 * Part of the stand-in for the app's event server (see StubServer), written from the app's
 * callers (FeedService, LodgingService, GamingService, SponsorService, FileService): the feed and
 * its comments, lodging rooms, gaming tasks, sponsors and their leads, and file uploads.
 */
package com.dalmeria.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CommunityHandlers {

    // ---- files ----

    /** Keeps the "file" part; answers {fileID, name, url}. 400 without a file, 413 when too large. */
    static JsonObject storeFile(Store store, Req req) {
        Req.Part part = req.files.get("file");
        if (part == null) {
            throw new StubServer.Fail(400, "missing file part");
        }
        if (part.bytes.length > ScheduleHandlers.MAX_UPLOAD) {
            throw new StubServer.Fail(413, "file too large");
        }
        Store.StoredFile f = new Store.StoredFile();
        f.fileID = store.nextFileId();
        f.name = req.text("name") != null ? req.text("name") : part.fileName;
        f.name = f.name.replaceAll("[^A-Za-z0-9._-]", "_");
        f.contentType = part.contentType;
        if (f.contentType == null || f.contentType.startsWith("multipart/") || f.contentType.startsWith("application/octet-stream")) {
            f.contentType = contentType(f.name);
        }
        f.bytes = part.bytes;
        store.files.put(f.fileID, f);
        JsonObject o = new JsonObject();
        o.addProperty("fileID", f.fileID);
        o.addProperty("name", f.name);
        o.addProperty("size", f.bytes.length);
        o.addProperty("url", req.baseUrl() + "files/" + f.fileID + "/" + f.name);
        return o;
    }

    /** The content type a file name suggests. */
    static String contentType(String name) {
        String n = name.toLowerCase();
        String[][] types = {{".png", "image/png"}, {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".gif", "image/gif"},
                {".mp4", "video/mp4"}, {".pdf", "application/pdf"}, {".txt", "text/plain"}};
        for (String[] t : types) {
            if (n.endsWith(t[0])) {
                return t[1];
            }
        }
        return "application/octet-stream";
    }

    // ---- feed ----

    static JsonObject feedView(Store store, JsonObject f) {
        JsonObject o = new JsonObject();
        JsonObject author = store.person(Store.num(f, "personID"));
        o.addProperty("feedID", f.get("feedID").getAsInt());
        o.addProperty("eventID", Store.num(f, "eventID"));
        o.addProperty("personID", Store.num(f, "personID"));
        o.addProperty("name", author == null ? "" : Store.str(author, "name"));
        o.addProperty("image", author == null ? "" : Store.str(author, "image"));
        o.addProperty("photo", author == null ? "" : Store.str(author, "image"));
        o.addProperty("headline", author == null ? "" : Store.str(author, "headline"));
        o.addProperty("username", author == null ? "" : Store.str(author, "username"));
        o.addProperty("type", Store.str(f, "type").length() == 0 ? "feed" : Store.str(f, "type"));
        for (String k : new String[]{"title", "text", "picture", "video", "externalUrl", "externalTitle",
                "externalPicture", "actionUrl", "actionTitle"}) {
            o.addProperty(k, Store.str(f, k));
        }
        o.addProperty("date", String.valueOf(store.rowTime(f, "time") / 1000));
        o.addProperty("comments", store.where("comments", "feedID", f.get("feedID").getAsInt()).size());
        return o;
    }

    static JsonObject commentView(Store store, JsonObject c) {
        JsonObject author = store.person(Store.num(c, "personID"));
        JsonObject o = new JsonObject();
        o.addProperty("feedCommentID", c.get("feedCommentID").getAsInt());
        o.addProperty("feedID", Store.num(c, "feedID"));
        o.addProperty("personID", Store.num(c, "personID"));
        o.addProperty("name", author == null ? "" : Store.str(author, "name"));
        o.addProperty("image", author == null ? "" : Store.str(author, "image"));
        o.addProperty("text", Store.str(c, "text"));
        o.addProperty("date", String.valueOf(store.rowTime(c, "time") / 1000));
        return o;
    }

    /** The row of the table whose idField the request names; 403 when the user is not in its event. */
    private static JsonObject eventRow(Store store, Req req, JsonObject user, String table, String idField) {
        JsonObject row = store.get(table, idField, req.integer(idField));
        if (!store.isEnrolled(user, Store.num(row, "eventID"))) {
            throw new StubServer.Fail(403, "not in this event");
        }
        return row;
    }

    // ---- lodging ----

    /** The lodging of the event that has the person as a member (confirmed or invited), or null. */
    static JsonObject lodgingOf(Store store, int eventID, int personID) {
        for (JsonObject l : store.where("lodgings", "eventID", eventID)) {
            if (member(l, personID) != null) {
                return l;
            }
        }
        return null;
    }

    static JsonObject member(JsonObject lodging, int personID) {
        for (JsonElement m : Store.ids(lodging, "members")) {
            if (Store.num(m.getAsJsonObject(), "personID") == personID) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    /** A room as the user sees it: subscriptions = members, enrolled = the user is a confirmed member. */
    static JsonObject lodgingView(Store store, Req req, JsonObject l, JsonObject user) {
        JsonObject o = Store.copy(l, "members");
        o.addProperty("description", Store.str(l, "description"));
        o.addProperty("capacity", Store.num(l, "capacity"));
        JsonArray members = Store.ids(l, "members");
        o.addProperty("subscriptions", members.size());
        JsonObject mine = member(l, user.get("personID").getAsInt());
        o.addProperty("enrolled", mine != null && Store.flag(mine, "confirmed"));
        o.addProperty("invited", mine != null && !Store.flag(mine, "confirmed"));
        JsonArray people = new JsonArray();
        for (JsonElement m : members) {
            JsonObject p = store.person(Store.num(m.getAsJsonObject(), "personID"));
            if (p != null) {
                JsonObject pv = AccountHandlers.person(store, req, p, false);
                pv.addProperty("confirmed", Store.flag(m.getAsJsonObject(), "confirmed"));
                people.add(pv);
            }
        }
        o.add("people", people);
        return o;
    }

    private static JsonObject addMember(JsonObject lodging, int personID, boolean confirmed) {
        JsonObject m = new JsonObject();
        m.addProperty("personID", personID);
        m.addProperty("confirmed", confirmed);
        Store.ids(lodging, "members").add(m);
        return m;
    }

    private static void removeMember(JsonObject lodging, int personID) {
        JsonArray members = Store.ids(lodging, "members");
        for (int i = members.size() - 1; i >= 0; i--) {
            if (Store.num(members.get(i).getAsJsonObject(), "personID") == personID) {
                members.remove(i);
            }
        }
    }

    // ---- gaming ----

    static JsonObject completion(Store store, int gamificationID, int personID) {
        for (JsonObject c : store.where("completions", "gamificationID", gamificationID)) {
            if (Store.num(c, "personID") == personID) {
                return c;
            }
        }
        return null;
    }

    static JsonObject taskView(Store store, JsonObject t, JsonObject user) {
        JsonObject o = Store.copy(t);
        JsonObject c = completion(store, t.get("gamificationID").getAsInt(), user.get("personID").getAsInt());
        o.addProperty("done", c != null);
        o.addProperty("confirmed", c != null && Store.flag(c, "confirmed"));
        o.addProperty("dateDone", c == null ? 0 : c.get("time").getAsLong());
        return o;
    }

    static void register(StubServer server, final Store store) {

        // POST multipart companyID, tokenID, name, part file -> {"self": {fileID, name, size, url}}
        server.register("file.create", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                return AccountHandlers.self(storeFile(store, req));
            }
        });

        // GET tokenID, eventID -> [feed post], newest first
        server.register("feed.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                int eventID = EventHandlers.eventID(store, req);
                JsonArray out = new JsonArray();
                for (JsonObject f : store.where("feeds", "eventID", eventID)) {
                    out.add(feedView(store, f));
                }
                ScheduleHandlers.sortByDesc(out, "date");
                return out;
            }
        });

        // POST tokenID, eventID, text, title?, picture?, video? -> the new post
        server.register("feed.create", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = EventHandlers.eventID(store, req);
                if (!store.isEnrolled(user, eventID)) {
                    throw new StubServer.Fail(403, "not in this event");
                }
                if (req.text("text") == null && req.text("picture") == null && req.text("video") == null) {
                    throw new StubServer.Fail(400, "empty post");
                }
                JsonObject f = new JsonObject();
                f.addProperty("feedID", store.nextId("feeds", "feedID"));
                f.addProperty("eventID", eventID);
                f.addProperty("personID", user.get("personID").getAsInt());
                f.addProperty("type", "feed");
                for (String k : new String[]{"title", "text", "picture", "video"}) {
                    f.addProperty(k, req.text(k) == null ? "" : req.text(k));
                }
                f.addProperty("time", System.currentTimeMillis());
                store.table("feeds").add(f);
                return feedView(store, f);
            }
        });

        // GET tokenID, feedID -> [{feedCommentID, feedID, personID, name, image, text, date}]
        server.register("feed.comment.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                JsonObject f = eventRow(store, req, user, "feeds", "feedID");
                JsonArray out = new JsonArray();
                for (JsonObject c : store.where("comments", "feedID", f.get("feedID").getAsInt())) {
                    if (!Store.flag(c, "hidden")) {
                        out.add(commentView(store, c));
                    }
                }
                return out;
            }
        });

        // POST tokenID, feedID, text -> the new comment
        server.register("feed.comment.create", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                JsonObject f = eventRow(store, req, user, "feeds", "feedID");
                String text = req.text("text");
                if (text == null) {
                    throw new StubServer.Fail(400, "empty comment");
                }
                JsonObject c = new JsonObject();
                c.addProperty("feedCommentID", store.nextId("comments", "feedCommentID"));
                c.addProperty("feedID", f.get("feedID").getAsInt());
                c.addProperty("personID", user.get("personID").getAsInt());
                c.addProperty("text", text);
                c.addProperty("time", System.currentTimeMillis());
                store.table("comments").add(c);
                return commentView(store, c);
            }
        });

        // POST tokenID, feedCommentID -> {"reports": n}; a comment reported twice is hidden
        server.register("feed.comment.report", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                JsonObject c = store.get("comments", "feedCommentID", req.integer("feedCommentID"));
                JsonArray by = Store.ids(c, "reportedBy");
                int me = user.get("personID").getAsInt();
                if (!Store.containsId(by, me)) {
                    by.add(me);
                }
                if (by.size() >= 2) {
                    c.addProperty("hidden", true);
                }
                JsonObject o = new JsonObject();
                o.addProperty("reports", by.size());
                return o;
            }
        });

        // GET tokenID, eventID, personID -> {"self": lodging} or {} when the person has none
        server.register("lodging.person.get", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = EventHandlers.eventID(store, req);
                JsonObject l = lodgingOf(store, eventID, req.integer("personID"));
                if (l == null || !Store.flag(member(l, req.integer("personID")), "confirmed")) {
                    return new JsonObject();
                }
                return AccountHandlers.self(lodgingView(store, req, l, user));
            }
        });

        // GET tokenID, eventID -> [lodging] the user is invited to (not yet confirmed)
        server.register("lodging.invite.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = EventHandlers.eventID(store, req);
                JsonArray out = new JsonArray();
                for (JsonObject l : store.where("lodgings", "eventID", eventID)) {
                    JsonObject m = member(l, user.get("personID").getAsInt());
                    if (m != null && !Store.flag(m, "confirmed")) {
                        out.add(lodgingView(store, req, l, user));
                    }
                }
                return out;
            }
        });

        // GET tokenID, eventID -> [lodging] of the event
        server.register("lodging.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = EventHandlers.eventID(store, req);
                JsonArray out = new JsonArray();
                for (JsonObject l : store.where("lodgings", "eventID", eventID)) {
                    out.add(lodgingView(store, req, l, user));
                }
                return out;
            }
        });

        // GET tokenID, lodgingID -> lodging
        server.register("lodging.get", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                return lodgingView(store, req, eventRow(store, req, user, "lodgings", "lodgingID"), user);
            }
        });

        // POST tokenID, eventID, personID -> the lodging the server picked (the first room with
        // two free places, or the user's own room): the user joins it and the person is invited.
        // 409 the person already has lodging, 406 no room with two free places
        server.register("lodging.invite", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = EventHandlers.eventID(store, req);
                int me = user.get("personID").getAsInt();
                int personID = req.integer("personID");
                JsonObject guest = store.person(personID);
                if (guest == null || !store.isEnrolled(guest, eventID) || personID == me) {
                    throw new StubServer.Fail(404, "no such person in this event");
                }
                if (lodgingOf(store, eventID, personID) != null) {
                    throw new StubServer.Fail(409, "the person already has lodging");
                }
                JsonObject l = lodgingOf(store, eventID, me);
                if (l != null && Store.flag(member(l, me), "confirmed")) {
                    if (Store.num(l, "capacity") - Store.ids(l, "members").size() < 1) {
                        throw new StubServer.Fail(406, "no free place in the room");
                    }
                } else {
                    l = null;
                    for (JsonObject r : store.where("lodgings", "eventID", eventID)) {
                        if (Store.num(r, "capacity") - Store.ids(r, "members").size() >= 2) {
                            l = r;
                            break;
                        }
                    }
                    if (l == null) {
                        throw new StubServer.Fail(406, "no room with two free places");
                    }
                    JsonObject old = lodgingOf(store, eventID, me);
                    if (old != null) {
                        removeMember(old, me);
                    }
                    addMember(l, me, true);
                }
                addMember(l, personID, false);
                return lodgingView(store, req, l, user);
            }
        });

        // POST tokenID, lodgingID -> lodging; joins the room (or accepts its invite).
        // 409 already in another room, 406 the room is full
        server.register("lodging.bind", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                JsonObject l = eventRow(store, req, user, "lodgings", "lodgingID");
                int me = user.get("personID").getAsInt();
                JsonObject mine = member(l, me);
                if (mine != null) {
                    mine.addProperty("confirmed", true);
                    return lodgingView(store, req, l, user);
                }
                JsonObject other = lodgingOf(store, Store.num(l, "eventID"), me);
                if (other != null && Store.flag(member(other, me), "confirmed")) {
                    throw new StubServer.Fail(409, "already in another room");
                }
                if (Store.ids(l, "members").size() >= Store.num(l, "capacity")) {
                    throw new StubServer.Fail(406, "the room is full");
                }
                if (other != null) {
                    removeMember(other, me);
                }
                addMember(l, me, true);
                return lodgingView(store, req, l, user);
            }
        });

        // POST tokenID, lodgingID -> lodging; leaves the room (or declines its invite)
        server.register("lodging.dismiss", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                JsonObject l = eventRow(store, req, user, "lodgings", "lodgingID");
                removeMember(l, user.get("personID").getAsInt());
                return lodgingView(store, req, l, user);
            }
        });

        // GET tokenID, eventID -> [{gamificationID, eventID, name, description, points, done, confirmed, dateDone}]
        server.register("gamification.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = EventHandlers.eventID(store, req);
                JsonArray out = new JsonArray();
                for (JsonObject t : store.where("gamification", "eventID", eventID)) {
                    out.add(taskView(store, t, user));
                }
                return out;
            }
        });

        // GET tokenID, eventID -> [{"self": {personID, name, image, points}}], most points first
        server.register("gamification.ranking", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                final int eventID = EventHandlers.eventID(store, req);
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject p : store.table("people")) {
                    if (!store.isEnrolled(p, eventID)) {
                        continue;
                    }
                    long points = 0;
                    for (JsonObject t : store.where("gamification", "eventID", eventID)) {
                        JsonObject c = completion(store, t.get("gamificationID").getAsInt(), p.get("personID").getAsInt());
                        if (c != null && Store.flag(c, "confirmed")) {
                            points += Store.num(t, "points");
                        }
                    }
                    if (points > 0) {
                        JsonObject o = new JsonObject();
                        o.addProperty("personID", p.get("personID").getAsInt());
                        o.addProperty("name", Store.str(p, "name"));
                        o.addProperty("image", Store.str(p, "image"));
                        o.addProperty("points", points);
                        rows.add(o);
                    }
                }
                Collections.sort(rows, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Long.compare(b.get("points").getAsLong(), a.get("points").getAsLong());
                    }
                });
                JsonArray out = new JsonArray();
                for (JsonObject o : rows) {
                    out.add(AccountHandlers.self(o));
                }
                return out;
            }
        });

        // GET tokenID, gamificationID, selection=confirmed|all -> [person] who did the task
        server.register("gamification.person.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                JsonObject t = store.get("gamification", "gamificationID", req.integer("gamificationID"));
                boolean confirmedOnly = !"all".equals(req.str("selection"));
                JsonArray out = new JsonArray();
                for (JsonObject c : store.where("completions", "gamificationID", t.get("gamificationID").getAsInt())) {
                    JsonObject p = store.person(Store.num(c, "personID"));
                    if (p != null && (!confirmedOnly || Store.flag(c, "confirmed"))) {
                        out.add(AccountHandlers.person(store, req, p, false));
                    }
                }
                return out;
            }
        });

        // POST tokenID, gamificationID -> the task, now done; the stand-in confirms it at once.
        // 409 when the user had already submitted it
        server.register("gamification.bind", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                JsonObject t = eventRow(store, req, user, "gamification", "gamificationID");
                int me = user.get("personID").getAsInt();
                if (completion(store, t.get("gamificationID").getAsInt(), me) != null) {
                    throw new StubServer.Fail(409, "already submitted");
                }
                JsonObject c = new JsonObject();
                c.addProperty("gamificationID", t.get("gamificationID").getAsInt());
                c.addProperty("personID", me);
                c.addProperty("confirmed", true);
                c.addProperty("time", System.currentTimeMillis());
                store.table("completions").add(c);
                return taskView(store, t, user);
            }
        });

        // GET tokenID, eventID -> [{"self": {category, index, sponsors: [sponsor]}}], by index
        server.register("sponsor.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                int eventID = EventHandlers.eventID(store, req);
                List<JsonObject> categories = new ArrayList<JsonObject>();
                for (JsonObject s : store.where("sponsors", "eventID", eventID)) {
                    JsonObject cat = null;
                    for (JsonObject c : categories) {
                        if (Store.num(c, "index") == Store.num(s, "categoryIndex")) {
                            cat = c;
                        }
                    }
                    if (cat == null) {
                        cat = new JsonObject();
                        cat.addProperty("category", Store.str(s, "category"));
                        cat.addProperty("index", Store.num(s, "categoryIndex"));
                        cat.add("sponsors", new JsonArray());
                        categories.add(cat);
                    }
                    cat.getAsJsonArray("sponsors").add(Store.copy(s, "category", "categoryIndex"));
                }
                Collections.sort(categories, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Store.num(a, "index") - Store.num(b, "index");
                    }
                });
                JsonArray out = new JsonArray();
                for (JsonObject c : categories) {
                    out.add(AccountHandlers.self(c));
                }
                return out;
            }
        });

        // POST tokenID (sponsor or staff), eventID, personID, source -> the lead; once per person
        server.register("sponsor.lead.create", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = sponsorUser(req);
                int eventID = EventHandlers.eventID(store, req);
                int personID = req.integer("personID");
                EventHandlers.enrolledPerson(store, personID, eventID);
                JsonObject lead = lead(store, eventID, user, personID);
                if (lead == null) {
                    lead = new JsonObject();
                    lead.addProperty("leadID", store.nextId("leads", "leadID"));
                    lead.addProperty("eventID", eventID);
                    lead.addProperty("ownerID", user.get("personID").getAsInt());
                    lead.addProperty("personID", personID);
                    lead.addProperty("source", req.text("source") == null ? "" : req.text("source"));
                    lead.addProperty("rating", 0);
                    lead.addProperty("time", System.currentTimeMillis());
                    store.table("leads").add(lead);
                }
                return Store.copy(lead);
            }
        });

        // POST tokenID, eventID, personID, rating 0..5 -> the lead; 404 when it is not a lead
        server.register("sponsor.lead.rate", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = sponsorUser(req);
                int eventID = req.integer("eventID");
                JsonObject lead = lead(store, eventID, user, req.integer("personID"));
                if (lead == null) {
                    throw new StubServer.Fail(404, "not a lead");
                }
                int rating = req.integer("rating");
                if (rating < 0 || rating > 5) {
                    throw new StubServer.Fail(400, "rating is 0..5");
                }
                lead.addProperty("rating", rating);
                return Store.copy(lead);
            }
        });
    }

    private static JsonObject sponsorUser(Req req) {
        JsonObject user = req.user();
        if (!Store.flag(user, "sponsor") && !Store.flag(user, "sponsorController") && !Store.flag(user, "staff")) {
            throw new StubServer.Fail(403, "sponsors and staff only");
        }
        return user;
    }

    private static JsonObject lead(Store store, int eventID, JsonObject owner, int personID) {
        for (JsonObject l : store.where("leads", "eventID", eventID)) {
            if (Store.num(l, "ownerID") == owner.get("personID").getAsInt() && Store.num(l, "personID") == personID) {
                return l;
            }
        }
        return null;
    }
}
