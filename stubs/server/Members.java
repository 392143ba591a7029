// Stands in for the app's server: members. Members come from data/members.tsv into memory; logins
// check the stored password (error 30 = no such account, 31 = password mismatch, as LoginActivity
// handles them); sign-ups, password resets, phone and e-mail bindings and nickname changes change
// the members in memory; data sync keeps
// the words and book progress it is sent (per member) and returns them to the next sync; the
// store's word statistics count a book's words against them. Answers in the XML/JSON that the
// app reads (LoginResponseParser, MemberXmlHandler, StatusXmlHandler, MebooksXmlHandler,
// DataSyncTask) or as plain HTML pages (member center, my words, my friends).
package tw.com.renberio.stubserver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.renberio.stubserver.StubServer.Request;
import tw.com.renberio.stubserver.StubServer.Response;

class Members {
    static final int NO_SUCH_ACCOUNT = 30;
    static final int PASSWORD_MISMATCH = 31;
    static final int FINISHED_DEGREE = 7;                   // the highest familiarity a word reaches

    static class Word {
        int degree;
        String timeLatest;
    }

    private final List<Map<String, String>> members = new ArrayList<>();
    private final Map<String, Map<String, Word>> words = new HashMap<>();        // userid -> word -> record
    private final Map<String, Map<String, Integer>> progress = new HashMap<>(); // userid -> book id -> percent
    private final Catalogue catalogue;

    Members(File dir, Catalogue catalogue) throws IOException {
        this.catalogue = catalogue;
        members.addAll(Catalogue.readTsv(new File(dir, "members.tsv")));
    }

    private Map<String, String> find(String column, String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        for (Map<String, String> m : members) {
            if (value.equalsIgnoreCase(m.get(column))) {
                return m;
            }
        }
        return null;
    }

    /** Phone numbers carry their country code; a raw "+" in a query arrives as a space or not at all. */
    static String phone(String s) {
        s = s.replace(" ", "");
        return s.length() == 0 || s.startsWith("+") ? s : "+" + s;
    }

    synchronized Response handle(String what, Request r) {
        switch (what) {
            case "email_login":
                return login(find("email", r.formParam("email")), r.formParam("password"));
            case "phone_login":
                return login(find("phone", phone(r.formParam("phone"))), r.formParam("password"));
            case "verify_password":
                return verifyPassword(find("userid", r.param("userid")), value(r.body, "pwd"));
            case "verify_email":
                return status(find("email", r.param("email")) != null ? 1 : 0);
            case "verify_phone":
                return verifyPhone(phone(r.param("phone")), r.param("userid"));
            case "reset_password_by_email":
                return resetByEmail(find("email", r.param("email")));
            case "reset_password":
                return resetPassword(r.body);
            case "bind_phone":
                return bindPhone(find("userid", r.param("userid")), phone(value(r.body, "phone")));
            case "center":
                return center(find("userid", r.param("userid")), r.param("password"));
            case "photo":
                return find("userid", r.param("userid")) != null
                        ? catalogue.picture("member") : Response.notFound();
            case "friends":
                return friends(find("userid", r.param("userid")));
            case "words":
                return myWords(find("userid", r.param("userid")));
            case "sync":
                return sync(r.body);
            case "sign_up":
                return signUp(phone(value(r.body, "phone")), value(r.body, "password"), value(r.body, "nickname"));
            case "bind_email":
                return update(find("userid", r.param("userid")), "email", value(r.body, "email"));
            case "update_nickname":
                return update(find("userid", r.param("userid")), "nickname", value(r.body, "nickname"));
            case "update_password":
                return updatePassword(find("userid", r.param("userid")), value(r.body, "pwd"), value(r.body, "newpwd"));
            default:
                return Response.notFound();
        }
    }

    /** A value from a form body "name=value&...", decoded as a form is ('+' is a space). */
    private static String value(String body, String name) {
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8).trim();
            }
        }
        return "";
    }

    private static String mebooks(int error, String description, String more) {
        return "<mebooks><error>" + error + "</error><description>" + StubServer.esc(description)
                + "</description>" + more + "</mebooks>";
    }

    private Response login(Map<String, String> m, String password) {
        if (m == null) {
            return Response.xml(mebooks(NO_SUCH_ACCOUNT, "no such account", ""));
        }
        if (!m.get("password").equals(password)) {
            return Response.xml(mebooks(PASSWORD_MISMATCH, "password mismatch", ""));
        }
        return Response.xml(mebooks(0, "ok", "<userid>" + m.get("userid") + "</userid><nickname>"
                + StubServer.esc(m.get("nickname")) + "</nickname><phone>" + StubServer.esc(m.get("phone"))
                + "</phone><email>" + StubServer.esc(m.get("email")) + "</email>"));
    }

    private Response verifyPassword(Map<String, String> m, String password) {
        boolean ok = m != null && m.get("password").equals(password);
        String more = ok ? "<nickname>" + StubServer.esc(m.get("nickname")) + "</nickname><phone>"
                + StubServer.esc(m.get("phone")) + "</phone><email>" + StubServer.esc(m.get("email")) + "</email>" : "";
        return Response.xml("<mebooks><status>" + (ok ? 1 : 0) + "</status>" + more + "</mebooks>");
    }

    private static Response status(int status) {
        return Response.xml("<mebooks><status>" + status + "</status></mebooks>");
    }

    /** 0 = nobody has the number, 1 = another member has it, 2 = it is already this member's number. */
    private Response verifyPhone(String phone, String userid) {
        Map<String, String> owner = find("phone", phone);
        if (owner == null) {
            return status(0);
        }
        return status(owner.get("userid").equals(userid) ? 2 : 1);
    }

    private Response resetByEmail(Map<String, String> m) {
        if (m == null) {
            return Response.html("Password reset", "<p>This email address is not bound to any member.</p>");
        }
        String password = newPassword();
        m.put("password", password);
        System.out.println("stub server: mail to " + m.get("email") + ": new password " + password);
        return Response.html("Password reset", "<p>A new password has been sent to "
                + StubServer.esc(m.get("email")) + ".</p>");
    }

    private static String newPassword() {
        String letters = "abcdefghjkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            s.append(letters.charAt(random.nextInt(letters.length())));
        }
        return s.toString();
    }

    /** Body "phone=<number>,password=<new password>" (ForgetPhonePasswordActivity). */
    private Response resetPassword(String body) {
        int p = body.indexOf("phone=");
        int w = body.indexOf(",password=");
        if (p < 0 || w < p) {
            return Response.xml(mebooks(1, "phone and password are needed", ""));
        }
        Map<String, String> m = find("phone", phone(body.substring(p + 6, w)));
        String password = body.substring(w + 10).trim();
        if (m == null) {
            return Response.xml(mebooks(NO_SUCH_ACCOUNT, "no member has this phone number", ""));
        }
        if (password.length() == 0) {
            return Response.xml(mebooks(1, "the new password is empty", ""));
        }
        m.put("password", password);
        return Response.xml(mebooks(0, "ok", ""));
    }

    private Response bindPhone(Map<String, String> m, String phone) {
        if (m == null) {
            return Response.xml(mebooks(NO_SUCH_ACCOUNT, "no such account", ""));
        }
        Map<String, String> owner = find("phone", phone);
        if (phone.length() < 2) {
            return Response.xml(mebooks(1, "no phone number", ""));
        }
        if (owner != null && owner != m) {
            return Response.xml(mebooks(2, "this phone number is used by another member", ""));
        }
        m.put("phone", phone);
        return Response.xml(mebooks(0, "ok", ""));
    }

    /** A new member with the next userid; a phone number belongs to one member only. */
    private Response signUp(String phone, String password, String nickname) {
        if (phone.length() < 2 || password.length() == 0) {
            return Response.xml(mebooks(1, "phone number and password are needed", ""));
        }
        if (find("phone", phone) != null) {
            return Response.xml(mebooks(2, "this phone number is used by another member", ""));
        }
        int userid = 1000;
        for (Map<String, String> m : members) {
            userid = Math.max(userid, Integer.parseInt(m.get("userid")));
        }
        Map<String, String> m = new HashMap<>();
        m.put("userid", String.valueOf(userid + 1));
        m.put("email", "");
        m.put("phone", phone);
        m.put("password", password);
        m.put("nickname", nickname);
        m.put("friends", "");
        members.add(m);
        return Response.xml(mebooks(0, "ok", "<userid>" + m.get("userid") + "</userid>"));
    }

    private Response update(Map<String, String> m, String column, String value) {
        if (m == null) {
            return Response.xml(mebooks(NO_SUCH_ACCOUNT, "no such account", ""));
        }
        if (value.length() == 0) {
            return Response.xml(mebooks(1, "the new " + column + " is empty", ""));
        }
        Map<String, String> owner = find(column, value);
        if (column.equals("email") && owner != null && owner != m) {
            return Response.xml(mebooks(2, "this email address is used by another member", ""));
        }
        m.put(column, value);
        return Response.xml(mebooks(0, "ok", ""));
    }

    private Response updatePassword(Map<String, String> m, String oldPassword, String newPassword) {
        if (m != null && !m.get("password").equals(oldPassword)) {
            return Response.xml(mebooks(PASSWORD_MISMATCH, "password mismatch", ""));
        }
        return update(m, "password", newPassword);
    }

    private Response center(Map<String, String> m, String password) {
        if (m == null || !m.get("password").equals(password)) {
            return Response.html("Member center", "<p>Wrong account or password.</p>");
        }
        return Response.html("Member center", "<p>Nickname: " + StubServer.esc(m.get("nickname")) + "</p><p>Email: "
                + StubServer.esc(m.get("email")) + "</p><p>Phone: " + StubServer.esc(m.get("phone")) + "</p><p>Books: "
                + progressOf(m).size() + ", words: " + wordsOf(m).size() + "</p>");
    }

    private Response friends(Map<String, String> m) {
        if (m == null) {
            return Response.html("My friends", "<p>No such member.</p>");
        }
        StringBuilder list = new StringBuilder("<ul>");
        for (String id : m.get("friends").split(",")) {
            Map<String, String> f = find("userid", id.trim());
            if (f != null) {
                list.append("<li>").append(StubServer.esc(f.get("nickname"))).append(" (")
                        .append(wordsOf(f).size()).append(" words)</li>");
            }
        }
        return Response.html("My friends", list.append("</ul>").toString());
    }

    private Response myWords(Map<String, String> m) {
        if (m == null) {
            return Response.html("My words", "<p>No such member.</p>");
        }
        StringBuilder list = new StringBuilder("<table>");
        for (Map.Entry<String, Word> e : wordsOf(m).entrySet()) {
            list.append("<tr><td>").append(StubServer.esc(e.getKey())).append("</td><td>")
                    .append(e.getValue().degree).append("</td></tr>");
        }
        return Response.html("My words", list.append("</table>").toString());
    }

    private Map<String, Word> wordsOf(Map<String, String> m) {
        return words.computeIfAbsent(m.get("userid"), k -> new LinkedHashMap<>());
    }

    private Map<String, Integer> progressOf(Map<String, String> m) {
        return progress.computeIfAbsent(m.get("userid"), k -> new LinkedHashMap<>());
    }

    /**
     * DataSyncTask's body: {"UserID", "AppID", "progress": [{"bookid", "percent"}] or "", "TimeUpdate",
     * "WordList": [{"vocabulary", "TimeLatest", "degree"}]}. Keeps the newer record of each word and the
     * progress of each book; answers the words changed after the client's TimeUpdate that it did not just
     * send, the new TimeUpdate and the member's counts.
     */
    private Response sync(String body) {
        JSONObject in;
        try {
            in = new JSONObject(body);
        } catch (JSONException e) {
            return Response.json("{\"error\":2,\"message\":\"bad request\"}");
        }
        Map<String, String> m = find("userid", in.optString("UserID"));
        if (m == null) {
            return Response.json("{\"error\":1,\"message\":\"no such member\"}");
        }
        String since = in.optString("TimeUpdate", "0");
        Map<String, Word> stored = wordsOf(m);
        List<String> sent = new ArrayList<>();
        JSONArray list = in.optJSONArray("WordList");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject w = list.optJSONObject(i);
            if (w == null || w.optString("vocabulary").length() == 0) {
                continue;
            }
            String name = w.optString("vocabulary");
            String time = w.optString("TimeLatest", "0");
            Word old = stored.get(name);
            if (old == null || old.timeLatest.compareTo(time) <= 0) {
                Word nw = new Word();
                nw.degree = w.optInt("degree");
                nw.timeLatest = time;
                stored.put(name, nw);
                sent.add(name);
            }
        }
        JSONArray books = in.optJSONArray("progress");
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject b = books.optJSONObject(i);
            if (b != null && b.optString("bookid").length() > 0) {
                progressOf(m).put(b.optString("bookid"), b.optInt("percent"));
            }
        }
        try {
            JSONObject out = new JSONObject();
            JSONArray back = new JSONArray();
            int finished = 0;
            for (Map.Entry<String, Word> e : stored.entrySet()) {
                if (e.getValue().degree >= FINISHED_DEGREE) {
                    finished++;
                }
                if (!sent.contains(e.getKey()) && e.getValue().timeLatest.compareTo(since) > 0) {
                    back.put(new JSONObject().put("vocabulary", e.getKey())
                            .put("TimeLatest", e.getValue().timeLatest).put("degree", e.getValue().degree));
                }
            }
            int finishedBooks = 0;
            for (int percent : progressOf(m).values()) {
                if (percent >= 100) {
                    finishedBooks++;
                }
            }
            out.put("error", 0);
            out.put("WordList", back);
            out.put("TimeUpdate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()));
            out.put("mymebook", progressOf(m).size());
            out.put("myfinishedbook", finishedBooks);
            out.put("myword", stored.size());
            out.put("myfinishedword", finished);
            out.put("gept", percentages(m, 0, 3));
            out.put("ceec", percentages(m, 1, 6));
            out.put("toeic", percentages(m, 2, 1));
            return Response.json(out.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Per level 1..levels of a word list (0 gept, 1 ceec, 2 toeic): percent of its words the member finished. */
    private String percentages(Map<String, String> m, int list, int levels) {
        StringBuilder s = new StringBuilder();
        for (int level = 1; level <= levels; level++) {
            int all = 0;
            int done = 0;
            for (Map.Entry<String, int[]> w : catalogue.wordLevels.entrySet()) {
                if (w.getValue()[list] == level) {
                    all++;
                    Word mine = wordsOf(m).get(w.getKey());
                    if (mine != null && mine.degree >= FINISHED_DEGREE) {
                        done++;
                    }
                }
            }
            s.append(level > 1 ? "," : "").append(all == 0 ? 0 : done * 100 / all);
        }
        return s.toString();
    }

    /**
     * The store's word statistics of a book (its TINFO words): counts per WF band (8), GEPT (3),
     * CEEC (6) and TOEIC level, the same counted over the words the member finished, and the member's
     * words of the book per familiarity 0..7.
     */
    synchronized Response vocStatistics(Request r) {
        BookFile file = catalogue.bookFile(r.param("bid"));
        if (file == null) {
            return Response.xml(mebooks(1, "no such book", ""));
        }
        Map<String, String> m = find("userid", r.param("userid"));
        Map<String, Word> mine = m == null ? new HashMap<>() : wordsOf(m);
        int[] wf = new int[8], wfDone = new int[8], gept = new int[3], geptDone = new int[3];
        int[] ceec = new int[6], ceecDone = new int[6], remember = new int[8];
        int toeic = 0, toeicDone = 0, done = 0;
        List<String> vocs = file.vocabularies();
        for (String v : vocs) {
            Word w = mine.get(v);
            boolean finished = w != null && w.degree >= FINISHED_DEGREE;
            if (w != null) {
                remember[Math.max(0, Math.min(7, w.degree))]++;
            }
            if (finished) {
                done++;
            }
            int[] levels = catalogue.wordLevels.get(v);
            if (levels == null) {
                continue;
            }
            if (levels[0] > 0) {
                gept[levels[0] - 1]++;
                geptDone[levels[0] - 1] += finished ? 1 : 0;
            }
            if (levels[1] > 0) {
                ceec[levels[1] - 1]++;
                ceecDone[levels[1] - 1] += finished ? 1 : 0;
            }
            if (levels[2] > 0) {
                toeic++;
                toeicDone += finished ? 1 : 0;
            }
            if (levels[3] > 0) {
                wf[levels[3] - 1]++;
                wfDone[levels[3] - 1] += finished ? 1 : 0;
            }
        }
        return Response.xml(mebooks(0, "ok", "<total>" + vocs.size() + "</total><done>" + done + "</done>"
                + "<wf>" + csv(wf) + "</wf><wfDone>" + csv(wfDone) + "</wfDone>"
                + "<gept>" + csv(gept) + "</gept><geptDone>" + csv(geptDone) + "</geptDone>"
                + "<ceec>" + csv(ceec) + "</ceec><ceecDone>" + csv(ceecDone) + "</ceecDone>"
                + "<toeic>" + toeic + "</toeic><toeicDone>" + toeicDone + "</toeicDone>"
                + "<remember>" + csv(remember) + "</remember>"));
    }

    private static String csv(int[] values) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            s.append(i > 0 ? "," : "").append(values[i]);
        }
        return s.toString();
    }
}
