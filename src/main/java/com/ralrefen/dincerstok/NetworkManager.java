/*
 * Wraps the warehouse server's HTTP API for the app. One shared instance, reached through
 * getInstance, owns a Volley queue and sends each call as a JSON request with a common tag, so
 * cancelAllRequests can drop them together. Module lists and base counts are parsed where Volley
 * delivers them, the main thread, and handed to the caller's callback. Server or connection
 * failures are turned into a text by errorMessage. performSmartSync downloads product changes
 * since the version kept in shared preferences and applies them to BarcodeDatabase on its own
 * thread. It then records the new version, time and change count that getLastSyncInfo reports.
 */
package com.ralrefen.dincerstok;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NetworkManager {

    private static final String TAG = "NetworkManager";
    private static final String API_BASE = "https://warehouse.example/api/";
    private static final String REQUEST_TAG = "NetworkManager";
    private static final String PREFS_NAME = "DepoYonetimPrefs";
    /**
     * Number of changed products written per cacheItemsBatch call during a sync; progress is
     * reported after each such batch.
     */
    private static final int SYNC_CHUNK = 1000;

    /**
     * Created lazily by getInstance and kept for the rest of the process.
     */
    private static NetworkManager instance;

    private final Context context;
    private final RequestQueue requestQueue;

    /**
     * Last module list fetched successfully, with the wall-clock time in milliseconds it arrived.
     * Both are written only by getUserMobileModules and read only by getCacheInfo, and they stay
     * null and 0 until the first success.
     */
    private List<MobileModule> cachedModules;
    private long cachedModulesTime;

    public interface MobileModulesCallback {
        void onModulesLoaded(List<MobileModule> modules);
        void onError(String error);
    }

    public interface SyncCallback {
        void onSyncStart(int totalChanges);
        void onProgress(int current, int total);
        void onSyncComplete(int totalChanges, long duration);
        void onError(String message);
    }

    public interface BaseSayisiCallback {
        void onSuccess(Integer baseSayisi, String updateDate, String updatedBy);
        void onNotFound();
        void onError(String error);
    }

    public interface ReportBaseSayisiCallback {
        void onSuccess(String message);
        void onError(String error);
    }

    private NetworkManager(Context context) {
        // Keeps the application context, so this long-lived instance holds no reference to an
        // Activity that may be destroyed.
        this.context = context.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(this.context);
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances with two queues; the
     * context passed on later calls is ignored.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void getUserMobileModules(int userId, boolean forceRefresh, MobileModulesCallback callback) {
        // The cache is not consulted: each call sends a new request and, on success, overwrites
        // the cache.
        String url = API_BASE + "auth_api.php?endpoint=mobile-modules&user_id=" + userId;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // A missing success key throws JSONException and ends in the generic parse
                        // error below, while success false passes on the server's message or a
                        // default text.
                        if (!response.getBoolean("success")) {
                            callback.onError(response.optString("message", "Modüller alınamadı"));
                            return;
                        }

                        JSONArray array = response.getJSONArray("modules");
                        List<MobileModule> modules = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject m = array.getJSONObject(i);
                            // Each entry needs id, name, identifier, order_index and is_active,
                            // and a JSON null icon becomes a Java null. One malformed entry fails
                            // the whole response, so no partial list is cached or delivered.
                            modules.add(new MobileModule(
                                    m.getInt("id"),
                                    m.getString("name"),
                                    m.getString("identifier"),
                                    m.isNull("icon") ? null : m.getString("icon"),
                                    m.getInt("order_index"),
                                    m.getBoolean("is_active")));
                        }

                        // The cache is replaced only after the whole array parsed.
                        cachedModules = modules;
                        cachedModulesTime = System.currentTimeMillis();
                        callback.onModulesLoaded(modules);
                    } catch (JSONException e) {
                        Log.e(TAG, "Modules parse error: " + e.getMessage());
                        callback.onError("Yanıt işlenemedi");
                    }
                },
                error -> callback.onError(errorMessage(error)));

        // The shared tag lets cancelAllRequests drop this request together with the other request
        // kinds.
        request.setTag(REQUEST_TAG);
        requestQueue.add(request);
    }

    public String getCacheInfo() {
        if (cachedModules == null) {
            return "Önbellek boş";
        }
        // Output is the module count, a newline, and the cache time as day.month.year hour:minute
        // in the Turkish locale.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", new Locale("tr", "TR"));
        return cachedModules.size() + " modül\nSon güncelleme: " + format.format(new Date(cachedModulesTime));
    }

    /**
     * Downloads the products changed since the last sync (every product when the local cache is
     * empty: the first sync, or after clearCache for a full sync) and writes them into the cache;
     * deleted products are removed from it. Callbacks may arrive on a worker thread.
     */
    public void performSmartSync(SyncCallback callback) {
        long startTime = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        BarcodeDatabase database = new BarcodeDatabase(context);
        // An empty product cache forces since=0, so the server returns the full product set even
        // when a stored version exists, as after the cache was cleared.
        long since = database.getCacheSize() == 0 ? 0 : prefs.getLong("last_sync_version", 0);
        String url = API_BASE + "sync_api.php?endpoint=changes&since=" + since;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> new Thread(() -> {
                    try {
                        if (!response.getBoolean("success")) {
                            callback.onError(response.optString("message", "Senkronizasyon başarısız"));
                            return;
                        }

                        JSONArray array = response.getJSONArray("products");
                        int total = array.length();
                        // total counts deleted and changed entries together and is the denominator
                        // of every onProgress call.
                        callback.onSyncStart(total);

                        List<BarcodeItem> changed = new ArrayList<>();
                        List<String> deleted = new ArrayList<>();
                        for (int i = 0; i < total; i++) {
                            BarcodeItem item = new BarcodeItem(array.getJSONObject(i));
                            // Entries flagged as deleted contribute only their barcode; all others
                            // are stored in full.
                            if (item.isDeleted()) {
                                deleted.add(item.getBarkod());
                            } else {
                                changed.add(item);
                            }
                        }

                        // Deletions are applied first in one batch, so done starts at their count
                        // and onProgress fires only after write batches. Example: 300 deleted and
                        // 2200 changed out of 2500 give progress 1300, 2300 and 2500. With no
                        // changed products onProgress is never called.
                        database.deleteItemsBatch(deleted);
                        int done = deleted.size();
                        for (int i = 0; i < changed.size(); i += SYNC_CHUNK) {
                            // subList is a view of changed, which is not modified while the chunk
                            // is written.
                            List<BarcodeItem> chunk = changed.subList(i, Math.min(i + SYNC_CHUNK, changed.size()));
                            database.cacheItemsBatch(chunk);
                            done += chunk.size();
                            callback.onProgress(done, total);
                        }

                        // The new version is stored only after every deletion and write has
                        // finished. A sync that fails before this point keeps the old version, and
                        // the next sync asks again from it.
                        prefs.edit()
                                .putLong("last_sync_version", response.getLong("version"))
                                .putLong("last_sync_time", System.currentTimeMillis())
                                .putInt("last_sync_changes", total)
                                .apply();
                        callback.onSyncComplete(total, System.currentTimeMillis() - startTime);
                    } catch (JSONException e) {
                        Log.e(TAG, "Sync parse error: " + e.getMessage());
                        callback.onError("Yanıt işlenemedi");
                    } finally {
                        // Runs after success, after success false and after a parse error, so the
                        // database opened at the start is closed once on every response path.
                        database.close();
                    }
                }).start(),
                error -> {
                    // On a network error the worker thread never starts, so the database is closed
                    // here instead.
                    database.close();
                    callback.onError(errorMessage(error));
                });

        request.setTag(REQUEST_TAG);
        requestQueue.add(request);
    }

    public String getLastSyncInfo() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long time = prefs.getLong("last_sync_time", 0);
        // 0 is the default for a missing key and means no sync has completed yet.
        if (time == 0) {
            return "Henüz senkronizasyon yapılmadı";
        }
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", new Locale("tr", "TR"));
        return "Son senkronizasyon: " + format.format(new Date(time))
                + "\nGetirilen değişiklik: " + prefs.getInt("last_sync_changes", 0);
    }

    public void getBaseSayisiByBarkod(String barkod, BaseSayisiCallback callback) {
        JSONObject body = new JSONObject();
        // Both base-count actions share one URL and are told apart by the action field in the
        // body.
        try {
            body.put("action", "get");
            body.put("barkod", barkod);
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                API_BASE + "base_sayisi_api.php", body,
                response -> {
                    try {
                        if (!response.getBoolean("success")) {
                            callback.onError(response.optString("message", "Taban sayısı alınamadı"));
                        } else if (!response.optBoolean("found", false)) {
                            callback.onNotFound();
                        } else {
                            JSONObject data = response.getJSONObject("data");
                            // A JSON null base_sayisi reaches the caller as a null Integer, and a
                            // missing date or user as an empty string.
                            callback.onSuccess(
                                    data.isNull("base_sayisi") ? null : data.getInt("base_sayisi"),
                                    data.optString("updated_at", ""),
                                    data.optString("updated_by", ""));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Base sayisi parse error: " + e.getMessage());
                        callback.onError("Yanıt işlenemedi");
                    }
                },
                error -> callback.onError(errorMessage(error)));

        request.setTag(REQUEST_TAG);
        requestQueue.add(request);
    }

    public void reportBaseSayisi(String barkod, int baseSayisi, int userId, String userName,
                                 String userCode, int warehouseId, String warehouseName,
                                 String note, ReportBaseSayisiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", "report");
            body.put("barkod", barkod);
            body.put("base_sayisi", baseSayisi);
            body.put("user_id", userId);
            body.put("user_name", userName);
            body.put("user_code", userCode);
            body.put("warehouse_id", warehouseId);
            body.put("warehouse_name", warehouseName);
            // Android's org.json removes a key when it is put with a null value, so a null note,
            // name, code or warehouse name is left out of the body rather than sent.
            body.put("note", note);
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                API_BASE + "base_sayisi_api.php", body,
                response -> {
                    // success is read with optBoolean, so a missing or non-boolean value is
                    // treated as failure rather than raising a parse error.
                    if (response.optBoolean("success", false)) {
                        callback.onSuccess(response.optString("message", "Taban sayısı bildirildi"));
                    } else {
                        callback.onError(response.optString("message", "Bildirim gönderilemedi"));
                    }
                },
                error -> callback.onError(errorMessage(error)));

        request.setTag(REQUEST_TAG);
        requestQueue.add(request);
    }

    /** The server's "message" from an error answer, else a connection error text. */
    private String errorMessage(VolleyError error) {
        // networkResponse is null when no HTTP answer arrived, for example on a timeout. Then, and
        // when the body is not JSON or has no message, the generic connection text is returned.
        if (error.networkResponse != null) {
            try {
                return new JSONObject(new String(error.networkResponse.data, "UTF-8"))
                        .optString("message", "Sunucuya bağlanılamadı");
            } catch (Exception e) {
                Log.e(TAG, "Error parsing: " + e.getMessage());
            }
        }
        return "Sunucuya bağlanılamadı";
    }

    public void cancelAllRequests() {
        // Cancels only requests carrying REQUEST_TAG, which every request method here sets. A sync
        // whose response has already started its worker thread keeps running.
        requestQueue.cancelAll(REQUEST_TAG);
    }
}
