/*
 * Part of the stand-in for the app's event server (see StubServer), written from the app's
 * callers (LectureService, Lecture, Quiz, Question, Comment, Material, FeedbackService): the
 * schedule (activities and meetings), quizzes, questions and comments, materials and feedback.
 */
package com.dalmeria.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ScheduleHandlers {

    /** Uploads larger than this are refused with 413. */
    static final int MAX_UPLOAD = 10 * 1024 * 1024;

    /** {"data": [...]}, the body DefAPI callers read. */
    static JsonObject data(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return data(a);
    }

    static JsonObject data(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("data", items);
        return o;
    }

    static JsonObject tagView(Store store, int tagID) {
        JsonObject t = store.find("tags", "tagID", tagID);
        return t == null ? null : Store.copy(t);
    }

    /** An activity as the schedule shows it; approved is "1" when the user is enrolled. */
    static JsonObject lectureView(Store store, JsonObject a, JsonObject user) {
        JsonObject o = Store.copy(a, "day", "begin", "end", "enrolled", "present", "tags", "speakers");
        JsonArray enrolled = Store.ids(a, "enrolled");
        o.addProperty("dateBegin", store.rowTime(a, "begin"));
        o.addProperty("dateEnd", store.rowTime(a, "end"));
        o.addProperty("highlight", Store.flag(a, "highlight") ? "1" : "0");
        o.addProperty("placeID", Store.num(a, "placeID"));
        o.addProperty("placeName", Store.str(a, "placeName"));
        o.addProperty("oversize", Store.num(a, "oversize"));
        o.addProperty("subscriptions", enrolled.size());
        o.addProperty("approved", user != null && Store.containsId(enrolled, user.get("personID").getAsInt()) ? "1" : "0");
        JsonArray tags = new JsonArray();
        for (JsonElement id : Store.ids(a, "tags")) {
            JsonObject t = tagView(store, id.getAsInt());
            if (t != null) {
                tags.add(t);
            }
        }
        o.add("tags", tags);
        JsonArray speakers = new JsonArray();
        for (JsonElement id : Store.ids(a, "speakers")) {
            JsonObject p = store.person(id.getAsInt());
            if (p != null) {
                JsonObject s = new JsonObject();
                s.addProperty("personID", id.getAsInt());
                s.addProperty("name", Store.str(p, "name"));
                s.addProperty("image", Store.str(p, "image"));
                s.addProperty("headline", Store.str(p, "headline"));
                speakers.add(s);
            }
        }
        o.add("speakers", speakers);
        return o;
    }

    /** The meetings of the event that the person hosts or is a guest of. */
    static List<JsonObject> meetingsOf(Store store, int eventID, int personID) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : store.where("meetings", "eventID", eventID)) {
            if (Store.num(m, "hostID") == personID || Store.containsId(Store.ids(m, "guests"), personID)) {
                out.add(m);
            }
        }
        return out;
    }

    /** A meeting seen by the user: person = the other party, guests = everyone else, status -1 refused. */
    static JsonObject meetingView(Store store, Req req, JsonObject m, JsonObject user) {
        int me = user.get("personID").getAsInt();
        List<Integer> others = new ArrayList<Integer>();
        others.add(Store.num(m, "hostID"));
        for (JsonElement g : Store.ids(m, "guests")) {
            others.add(g.getAsInt());
        }
        others.remove(Integer.valueOf(me));
        JsonObject o = new JsonObject();
        o.addProperty("meetingID", m.get("meetingID").getAsInt());
        o.addProperty("eventID", Store.num(m, "eventID"));
        o.addProperty("dateBegin", store.rowTime(m, "begin"));
        o.addProperty("dateEnd", store.rowTime(m, "end"));
        o.addProperty("spot", Store.str(m, "spot"));
        o.addProperty("status", Store.containsId(Store.ids(m, "refused"), me) ? -1 : 1);
        JsonArray guests = new JsonArray();
        for (Integer id : others) {
            JsonObject p = store.person(id);
            if (p == null) {
                continue;
            }
            if (!o.has("person")) {
                o.add("person", AccountHandlers.person(store, req, p, false));
            }
            JsonObject g = new JsonObject();
            g.addProperty("personID", id);
            g.addProperty("personName", Store.str(p, "name"));
            guests.add(g);
        }
        o.add("guests", guests);
        return o;
    }

    static void sortByDesc(JsonArray array, final String field) {
        List<JsonElement> list = new ArrayList<JsonElement>();
        for (JsonElement e : array) {
            list.add(e);
        }
        Collections.sort(list, new Comparator<JsonElement>() {
            @Override
            public int compare(JsonElement a, JsonElement b) {
                return Long.compare(b.getAsJsonObject().get(field).getAsLong(), a.getAsJsonObject().get(field).getAsLong());
            }
        });
        while (array.size() > 0) {
            array.remove(0);
        }
        for (JsonElement e : list) {
            array.add(e);
        }
    }

    static JsonObject activity(Store store, Req req) {
        return store.get("activities", "activityID", req.integer("activityID"));
    }

    /** A quiz with its options and the vote count of each. */
    static JsonObject quizView(Store store, JsonObject q) {
        JsonObject o = Store.copy(q, "options");
        JsonArray options = new JsonArray();
        for (JsonElement e : Store.ids(q, "options")) {
            JsonObject opt = Store.copy(e.getAsJsonObject());
            int count = 0;
            for (JsonObject v : store.where("votes", "quizID", q.get("quizID").getAsInt())) {
                if (Store.num(v, "quizOptionID") == Store.num(opt, "quizOptionID")) {
                    count++;
                }
            }
            opt.addProperty("count", count);
            options.add(opt);
        }
        o.add("options", options);
        return o;
    }

    static JsonObject materialView(Store store, JsonObject m) {
        JsonObject o = Store.copy(m, "tags");
        o.addProperty("activityID", Store.num(m, "activityID"));
        JsonArray tags = new JsonArray();
        for (JsonElement id : Store.ids(m, "tags")) {
            JsonObject t = tagView(store, id.getAsInt());
            if (t != null) {
                tags.add(t);
            }
        }
        o.add("tags", tags);
        return o;
    }

    // ---- feedback ----

    /** The user's answer to a question, "" when none. */
    static String answer(Store store, int feedbackID, int personID) {
        for (JsonObject a : store.where("answers", "feedbackID", feedbackID)) {
            if (Store.num(a, "personID") == personID) {
                return Store.str(a, "value");
            }
        }
        return "";
    }

    /** True when every required pre-qualification question of the event has the user's answer. */
    static boolean preQualifyFilled(Store store, int eventID, JsonObject user) {
        int me = user.get("personID").getAsInt();
        for (JsonObject f : store.where("feedbacks", "eventID", eventID)) {
            if (Store.str(f, "selection").equals("preQualify") && Store.flag(f, "required")
                    && answer(store, f.get("feedbackID").getAsInt(), me).length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The questions for one activity or meeting. The event's template questions (selection
     * "activity" or "meeting" with no target id) are copied for each target the first time it is
     * asked, so that each target's answers have their own feedbackIDs.
     */
    private static List<JsonObject> questionsFor(Store store, int eventID, String selection, String idField, int id) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        List<JsonObject> templates = new ArrayList<JsonObject>();
        for (JsonObject f : store.where("feedbacks", "eventID", eventID)) {
            if (!Store.str(f, "selection").equals(selection)) {
                continue;
            }
            if (Store.num(f, idField) == id) {
                out.add(f);
            } else if (Store.num(f, idField) == 0) {
                templates.add(f);
            }
        }
        if (out.isEmpty()) {
            for (JsonObject t : templates) {
                JsonObject f = Store.copy(t);
                f.addProperty("feedbackID", store.nextId("feedbacks", "feedbackID"));
                f.addProperty(idField, id);
                store.table("feedbacks").add(f);
                out.add(f);
            }
        }
        return out;
    }

    private static JsonObject questionView(Store store, JsonObject f, int personID) {
        JsonObject o = new JsonObject();
        o.addProperty("feedbackID", String.valueOf(f.get("feedbackID").getAsInt()));
        o.addProperty("text", Store.str(f, "text"));
        o.addProperty("type", Store.str(f, "type"));
        o.addProperty("required", Store.flag(f, "required") ? "1" : "0");
        o.addProperty("value", answer(store, f.get("feedbackID").getAsInt(), personID));
        JsonArray options = new JsonArray();
        for (JsonElement e : Store.ids(f, "options")) {
            options.add(Store.copy(e.getAsJsonObject()));
        }
        o.add("options", options);
        return o;
    }

    /** The answer as it is stored, or null when it does not fit the question. */
    private static String checkAnswer(JsonObject f, JsonElement value) {
        String type = Store.str(f, "type");
        String v;
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonArray()) {
            // a multiple answer comes as ["[4,7]"] (one string) or as [4,7]
            JsonArray a = value.getAsJsonArray();
            v = a.size() == 1 && a.get(0).isJsonPrimitive() && a.get(0).getAsString().startsWith("[")
                    ? a.get(0).getAsString() : a.toString();
        } else {
            v = value.getAsString().trim();
        }
        try {
            if (type.equals("integer")) {
                int n = Integer.parseInt(v);
                return n >= 0 && n <= 5 ? String.valueOf(n) : null;
            } else if (type.equals("bool")) {
                return v.equals("0") || v.equals("1") ? v : null;
            } else if (type.equals("select")) {
                return hasOption(f, Integer.parseInt(v)) ? v : null;
            } else if (type.equals("multiple")) {
                JsonArray ids = new JsonParser().parse(v).getAsJsonArray();
                JsonArray clean = new JsonArray();
                for (JsonElement id : ids) {
                    if (!hasOption(f, id.getAsInt())) {
                        return null;
                    }
                    clean.add(id.getAsInt());
                }
                return clean.toString();
            }
            return v;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean hasOption(JsonObject f, int optionID) {
        for (JsonElement e : Store.ids(f, "options")) {
            if (Store.num(e.getAsJsonObject(), "feedbackOptionID") == optionID) {
                return true;
            }
        }
        return false;
    }

    static void register(StubServer server, final Store store) {

        // GET tokenID, eventID, selection=personal|all -> {"activities":[lecture], "meetings":[meeting]}
        server.register("activity.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.optionalUser();
                int eventID = req.integer("eventID");
                EventHandlers.event(store, eventID);
                boolean personal = "personal".equals(req.str("selection"));
                if (personal && user == null) {
                    throw new StubServer.Fail(401, "personal schedule needs tokenID");
                }
                JsonArray activities = new JsonArray();
                for (JsonObject a : store.where("activities", "eventID", eventID)) {
                    JsonObject v = lectureView(store, a, user);
                    if (!personal || v.get("approved").getAsString().equals("1")) {
                        activities.add(v);
                    }
                }
                JsonArray meetings = new JsonArray();
                if (user != null) {
                    for (JsonObject m : meetingsOf(store, eventID, user.get("personID").getAsInt())) {
                        meetings.add(meetingView(store, req, m, user));
                    }
                }
                JsonObject o = new JsonObject();
                o.add("activities", activities);
                o.add("meetings", meetings);
                return o;
            }
        });

        // POST tokenID, activityID -> {"data":[lecture]}; 406 when the activity is full. With
        // personID (staff and access controllers: AccessControllerActivity's enrol row) that
        // person is enrolled instead of the user; 404 when they are nobody.
        server.register("activity.bind", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.has("personID") ? req.staffUser() : req.user();
                if (req.has("personID")) {
                    user = store.person(req.integer("personID"));
                    if (user == null) {
                        throw new StubServer.Fail(404, "no such person");
                    }
                }
                JsonObject a = activity(store, req);
                int me = user.get("personID").getAsInt();
                if (!store.isEnrolled(user, Store.num(a, "eventID"))) {
                    throw new StubServer.Fail(403, "not enrolled in the event");
                }
                JsonArray enrolled = Store.ids(a, "enrolled");
                if (!Store.containsId(enrolled, me)) {
                    if (Store.num(a, "oversize") > 0 && enrolled.size() >= Store.num(a, "oversize")) {
                        throw new StubServer.Fail(406, "activity is full");
                    }
                    enrolled.add(me);
                }
                return data(lectureView(store, a, user));
            }
        });

        // POST tokenID, activityID -> {"data":[lecture]}; the user leaves it
        server.register("activity.dismiss", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                JsonObject a = activity(store, req);
                Store.removeId(Store.ids(a, "enrolled"), user.get("personID").getAsInt());
                return data(lectureView(store, a, user));
            }
        });

        // GET tokenID, activityID -> {"data":[quiz]} (empty when the activity has none)
        server.register("quiz.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                JsonObject a = activity(store, req);
                JsonArray out = new JsonArray();
                for (JsonObject q : store.where("quizzes", "activityID", a.get("activityID").getAsInt())) {
                    out.add(quizView(store, q));
                }
                return data(out);
            }
        });

        // GET tokenID, quizID -> {"data":[{quizID, text, options:[{quizOptionID, text, count}]}]}
        server.register("quiz.get", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                return data(quizView(store, store.get("quizzes", "quizID", req.integer("quizID"))));
            }
        });

        // POST tokenID, activityID, message -> {"data":[question]}
        server.register("question.create", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                return data(post(store, req, "questions", "questionID"));
            }
        });

        // POST tokenID, activityID, message -> {"data":[comment]}
        server.register("activity.comment.create", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                return data(post(store, req, "activityComments", "commentID"));
            }
        });

        // GET tokenID, eventID | activityID -> {"data":[material]}
        server.register("material.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                List<JsonObject> rows;
                if (req.has("activityID")) {
                    rows = store.where("materials", "activityID", activity(store, req).get("activityID").getAsInt());
                } else {
                    rows = store.where("materials", "eventID", EventHandlers.eventID(store, req));
                }
                JsonArray out = new JsonArray();
                for (JsonObject m : rows) {
                    out.add(materialView(store, m));
                }
                return data(out);
            }
        });

        // POST multipart tokenID, name, part file -> {"data":[{fileID, name, url}]}; 413 too large
        server.register("material.upload", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                return data(CommunityHandlers.storeFile(store, req));
            }
        });

        // POST tokenID, eventID | activityID, name, extension, url -> {"data":[material]}
        server.register("material.create", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                String name = req.text("name");
                String url = req.text("url");
                if (name == null || url == null) {
                    throw new StubServer.Fail(400, "name and url are needed");
                }
                JsonObject m = new JsonObject();
                m.addProperty("materialID", store.nextId("materials", "materialID"));
                if (req.has("activityID")) {
                    JsonObject a = activity(store, req);
                    m.addProperty("eventID", Store.num(a, "eventID"));
                    m.addProperty("activityID", a.get("activityID").getAsInt());
                } else {
                    m.addProperty("eventID", EventHandlers.eventID(store, req));
                    m.addProperty("activityID", 0);
                }
                m.addProperty("name", name);
                m.addProperty("extension", req.text("extension") == null ? "" : req.text("extension"));
                m.addProperty("url", url);
                m.addProperty("personID", user.get("personID").getAsInt());
                m.add("tags", new JsonArray());
                store.table("materials").add(m);
                return data(materialView(store, m));
            }
        });

        // GET tokenID with activityID | eventID+selection (event|preQualify) | meetingID | feedbackID
        // -> {"data":[{feedbackID, text, type, required, value (the user's answer), options}]}
        server.register("feedback.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int me = user.get("personID").getAsInt();
                List<JsonObject> questions = new ArrayList<JsonObject>();
                if (req.has("activityID")) {
                    JsonObject a = activity(store, req);
                    questions = questionsFor(store, Store.num(a, "eventID"), "activity", "activityID", a.get("activityID").getAsInt());
                } else if (req.has("meetingID")) {
                    JsonObject m = store.get("meetings", "meetingID", req.integer("meetingID"));
                    questions = questionsFor(store, Store.num(m, "eventID"), "meeting", "meetingID", m.get("meetingID").getAsInt());
                } else if (req.has("feedbackID")) {
                    questions.add(store.get("feedbacks", "feedbackID", req.integer("feedbackID")));
                } else {
                    int eventID = EventHandlers.eventID(store, req);
                    String selection = req.text("selection") == null ? "event" : req.text("selection");
                    for (JsonObject f : store.where("feedbacks", "eventID", eventID)) {
                        if (Store.str(f, "selection").equals(selection)) {
                            questions.add(f);
                        }
                    }
                }
                JsonArray out = new JsonArray();
                for (JsonObject f : questions) {
                    out.add(questionView(store, f, me));
                }
                return data(out);
            }
        });

        // POST tokenID, content = JSON [{feedbackID, value}] -> {"saved": n}; 400 for an answer
        // that does not fit its question (nothing is saved then)
        server.register("feedback.respond", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int me = user.get("personID").getAsInt();
                JsonArray content;
                try {
                    content = new JsonParser().parse(req.str("content") == null ? "" : req.str("content")).getAsJsonArray();
                } catch (RuntimeException e) {
                    throw new StubServer.Fail(400, "content must be a JSON array");
                }
                List<JsonObject> answers = new ArrayList<JsonObject>();
                for (JsonElement e : content) {
                    JsonObject item = e.getAsJsonObject();
                    JsonObject f = store.find("feedbacks", "feedbackID", Store.str(item, "feedbackID"));
                    if (f == null) {
                        throw new StubServer.Fail(400, "no feedbackID " + Store.str(item, "feedbackID"));
                    }
                    String value = checkAnswer(f, item.get("value"));
                    if (value == null) {
                        throw new StubServer.Fail(400, "answer does not fit feedbackID " + Store.str(item, "feedbackID"));
                    }
                    JsonObject a = new JsonObject();
                    a.addProperty("feedbackID", f.get("feedbackID").getAsInt());
                    a.addProperty("personID", me);
                    a.addProperty("value", value);
                    answers.add(a);
                }
                for (JsonObject a : answers) {
                    JsonObject old = null;
                    for (JsonObject o : store.where("answers", "feedbackID", a.get("feedbackID").getAsInt())) {
                        if (Store.num(o, "personID") == me) {
                            old = o;
                        }
                    }
                    if (old != null) {
                        old.add("value", a.get("value"));
                    } else {
                        store.table("answers").add(a);
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("saved", answers.size());
                return o;
            }
        });
    }

    /** Stores a question or comment {id, activityID, personID, message, time} on an activity. */
    private static JsonObject post(Store store, Req req, String table, String idField) {
        JsonObject user = req.user();
        JsonObject a = activity(store, req);
        String message = req.text("message");
        if (message == null) {
            throw new StubServer.Fail(400, "empty message");
        }
        JsonObject q = new JsonObject();
        q.addProperty(idField, store.nextId(table, idField));
        q.addProperty("activityID", a.get("activityID").getAsInt());
        q.addProperty("personID", user.get("personID").getAsInt());
        q.addProperty("message", message);
        q.addProperty("time", System.currentTimeMillis());
        store.table(table).add(q);
        return Store.copy(q);
    }
}
