package com.ralrefen.dincerstok;

import android.app.Activity;
import android.content.Context;

public class UpdateManager {

    private final Context context;

    public interface UpdateCheckCallback {
        void onUpdateAvailable(VersionInfo versionInfo);
        void onNoUpdateAvailable();
        void onError(String error);
    }

    public static class VersionInfo {
        public String versionName;
    }

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void checkForUpdate(UpdateCheckCallback callback) {
        callback.onError("Henüz desteklenmiyor");
    }

    public void showUpdateDialog(Activity activity, VersionInfo versionInfo) {
        return;
    }

    public void cleanup() {
        return;
    }
}
