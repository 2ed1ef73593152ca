/*
 * Keeps paired printers as one JSON document under a single preferences key, plus a separate
 * enabled flag in the same private file. read decodes the list, and upsert reads it, filters it
 * and rewrites the whole document. clear drops only the list and leaves the flag as it was, so
 * callers that disable the bridge must also call setEnabled.
 */
package cc.airpos.app.print;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists each paired shop printer (AirPOS server + private token ↔ network
 * printer) as one JSON entry in shared preferences.
 */
public final class BridgeConfigStore {

    /**
     * Name of the private preferences file shared by every method here.
     */
    private static final String PREFS = "airpos_print_bridge";
    /**
     * Holds JSON shaped as {"printers":[...]}, an object wrapping the array.
     */
    private static final String KEY = "printers_json";
    /**
     * Kept in its own key, so removing the printer list does not reset this flag.
     */
    private static final String KEY_ENABLED = "bridge_enabled";

    private BridgeConfigStore() {}

    public static final class Entry {
        public final String baseUrl;      // https://shop.example
        public final String token;        // path segment after /api/v1/bridge/
        public final String printerHost;  // network address of the thermal printer
        public final int printerPort;     // usually 9100
        public final String label;        // display name

        public Entry(String baseUrl, String token, String printerHost, int printerPort, String label) {
            this.baseUrl = baseUrl;
            this.token = token;
            this.printerHost = printerHost;
            this.printerPort = printerPort;
            this.label = label;
        }
    }

    public static List<Entry> read(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // When the key is absent it falls back to an empty printers array, so a fresh install
        // yields an empty list, not an error.
        String raw = prefs.getString(KEY, "{\"printers\":[]}");
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONObject(raw).optJSONArray("printers");
            // A document with no "printers" array also gives an empty list.
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // The port defaults to 9100 and the label to the host when a stored entry lacks
                // them. baseUrl, token and printerHost are required, and a missing one throws into
                // the catch below, leaving only the entries decoded before it.
                out.add(new Entry(
                    o.getString("baseUrl"),
                    o.getString("token"),
                    o.getString("printerHost"),
                    o.optInt("printerPort", 9100),
                    o.optString("label", o.getString("printerHost"))
                ));
            }
        } catch (JSONException ignored) {
            // Corrupt storage — return what was read rather than crash the app.
        }
        return out;
    }

    /** Add or replace the printer for an existing token. */
    public static void upsert(Context context, Entry entry) throws JSONException {
        // The token is the identity key. Every stored entry with the same token is skipped and the
        // new one is appended last, so stored tokens [a, b, c] after an upsert of b become [a, c,
        // b].
        List<Entry> all = read(context);
        JSONArray arr = new JSONArray();
        for (Entry e : all) {
            if (e.token.equals(entry.token)) continue;
            arr.put(toJson(e));
        }
        arr.put(toJson(entry));

        JSONObject root = new JSONObject();
        root.put("printers", arr);
        // apply updates the in-memory preferences at once and writes to disk later, so a read
        // right after this in the same process sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, root.toString())
            .apply();
    }

    /**
     * The next read then falls back to the empty default list.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY)
            .apply();
    }

    /**
     * Defaults to false until setEnabled(true) has been called.
     */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply();
    }

    /**
     * Writes all five fields, so read restores each one without needing its defaults.
     */
    private static JSONObject toJson(Entry entry) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("baseUrl", entry.baseUrl);
        o.put("token", entry.token);
        o.put("printerHost", entry.printerHost);
        o.put("printerPort", entry.printerPort);
        o.put("label", entry.label);
        return o;
    }
}
