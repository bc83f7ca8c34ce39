/*
 * Sends every request to the service through post. post adds the parent's uid and token from
 * Config.User and the app language, posts to SERVER_URL + path with Volley, and passes success,
 * message and data to an IListener. Staff uid and token come from Config.Settings instead.
 * LoadStudents also keeps the returned array in a static field that screens read through
 * getStudentArray. The queue is built lazily from Config.APP_CONTEXT, so that context must be set
 * before the first request.
 */
package org.selroria.tms.util;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selroria.libs.MultiPartRequest;

public class Api {
    /**
     * Called once per request. success mirrors the server's "success"; data is null whenever
     * success is false or the server sent JSON null.
     */
    public interface IListener {
        void onResult(boolean success, String msg, Object data);
    }

    /**
     * Shared by all requests and created on the first post.
     */
    private static RequestQueue queue;
    /**
     * The array from the last successful LoadStudents. It is null until then, and a failed load
     * leaves the previous one in place.
     */
    private static JSONArray students;

    /**
     * Reads Config.User.user.<name>. It gives null when there is no user, no "user" object or no
     * such field.
     */
    private static String userField(String name) {
        JSONObject u = Config.User == null ? null : Config.User.optJSONObject("user");
        return u == null ? null : u.optString(name, null);
    }

    public static String GetUid() {
        return userField("id");
    }

    public static String GetToken() {
        return Config.User == null ? null : Config.User.optString("token", null);
    }

    public static String GetUserAccount() {
        return userField("account");
    }

    public static String GetAid() {
        return userField("aid");
    }

    public static String GetStaffUid() {
        return Config.Settings == null ? null : Config.Settings.optString("uid", null);
    }

    public static String GetStaffToken() {
        return Config.Settings == null ? null : Config.Settings.optString("token", null);
    }

    public static JSONArray getStudentArray() {
        return students;
    }

    /**
     * Builds the URL by plain concatenation. rollNo "A1" with sig "x" gives SERVER_URL +
     * "photo/A1?sig=x".
     */
    public static String GetPhotoUrl(String rollNo, String photoSig) {
        return Config.SERVER_URL + "photo/" + rollNo + "?sig=" + photoSig;
    }

    public static String GetPetThumbPhotoUrl(String file) {
        return Config.SERVER_URL + "pet/thumb?file=" + file;
    }

    public static String getPetShareUrl(String key) {
        return Config.SERVER_URL + "pet/share/" + key;
    }

    // Posts uid, token, lang and the given name,value,... fields to SERVER_URL + path and hands
    // the answer {"success","msg","data"} to the listener.
    private static void post(String path, final IListener l, String... fields) {
        if (queue == null)
            queue = Volley.newRequestQueue(Config.APP_CONTEXT);
        Map<String, String> params = new HashMap<String, String>();
        // Missing uid, token or language are sent as empty strings, so these three keys are always
        // posted.
        params.put("uid", GetUid() == null ? "" : GetUid());
        params.put("token", GetToken() == null ? "" : GetToken());
        params.put("lang", Config.LANGUAGE == null ? "" : Config.LANGUAGE);
        // Fields are read in name-value pairs, and an odd trailing name is ignored: ("a", "1",
        // "b") sends only a=1. A caller field named uid, token or lang replaces the default,
        // because it is put later.
        for (int i = 0; i + 1 < fields.length; i += 2)
            params.put(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
        queue.add(new MultiPartRequest<String>(Config.SERVER_URL + path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    // A body that is not a JSON object is reported as a failure with the exception
                    // text as msg.
                    json = new JSONObject(response);
                } catch (Exception e) {
                    l.onResult(false, e.toString(), null);
                    return;
                }
                boolean ok = json.optBoolean("success");
                Object data = json.opt("data");
                // JSONObject.NULL is turned into Java null, and data is dropped when "success" is
                // false. A missing "success" counts as false.
                l.onResult(ok, json.optString("msg"), ok && data != JSONObject.NULL ? data : null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors reach the listener with the VolleyError's text as msg.
                l.onResult(false, error.toString(), null);
            }
        }, params).setShouldCache(false));
    }

    public static void Login(String account, String password, IListener l) {
        post("login", l, "account", account, "password", password);
    }

    public static void LoadStudents(String account, final IListener l) {
        post("students", new IListener() {
            @Override
            public void onResult(boolean success, String msg, Object data) {
                // Only a successful array answer replaces the stored students; the caller's
                // listener is told either way.
                if (success && data instanceof JSONArray)
                    students = (JSONArray) data;
                l.onResult(success, msg, data);
            }
        }, "account", account);
    }

    public static void reloadSetting(IListener l) {
        // Sends only the default uid, token and lang fields.
        post("params", l);
    }

    public static void GetLineStatus(String compus, String studentId, String lineId, String stationId, IListener l) {
        post("linestatus", l, "compus", compus, "studentId", studentId, "lineId", lineId, "stationId", stationId);
    }

    public static void GetMonitorInfo(String lineId, String stationId, IListener l) {
        post("monitorinfo", l, "lineId", lineId, "stationId", stationId);
    }

    public static void GetVehicleTrack(String rid, IListener l) {
        post("track", l, "rid", rid);
    }

    public static void GetRealtime(String rid, IListener l) {
        post("realtime", l, "rid", rid);
    }

    public static void GetRecord(String ids, IListener l) {
        post("records", l, "ids", ids);
    }

    public static void GetMessageList(IListener l) {
        post("messages", l);
    }

    public static void FilterMessage(String key, IListener l) {
        post("messages/filter", l, "key", key);
    }

    public static void DelMessage(String ids, IListener l) {
        post("messages/del", l, "ids", ids);
    }

    public static void MarkAllMessage(IListener l) {
        post("messages/markall", l);
    }

    public static void GetPass(String studentId, IListener l) {
        post("pass", l, "studentId", studentId);
    }

    public static void GetFamilypass(IListener l) {
        post("familypass", l);
    }

    public static void SharePass(String rndcode, IListener l) {
        post("familypass/share", l, "rndcode", rndcode);
    }

    public static void ClearPass(IListener l) {
        post("familypass/clear", l);
    }

    public static void GetPin(String rollNo, String mobile, IListener l) {
        post("pin", l, "rollNo", rollNo, "mobile", mobile);
    }

    public static void Register(String rollNo, String password, String pin, IListener l) {
        post("register", l, "rollNo", rollNo, "password", password, "pin", pin);
    }

    public static void ResetPassword(String account, String newPwd, String oldPwd, IListener l) {
        post("resetpwd", l, "account", account, "newpwd", newPwd, "oldpwd", oldPwd);
    }
}
