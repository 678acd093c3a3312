/*
 * Part of the stand-in for the app's event server (see StubServer), written from the app's
 * callers (SignInService, PersonService): sign-in, sign-up, password reset, the person and the
 * event's people.
 */
package com.dalmeria.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

class AccountHandlers {

    /** Fields of a stored person that are never sent. */
    private static final String[] PRIVATE = {"password", "tokenID", "facebookToken", "linkedInToken",
            "events", "devices", "email"};

    /** A person as answers show them; the person's own record also carries tokenID and email. */
    static JsonObject person(Store store, Req req, JsonObject p, boolean self) {
        JsonObject o = Store.copy(p, PRIVATE);
        int id = p.get("personID").getAsInt();
        for (String f : new String[]{"name", "image", "headline", "role", "company", "feedbackTitle",
                "feedbackSubtitle", "feedbackExtra", "username"}) {
            if (!o.has(f)) {
                o.addProperty(f, "");
            }
        }
        for (String f : new String[]{"staff", "accessController", "sponsorController", "sponsor"}) {
            o.addProperty(f, Store.flag(p, f));
        }
        // The picture of the person's badge code: "<personID>_0", the payload the scanner reads.
        o.addProperty("qrCode", req.baseUrl() + "qr/" + id + "_0.png");
        if (self) {
            o.addProperty("tokenID", Store.str(p, "tokenID"));
            o.addProperty("email", Store.str(p, "email"));
        }
        return o;
    }

    /** The JsonResponse body {"self": person}. */
    static JsonObject self(JsonObject value) {
        JsonObject o = new JsonObject();
        o.add("self", value);
        return o;
    }

    static void register(StubServer server, final Store store) {

        // POST username, password -> {"self": person with tokenID}; 409 empty fields, 400 no such
        // account, 401 wrong password
        server.register("person.signIn", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                String login = req.text("username");
                String password = req.str("password");
                if (login == null || password == null || password.length() == 0) {
                    throw new StubServer.Fail(409, "empty fields");
                }
                JsonObject p = store.personByLogin(login);
                if (p == null) {
                    throw new StubServer.Fail(400, "no account for " + login);
                }
                if (!Store.str(p, "password").equals(password)) {
                    throw new StubServer.Fail(401, "wrong password");
                }
                store.issueToken(p);
                return self(person(store, req, p, true));
            }
        });

        // POST name, username, password -> {"self": new person with tokenID}; 409 empty, 406 exists
        server.register("person.signUp", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                String name = req.text("name");
                String login = req.text("username");
                String password = req.str("password");
                if (name == null || login == null || password == null || password.length() == 0) {
                    throw new StubServer.Fail(409, "empty fields");
                }
                if (store.personByLogin(login) != null) {
                    throw new StubServer.Fail(406, "username exists");
                }
                JsonObject p = new JsonObject();
                p.addProperty("personID", store.nextId("people", "personID"));
                p.addProperty("name", name);
                p.addProperty("email", login);
                p.addProperty("username", login);
                p.addProperty("password", password);
                p.addProperty("image", "");
                p.addProperty("headline", "");
                p.add("events", new JsonArray());
                store.table("people").add(p);
                store.issueToken(p);
                return self(person(store, req, p, true));
            }
        });

        // POST accessToken -> {"self": person with tokenID}; 401 for a token no person holds
        server.register("person.signIn.facebook", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                return socialSignIn(store, req, "facebookToken");
            }
        });
        server.register("person.signIn.linkedin", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                return socialSignIn(store, req, "linkedInToken");
            }
        });

        // GET tokenID -> the token's person (plain object, with tokenID)
        server.register("person.get", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject p = req.user();
                JsonObject o = person(store, req, p, true);
                o.addProperty("tokenID", req.text("tokenID"));
                return o;
            }
        });

        // GET username -> 200 {"username"} when an account has it, 404 otherwise
        server.register("person.verify", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                String login = req.text("username");
                if (login == null || store.personByLogin(login) == null) {
                    throw new StubServer.Fail(404, "no account");
                }
                JsonObject o = new JsonObject();
                o.addProperty("username", login);
                return o;
            }
        });

        // POST username -> {"username"}; a reset request is kept for the account. 404 no account
        server.register("person.password.reset", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                String login = req.text("username");
                JsonObject p = login == null ? null : store.personByLogin(login);
                if (p == null) {
                    throw new StubServer.Fail(404, "no account");
                }
                JsonObject reset = new JsonObject();
                reset.addProperty("personID", p.get("personID").getAsInt());
                reset.addProperty("code", java.util.UUID.randomUUID().toString().substring(0, 8));
                reset.addProperty("time", System.currentTimeMillis());
                store.table("passwordResets").add(reset);
                JsonObject o = new JsonObject();
                o.addProperty("username", login);
                return o;
            }
        });

        // POST tokenID, deviceKey, platform -> {}; the device is kept on the person
        server.register("person.device.bind", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject p = req.user();
                JsonObject d = new JsonObject();
                d.addProperty("deviceKey", req.str("deviceKey") == null ? "" : req.str("deviceKey"));
                d.addProperty("platform", req.str("platform") == null ? "" : req.str("platform"));
                Store.ids(p, "devices").add(d);
                return new JsonObject();
            }
        });

        // POST tokenID, any of name, headline, company, role, image -> the updated person
        server.register("person.edit", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject p = req.user();
                for (String f : new String[]{"name", "headline", "company", "role", "image"}) {
                    if (req.str(f) != null) {
                        if (f.equals("name") && req.text(f) == null) {
                            throw new StubServer.Fail(409, "empty name");
                        }
                        p.addProperty(f, req.str(f).trim());
                    }
                }
                return person(store, req, p, true);
            }
        });

        // GET tokenID, eventID, personID -> the person as seen in that event; 404 not in it
        server.register("event.person.get", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                int eventID = req.integer("eventID");
                EventHandlers.event(store, eventID);
                JsonObject p = EventHandlers.enrolledPerson(store, req.integer("personID"), eventID);
                boolean self = p == user;
                JsonObject o = person(store, req, p, self);
                if (self) {
                    o.addProperty("tokenID", req.text("tokenID"));
                }
                EventHandlers.addPresence(store, o, eventID);
                return o;
            }
        });

        // GET tokenID, eventID, query?, limit?, offset? -> [person] of the event, by name, company or
        // e-mail; staff and access controllers also see the e-mails
        server.register("event.person.find", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                JsonObject user = req.user();
                boolean staff = Store.flag(user, "staff") || Store.flag(user, "accessController");
                int eventID = req.integer("eventID");
                EventHandlers.event(store, eventID);
                String query = req.text("query");
                int limit = req.integer("limit", Integer.MAX_VALUE);
                int offset = req.integer("offset", 0);
                if (limit <= 0) {
                    limit = Integer.MAX_VALUE;
                }
                JsonArray out = new JsonArray();
                int seen = 0;
                List<JsonObject> people = store.table("people");
                for (JsonObject p : people) {
                    if (!store.isEnrolled(p, eventID) || !matches(p, query)) {
                        continue;
                    }
                    if (seen++ < offset) {
                        continue;
                    }
                    if (out.size() >= limit) {
                        break;
                    }
                    JsonObject o = person(store, req, p, false);
                    if (staff) {
                        o.addProperty("email", Store.str(p, "email"));
                    }
                    EventHandlers.addPresence(store, o, eventID);
                    out.add(o);
                }
                return out;
            }
        });

        // POST tokenID, eventID, personID -> {}; staff only; counts the person's badge prints
        server.register("event.person.print", new StubServer.Handler() {
            @Override
            public JsonElement handle(Req req) {
                req.staffUser();
                int eventID = req.integer("eventID");
                JsonObject p = EventHandlers.enrolledPerson(store, req.integer("personID"), eventID);
                JsonObject log = new JsonObject();
                log.addProperty("eventID", eventID);
                log.addProperty("personID", p.get("personID").getAsInt());
                log.addProperty("time", System.currentTimeMillis());
                store.table("prints").add(log);
                return new JsonObject();
            }
        });
    }

    private static JsonElement socialSignIn(Store store, Req req, String field) {
        String token = req.text("accessToken");
        if (token == null) {
            throw new StubServer.Fail(409, "empty accessToken");
        }
        JsonObject p = store.find("people", field, token);
        if (p == null) {
            throw new StubServer.Fail(401, "unknown accessToken");
        }
        store.issueToken(p);
        return self(person(store, req, p, true));
    }

    private static boolean matches(JsonObject p, String query) {
        if (query == null) {
            return true;
        }
        String q = query.toLowerCase();
        return Store.str(p, "name").toLowerCase().contains(q) || Store.str(p, "company").toLowerCase().contains(q)
                || Store.str(p, "email").toLowerCase().contains(q);
    }
}
