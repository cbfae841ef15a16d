/*
 * Wraps one private SharedPreferences file named PREF_NAME. Every Session in the app, whichever
 * screen or service creates it, reads and writes the same keys. Each setter commits before
 * returning, and each getter supplies a default for an unset key. The history is stored as one
 * JSON array string, which get_history and UpdateHistory turn into and out of BeanHistory lists.
 */
package com.ralsano.dare2doze;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The current alarm, kept in SharedPreferences so that the screens and ArrivalService share it.
 * Values are strings, as the callers parse them.
 */
public class Session {
    static final String PREF_NAME = "dare2doze";

    public static final String KEY_DLAT = "dlat";
    public static final String KEY_DLONG = "dlong";
    public static final String KEY_DIST = "dist";
    public static final String KEY_OFFA = "offa";
    public static final String KEY_MODE = "mode";
    static final String KEY_ADDRESS = "address";
    static final String KEY_CHANGE = "change";
    static final String KEY_RUNNING = "running";
    static final String KEY_TYPE = "type";
    static final String KEY_CALC = "calc";
    static final String KEY_HISTORY = "history";

    private final SharedPreferences pref;

    public Session(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        // commit() writes the change to storage before returning, so a Session made right
        // afterwards reads the new value.
        pref.edit().putString(key, value).commit();
    }

    public void UpdateCoordinates(String lat, String lng) {
        // Both coordinates go in one edit, so a reader never sees a new latitude paired with an
        // old longitude.
        pref.edit().putString(KEY_DLAT, lat).putString(KEY_DLONG, lng).commit();
    }

    public void UpdateRadius(String radius) { put(KEY_DIST, radius); }

    public void UpdateMode(String mode) { put(KEY_MODE, mode); }

    public void UpdateOffline(String arrival) { put(KEY_OFFA, arrival); }

    public void UpdateAddress(String address) { put(KEY_ADDRESS, address); }

    /** The last distance to the destination, in metres. */
    public void UpdateChange(String distance) { put(KEY_CHANGE, distance); }

    public void UpdateRunning(String running) { put(KEY_RUNNING, running); }

    /** "active" while an alarm is set; no alarm runs until one is. */
    public String GetRunning() { return pref.getString(KEY_RUNNING, "inactive"); }

    public void UpdateType(String type) { put(KEY_TYPE, type); }

    public String GetType() { return pref.getString(KEY_TYPE, "online"); }

    public void UpdateCalc(String calc) { put(KEY_CALC, calc); }

    /** "yes" once an arrival estimate is stored in KEY_OFFA. */
    public String GetCalc() { return pref.getString(KEY_CALC, "no"); }

    /** KEY_OFFA is "0" (long past) until an estimate is stored. */
    public HashMap<String, String> getdetails() {
        HashMap<String, String> details = new HashMap<>();
        // Keys never set map to null, apart from KEY_OFFA; callers parse these strings, so reading
        // before an alarm is saved hands them nulls.
        details.put(KEY_DLAT, pref.getString(KEY_DLAT, null));
        details.put(KEY_DLONG, pref.getString(KEY_DLONG, null));
        details.put(KEY_DIST, pref.getString(KEY_DIST, null));
        details.put(KEY_OFFA, pref.getString(KEY_OFFA, "0"));
        details.put(KEY_MODE, pref.getString(KEY_MODE, null));
        return details;
    }

    public ArrayList<BeanHistory> get_history() {
        ArrayList<BeanHistory> history = new ArrayList<>();
        try {
            // An unset history reads as "[]" and gives an empty list.
            JSONArray array = new JSONArray(pref.getString(KEY_HISTORY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // getString throws JSONException when an entry lacks either key; the catch then
                // ends the loop, so the entries before the bad one are returned and the rest are
                // dropped.
                history.add(new BeanHistory(o.getString("coordinates"), o.getString("address")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return history;
    }

    public void UpdateHistory(ArrayList<BeanHistory> history) {
        JSONArray array = new JSONArray();
        try {
            for (BeanHistory b : history) {
                // The list order is kept, so the list's first element becomes the array's first
                // and get_history reads it back first.
                array.put(new JSONObject().put("coordinates", b.getCoordinates()).put("address", b.getAddress()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs even after a JSONException, so only the entries added before the failure are
        // saved, replacing the whole stored history.
        put(KEY_HISTORY, array.toString());
    }
}
