/*
 * Part of the stand-in for the app's event server (see StubServer), written from the app's
 * callers (EventService, CheckInOutService, EventBeaconService, LinkService, CompanyTool,
 * Tracking): the company, its events, check-in and check-out, beacons, badges, printers and
 * messages.
 */
package com.dalmeria.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class EventHandlers {

    /** The stored event; 404 when there is none. */
    static JsonObject event(Store store, int eventID) {
        return store.get("events", "eventID", eventID);
    }

    /** The request's eventID; 404 when there is no such event. */
    static int eventID(Store store, Req req) {
        return event(store, req.integer("eventID")).get("eventID").getAsInt();
    }

    /** The stored person, enrolled in the event; 404 otherwise. */
    static JsonObject enrolledPerson(Store store, int personID, int eventID) {
        JsonObject p = store.person(personID);
        if (p == null || !store.isEnrolled(p, eventID)) {
            throw new StubServer.Fail(404, "not in this event");
        }
        return p;
    }

    /** A message kept for some people ("to") is theirs alone; the others are the whole event's. */
    static boolean isFor(JsonObject message, JsonObject user) {
        return !message.has("to") || user != null && Store.containsId(Store.ids(message, "to"), user.get("personID").getAsInt());
    }

    /** An event as answers show it; enrolled and filled are the user's (false without one). */
    static JsonObject eventView(Store store, JsonObject e, JsonObject user) {
        int eventID = e.get("eventID").getAsInt();
        JsonObject o = Store.copy(e, "dayBegin", "days", "present");
        o.addProperty("companyID", Store.num(e, "companyID"));
        o.addProperty("dateBegin", store.at(Store.num(e, "dayBegin"), "00:00"));
        o.addProperty("dateEnd", store.at(Store.num(e, "dayBegin") + Math.max(1, Store.num(e, "days")) - 1, "23:59"));
        o.addProperty("automaticEnrollment", Store.flag(e, "automaticEnrollment"));
        o.addProperty("enrolled", user != null && store.isEnrolled(user, eventID));
        o.addProperty("filled", user != null && ScheduleHandlers.preQualifyFilled(store, eventID, user));
        return o;
    }

    /** Adds "present" (checked in at the event now) to a person view. */
    static void addPresence(Store store, JsonObject personView, int eventID) {
        JsonObject e = store.find("events", "eventID", eventID);
        personView.addProperty("present", e != null
                && Store.containsId(Store.ids(e, "present"), personView.get("personID").getAsInt()));
    }

    /** {"self": {"present": n, "ids": ["57", ...]}}: who is checked in at the place now. */
    private static JsonObject presence(JsonArray present) {
        JsonArray ids = new JsonArray();
        for (JsonElement id : present) {
            ids.add(id.getAsString());
        }
        JsonObject self = new JsonObject();
        self.addProperty("present", present.size());
        self.add("ids", ids);
        return AccountHandlers.self(self);
    }

    /** Staff, access controllers and sponsor controllers (sent to the check-in screens) work the door. */
    private static JsonObject doorUser(Req req) {
        JsonObject p = req.user();
        if (!Store.flag(p, "staff") && !Store.flag(p, "accessController") && !Store.flag(p, "sponsorController")) {
            throw new StubServer.Fail(403, "staff only");
        }
        return p;
    }

    /** Checks a person in (in = true) or out at an event (activityID 0) or one of its activities. */
    private static JsonElement checkInOut(Store store, Req req, boolean in, boolean activity) {
        JsonObject staff = doorUser(req);
        int eventID = req.integer("eventID");
        JsonObject e = event(store, eventID);
        JsonObject place = e;
        if (activity) {
            place = store.get("activities", "activityID", req.integer("activityID"));
            if (Store.num(place, "eventID") != eventID) {
                throw new StubServer.Fail(404, "activity not in this event");
            }
        }
        int personID = req.integer("personID");
        enrolledPerson(store, personID, eventID);
        JsonArray present = Store.ids(place, "present");
        if (in && Store.containsId(present, personID)) {
            throw new StubServer.Fail(409, "already checked in");
        }
        if (!in && !Store.containsId(present, personID)) {
            throw new StubServer.Fail(409, "not checked in");
        }
        if (in) {
            present.add(personID);
        } else {
            Store.removeId(present, personID);
        }
        JsonObject log = new JsonObject();
        log.addProperty("eventID", eventID);
        log.addProperty("activityID", activity ? place.get("activityID").getAsInt() : 0);
        log.addProperty("personID", personID);
        log.addProperty("staffID", staff.get("personID").getAsInt());
        log.addProperty("kind", in ? "in" : "out");
        log.addProperty("date", req.str("date") == null ? String.valueOf(System.currentTimeMillis() / 1000) : req.str("date"));
        store.table("checkins").add(log);
        return presence(present);
    }

    static void register(StubServer server, final Store store) {

        // GET companyID -> the company's tool switches and tabs (CompanyTool)
        server.register("company.tool.get", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                checkCompany(store, req);
                JsonObject o = Store.copy(store.company.getAsJsonObject("tool"));
                o.addProperty("companyID", Store.num(store.company, "companyID"));
                o.addProperty("name", Store.str(store.company, "name"));
                return o;
            }
        });

        // GET companyID -> [{id, title, link}]
        server.register("company.link.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                checkCompany(store, req);
                JsonArray out = new JsonArray();
                for (JsonObject l : store.table("links")) {
                    out.add(Store.copy(l));
                }
                return out;
            }
        });

        // GET companyID, tokenID? -> [event] of the company
        server.register("event.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                checkCompany(store, req);
                JsonObject user = req.optionalUser();
                JsonArray out = new JsonArray();
                for (JsonObject e : store.table("events")) {
                    out.add(eventView(store, e, user));
                }
                return out;
            }
        });

        // GET tokenID?, eventID -> event (plain object), with the user's enrolled and filled
        server.register("event.get", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.optionalUser();
                JsonObject e = event(store, req.integer("eventID"));
                // an event with automatic enrolment takes in whoever signed in opens it
                if (user != null && Store.flag(e, "automaticEnrollment") && !store.isEnrolled(user, e.get("eventID").getAsInt())) {
                    Store.ids(user, "events").add(e.get("eventID").getAsInt());
                }
                return eventView(store, e, user);
            }
        });

        // POST tokenID, eventID -> event; enrols the user (idempotent)
        server.register("event.enroll", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = req.integer("eventID");
                JsonObject e = event(store, eventID);
                if (!store.isEnrolled(user, eventID)) {
                    Store.ids(user, "events").add(eventID);
                }
                return eventView(store, e, user);
            }
        });

        // GET tokenID, eventID -> [{badgeID, eventID, personID, target, count}] for the user:
        // event = messages, flow = feed posts, schedule = activities, networking = meetings, of
        // the last 24 hours (or, for schedule, of today)
        server.register("event.badge.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = req.integer("eventID");
                event(store, eventID);
                long since = System.currentTimeMillis() - Store.DAY_MS;
                int personID = user.get("personID").getAsInt();
                int messages = 0;
                for (JsonObject m : store.where("messages", "eventID", eventID)) {
                    if (store.rowTime(m, "time") >= since && isFor(m, user)) {
                        messages++;
                    }
                }
                int posts = 0;
                for (JsonObject f : store.where("feeds", "eventID", eventID)) {
                    if (store.rowTime(f, "time") >= since && Store.num(f, "personID") != personID) {
                        posts++;
                    }
                }
                int today = 0;
                for (JsonObject a : store.where("activities", "eventID", eventID)) {
                    if (Store.num(a, "day") == 0) {
                        today++;
                    }
                }
                int meetings = ScheduleHandlers.meetingsOf(store, eventID, personID).size();
                JsonArray out = new JsonArray();
                String[] targets = {"event", "flow", "schedule", "networking"};
                int[] counts = {messages, posts, today, meetings};
                for (int i = 0; i < targets.length; i++) {
                    JsonObject b = new JsonObject();
                    b.addProperty("badgeID", eventID * 10 + i);
                    b.addProperty("eventID", eventID);
                    b.addProperty("personID", personID);
                    b.addProperty("target", targets[i]);
                    b.addProperty("count", counts[i]);
                    out.add(b);
                }
                return out;
            }
        });

        // GET tokenID, eventID -> {eventID, duration: week|year}
        server.register("event.tool.get", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                JsonObject e = event(store, req.integer("eventID"));
                JsonObject o = new JsonObject();
                o.addProperty("eventID", e.get("eventID").getAsInt());
                o.addProperty("duration", Store.str(e, "duration").length() == 0 ? "week" : Store.str(e, "duration"));
                return o;
            }
        });

        // GET tokenID, eventID -> {eventID, type, align, titleField, subtitleField, extraField}
        server.register("event.printer.get", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.user();
                int eventID = req.integer("eventID");
                event(store, eventID);
                return Store.copy(store.get("printers", "eventID", eventID));
            }
        });

        // POST tokenID (staff), eventID, personID, date -> {"self": {present, ids}}; 409 twice
        server.register("event.checkIn", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                return checkInOut(store, req, true, false);
            }
        });
        server.register("event.checkOut", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                return checkInOut(store, req, false, false);
            }
        });
        // POST tokenID (staff), eventID, activityID, personID, date -> the same, for the activity
        server.register("activity.checkIn", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                return checkInOut(store, req, true, true);
            }
        });
        server.register("activity.checkOut", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                return checkInOut(store, req, false, true);
            }
        });

        // GET tokenID (staff, access or sponsor controller), eventID -> {"self": {present, ids, checkIns, checkOuts}}: the event's
        // check-in counts (EventStatisticsActivity); the counts are of the event's log, activities aside
        server.register("event.checkIn.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                doorUser(req);
                JsonObject e = event(store, req.integer("eventID"));
                int ins = 0;
                int outs = 0;
                for (JsonObject log : store.where("checkins", "eventID", e.get("eventID").getAsInt())) {
                    if (Store.num(log, "activityID") == 0) {
                        if (Store.str(log, "kind").equals("in")) {
                            ins++;
                        } else {
                            outs++;
                        }
                    }
                }
                JsonObject o = presence(Store.ids(e, "present"));
                o.getAsJsonObject("self").addProperty("checkIns", ins);
                o.getAsJsonObject("self").addProperty("checkOuts", outs);
                return o;
            }
        });

        // GET tokenID, eventID -> [{iBeaconMinor, range, bssid, beaconActionID, message, registered}]
        server.register("event.beacon.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = req.integer("eventID");
                event(store, eventID);
                JsonArray out = new JsonArray();
                for (JsonObject b : store.where("beacons", "eventID", eventID)) {
                    JsonObject o = Store.copy(b, "registeredBy");
                    o.addProperty("registered", Store.containsId(Store.ids(b, "registeredBy"), user.get("personID").getAsInt()));
                    out.add(o);
                }
                return out;
            }
        });

        // POST tokenID, beaconActionID -> {}; the user is recorded as having met the beacon
        server.register("event.beacon.register", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                JsonObject b = store.get("beacons", "beaconActionID", req.integer("beaconActionID"));
                int personID = user.get("personID").getAsInt();
                if (!Store.containsId(Store.ids(b, "registeredBy"), personID)) {
                    Store.ids(b, "registeredBy").add(personID);
                }
                return new JsonObject();
            }
        });

        // GET tokenID?, eventID -> [{messageID, eventID, text, date (s)}], newest first: the
        // event's messages and those sent to the user
        server.register("event.message.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.optionalUser();
                int eventID = req.integer("eventID");
                event(store, eventID);
                JsonArray out = new JsonArray();
                for (JsonObject m : store.where("messages", "eventID", eventID)) {
                    if (!isFor(m, user)) {
                        continue;
                    }
                    JsonObject o = Store.copy(m, "minutesAgo", "time", "to");
                    o.addProperty("date", String.valueOf(store.rowTime(m, "time") / 1000));
                    out.add(o);
                }
                ScheduleHandlers.sortByDesc(out, "date");
                return out;
            }
        });

        // POST tokenID, eventID, personID | activityID, message -> the message, titled with the
        // sender's name and kept for the person or the people enrolled in the activity
        server.register("event.message.create", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = eventID(store, req);
                String text = req.text("message");
                if (text == null) {
                    throw new StubServer.Fail(400, "empty message");
                }
                JsonArray to = new JsonArray();
                if (req.has("personID")) {
                    to.add(enrolledPerson(store, req.integer("personID"), eventID).get("personID"));
                } else {
                    JsonObject a = ScheduleHandlers.activity(store, req);
                    if (Store.num(a, "eventID") != eventID) {
                        throw new StubServer.Fail(404, "activity not in this event");
                    }
                    to.addAll(Store.ids(a, "enrolled"));
                }
                JsonObject m = new JsonObject();
                m.addProperty("messageID", store.nextId("messages", "messageID"));
                m.addProperty("eventID", eventID);
                m.addProperty("title", Store.str(user, "name"));
                m.addProperty("text", text);
                m.addProperty("time", System.currentTimeMillis());
                m.add("to", to);
                store.table("messages").add(m);
                return Store.copy(m, "time", "to");
            }
        });

        // POST tokenID?, content = JSON [{eventID, action, targetID, time}] -> {"count"}
        server.register("tracking.create", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.optionalUser();
                String content = req.str("content");
                if (content == null) {
                    throw new StubServer.Fail(400, "missing content");
                }
                JsonElement parsed;
                try {
                    parsed = new JsonParser().parse(content);
                } catch (RuntimeException e) {
                    throw new StubServer.Fail(400, "content is not JSON");
                }
                JsonArray rows = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
                if (parsed.isJsonObject()) {
                    rows.add(parsed);
                }
                for (JsonElement r : rows) {
                    JsonObject row = r.getAsJsonObject();
                    row.addProperty("personID", user == null ? 0 : user.get("personID").getAsInt());
                    store.table("tracking").add(row);
                }
                JsonObject o = new JsonObject();
                o.addProperty("count", rows.size());
                return o;
            }
        });
    }

    /** companyID, when sent, must be the company's. */
    private static void checkCompany(Store store, Req req) {
        if (req.has("companyID") && req.integer("companyID") != Store.num(store.company, "companyID")) {
            throw new StubServer.Fail(404, "no such company");
        }
    }
}
