/*
 * Checks a web endpoint for the newest app build and offers it in a dialog. checkForUpdate first
 * reads the installed versionCode, then queues a Volley GET. It turns the JSON reply into a
 * VersionInfo and compares it with that code, and at most one callback method fires per call.
 * showUpdateDialog takes such a VersionInfo and opens its download URL through an ACTION_VIEW
 * intent when the user accepts. cleanup cancels and stops the queue shared by every check.
 */
package com.ralrefen.dincerstok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

    private static final String TAG = "UpdateManager";
    /**
     * The check URL is built by appending the endpoint path to this base.
     */
    private static final String API_BASE = "https://warehouse.example/api/";

    /**
     * Kept as given for the package lookup, while the queue is built from the application context.
     */
    private final Context context;
    private final RequestQueue requestQueue;

    /**
     * Network outcomes arrive through Volley's delivery, on the main thread by default; the
     * package-lookup failure calls onError directly on the caller's thread.
     */
    public interface UpdateCheckCallback {
        void onUpdateAvailable(VersionInfo versionInfo);
        void onNoUpdateAvailable();
        void onError(String error);
    }

    /**
     * Filled only from the reply's "version" object; releaseNotes becomes "" when absent, so
     * showUpdateDialog can call isEmpty on it.
     */
    public static class VersionInfo {
        public int versionCode;
        public String versionName;
        public String downloadUrl;
        public String releaseNotes;
    }

    public UpdateManager(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /** Asks the server for the newest version; newer than the installed versionCode means an update. */
    public void checkForUpdate(UpdateCheckCallback callback) {
        // Read before the request, so the listener compares against the build running now; if the
        // package can't be found, onError fires at once and nothing is queued.
        int installedCode;
        try {
            installedCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            callback.onError("Sürüm bilgisi okunamadı");
            return;
        }

        String url = API_BASE + "app_version_api.php?endpoint=latest";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // A reply with success false reports the server's message, or a fixed text
                        // when it has none; a missing "success" key throws JSONException and lands
                        // in the catch below.
                        if (!response.getBoolean("success")) {
                            callback.onError(response.optString("message", "Sürüm bilgisi alınamadı"));
                            return;
                        }

                        JSONObject v = response.getJSONObject("version");
                        VersionInfo info = new VersionInfo();
                        // version_code, version_name and download_url are required, and any
                        // missing one throws and ends in onError; release_notes is optional.
                        info.versionCode = v.getInt("version_code");
                        info.versionName = v.getString("version_name");
                        info.downloadUrl = v.getString("download_url");
                        info.releaseNotes = v.optString("release_notes", "");

                        // Strictly greater: installed 14 with server 14 reports no update, while
                        // server 15 reports one; a lower server code never prompts.
                        if (info.versionCode > installedCode) {
                            callback.onUpdateAvailable(info);
                        } else {
                            callback.onNoUpdateAvailable();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Version parse error: " + e.getMessage());
                        callback.onError("Yanıt işlenemedi");
                    }
                },
                error -> callback.onError("Sunucuya bağlanılamadı"));

        requestQueue.add(request);
    }

    public void showUpdateDialog(Activity activity, VersionInfo versionInfo) {
        String message = "Yeni sürüm: " + versionInfo.versionName;
        // The notes follow a blank line, and only when they are non-empty.
        if (!versionInfo.releaseNotes.isEmpty()) {
            message += "\n\n" + versionInfo.releaseNotes;
        }

        // The positive button hands the URL to whichever app handles ACTION_VIEW; the negative
        // button only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Güncelleme Mevcut")
                .setMessage(message)
                .setPositiveButton("İndir", (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.downloadUrl))))
                .setNegativeButton("Daha Sonra", null)
                .show();
    }

    /** Cancels a pending check and stops the queue, so no answer arrives after the screen is gone. */
    public void cleanup() {
        // The filter accepts every request, so anything still in flight on this queue is cancelled
        // and its listeners are not called.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }
}
