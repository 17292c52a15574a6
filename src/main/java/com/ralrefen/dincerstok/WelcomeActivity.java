/*
 * Shows the home screen after login: it fills a header from saved preferences, ticks a clock every
 * second and builds a menu of tappable module rows from the list the server returns for the stored
 * user id. Each row's identifier is looked up in moduleActivityMap to pick the activity to open.
 * When the server call fails, a fixed three-row fallback menu is built instead. onCreate must run
 * its init steps in order, because later steps read the views, preferences, map and handler that
 * earlier ones set. The toolbar menu offers logout, a quick sync, a full sync through the barcode
 * screen and a profile dialog. onResume rechecks the login and reloads the menu, and onDestroy
 * stops the posted work.
 */
package com.ralrefen.dincerstok;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * WelcomeActivity - Dynamic module menu loaded from the server
 */
public class WelcomeActivity extends AppCompatActivity {

    private static final String TAG = "WelcomeActivity";
    /**
     * Preference file holding the logged-in user's fields read here; if these keys are absent,
     * user_id reads as 0 and loadUserModules logs the user out.
     */
    private static final String PREFS_NAME = "DepoYonetimPrefs";

    private TextView tvUserName;
    private TextView tvUserRole;
    private TextView tvWarehouseInfo;
    private TextView tvCurrentDate;
    private TextView tvCurrentTime;
    private LinearLayout menuContainer;
    private MaterialToolbar toolbar;

    private SharedPreferences sharedPreferences;
    private NetworkManager networkManager;
    private UpdateManager updateManager;

    // ✅ MODULE MAPPING - Module identifier to Activity mapping
    private final Map<String, Class<?>> moduleActivityMap = new HashMap<>();

    /**
     * Created in startTimeUpdater and reused for the delayed update check in onCreate, so it is
     * null until that method has run.
     */
    private Handler timeHandler;
    private Runnable timeRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Order matters: views come first, preferences before loadUserData and loadUserModules
        // read them, and the map before any row can be tapped. startTimeUpdater must also run
        // before the postDelayed below, because it creates timeHandler.
        initViews();
        initPreferences();
        initModuleMapping();
        initUpdateManager();
        loadUserData();
        setupToolbar();
        startTimeUpdater();
        // The server call returns asynchronously, so the menu container stays empty until one of
        // the callbacks fills it.
        loadUserModules(); // ✅ Load modules from server

        // Check for app updates after 5 seconds delay
        timeHandler.postDelayed(this::checkForAppUpdate, 5000);
    }

    private void initViews() {
        tvUserName = findViewById(R.id.tv_user_name);
        tvUserRole = findViewById(R.id.tv_user_role);
        tvWarehouseInfo = findViewById(R.id.tv_warehouse_info);
        tvCurrentDate = findViewById(R.id.tv_current_date);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        menuContainer = findViewById(R.id.menu_container);
        toolbar = findViewById(R.id.top_app_bar);

        // Set here, before loadUserModules and the sync paths call through it.
        networkManager = NetworkManager.getInstance(this);
    }

    private void initUpdateManager() {
        updateManager = new UpdateManager(this);
    }

    private void initPreferences() {
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * ✅ Initialize module mapping
     * Maps module identifiers from server to Activity classes
     */
    private void initModuleMapping() {
        moduleActivityMap.put("scan_barcode", BarcodeActivity.class);
        moduleActivityMap.put("settings", SettingsActivity.class);
        moduleActivityMap.put("toplama_reports", ReportsActivity.class);
        moduleActivityMap.put("taban_sayilari", TabanSayilariActivity.class);
        moduleActivityMap.put("my_tasks", MyTasksActivity.class);
        moduleActivityMap.put("getir_stats", GetirStatsActivity.class);
        moduleActivityMap.put("istek_sikayet", SikayetOneriActivity.class);
        moduleActivityMap.put("cycle_count", CycleCountMainActivity.class);
        // A null value behaves like an unknown identifier: handleModuleClick finds no class and
        // shows the "being prepared" toast instead of opening a screen.
        moduleActivityMap.put("tehlike_formu", null); // Not implemented yet
    }

    private void loadUserData() {
        // A default name is shown when no user_name is stored. Role defaults to empty text, and an
        // empty warehouse name falls through to the "not assigned" label below.
        String userName = sharedPreferences.getString("user_name", "Kullanıcı");
        String warehouseName = sharedPreferences.getString("warehouse_name", "");
        String userRole = sharedPreferences.getString("user_role", "");

        tvUserName.setText(userName);
        tvUserRole.setText(userRole);

        if (!warehouseName.isEmpty()) {
            tvWarehouseInfo.setText(warehouseName);
        } else {
            tvWarehouseInfo.setText("Depo atanmamış");
        }
    }

    /**
     * ✅ Load user modules from server
     */
    private void loadUserModules() {
        // 0 is both the default for a missing key and the marker for no logged-in user, so a
        // stored id of 0 is treated as logged out and no request is sent.
        int userId = sharedPreferences.getInt("user_id", 0);

        if (userId == 0) {
            Log.e(TAG, "User ID not found, redirecting to login");
            LoginActivity.logoutUser(this);
            return;
        }

        // Both callbacks move to the UI thread with runOnUiThread before touching views, whatever
        // thread the result is delivered on.
        networkManager.getUserMobileModules(userId, false, new NetworkManager.MobileModulesCallback() {
            @Override
            public void onModulesLoaded(List<MobileModule> modules) {
                runOnUiThread(() -> {
                    Log.d(TAG, "✅ Loaded " + modules.size() + " modules");
                    displayModules(modules);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Log.e(TAG, "Module load error: " + error);
                    // On failure the error is shown and the fixed fallback menu replaces whatever
                    // was in the container, so the screen is not left blank after an error.
                    showSnackbar("Modüller yüklenemedi: " + error, Snackbar.LENGTH_LONG);

                    // Fallback: Show basic modules (without server)
                    displayFallbackModules();
                });
            }
        });
    }

    /**
     * ✅ Display modules dynamically from server
     */
    private void displayModules(List<MobileModule> modules) {
        // Cleared first because this also runs on every onResume; without it, each return to the
        // screen would append a second copy of the menu.
        menuContainer.removeAllViews();

        // A null or empty list shows only the message text. A non-empty list whose modules are all
        // inactive leaves the container empty instead, since this check is on the raw list.
        if (modules == null || modules.isEmpty()) {
            displayEmptyState();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        for (MobileModule module : modules) {
            // Inactive modules get no row, so the rows follow the server's order of the active
            // ones.
            if (!module.isActive()) continue;

            // Inflated with attachToRoot false so the row gets the container's layout params but
            // is only added by the explicit addView below.
            View menuItem = inflater.inflate(R.layout.item_quick_action, menuContainer, false);
            ImageView iconView = menuItem.findViewById(R.id.menu_icon);
            TextView titleView = menuItem.findViewById(R.id.menu_title);

            // Set icon
            int iconResId = getIconResource(module.getIcon());
            // 0 means no drawable was resolved; the image set in the item layout is then left as
            // it is.
            if (iconResId != 0) {
                iconView.setImageResource(iconResId);
            }

            // Set title
            titleView.setText(module.getName());

            // Set click listener
            menuItem.setOnClickListener(v -> {
                // The click animation starts and navigation follows at once, without waiting for
                // the animation to finish; the lambda captures this module, so each row opens its
                // own entry.
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
                handleModuleClick(module);
            });

            menuContainer.addView(menuItem);
        }

        Log.d(TAG, "✅ Displayed " + modules.size() + " modules in menu");
    }

    /**
     * ✅ Handle module click - navigate to activity
     */
    private void handleModuleClick(MobileModule module) {
        String identifier = module.getIdentifier();
        Log.d(TAG, "Module clicked: " + identifier);

        // An identifier missing from the map and one mapped to null both give null here, and both
        // end in the toast.
        Class<?> activityClass = moduleActivityMap.get(identifier);

        if (activityClass != null) {
            Intent intent = new Intent(this, activityClass);
            startActivity(intent);
            // Replaces the default transition with a slide for the new screen; it takes effect
            // because it is called right after startActivity.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            Toast.makeText(this, module.getName() + " modülü hazırlanıyor...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get drawable resource from icon name
     */
    private int getIconResource(String iconName) {
        // Missing names get the default box icon without a lookup; for example, a module whose
        // icon is null shows ic_add_box.
        if (iconName == null || iconName.isEmpty()) {
            return R.drawable.ic_add_box; // Default icon
        }

        // getIdentifier returns 0 rather than throwing when no drawable has this name, for example
        // a server icon string not bundled in the app, so callers keep the layout's default image.
        // The catch covers other failures and falls back to the box icon.
        try {
            // Try to get drawable by name
            return getResources().getIdentifier(iconName, "drawable", getPackageName());
        } catch (Exception e) {
            Log.w(TAG, "Icon not found: " + iconName);
            return R.drawable.ic_add_box; // Fallback icon
        }
    }

    /**
     * ✅ FALLBACK: Display basic modules without server
     * Used when loading modules from the server fails
     */
    private void displayFallbackModules() {
        // Cleared first so the fallback rows replace any partial server menu rather than being
        // added to it.
        menuContainer.removeAllViews();

        // Basic modules without server dependency
        addFallbackModule("Barkod Tara", "ic_add_box", BarcodeActivity.class);
        addFallbackModule("Raporlar", "ic_reports", ReportsActivity.class);
        addFallbackModule("Ayarlar", "ic_settings", SettingsActivity.class);
    }

    /**
     * Builds one row the way displayModules does, but with a fixed title and target class. A null
     * class leaves the row without a click listener, so tapping it does nothing.
     */
    private void addFallbackModule(String title, String iconName, Class<?> activityClass) {
        View menuItem = LayoutInflater.from(this).inflate(R.layout.item_quick_action, menuContainer, false);
        ImageView iconView = menuItem.findViewById(R.id.menu_icon);
        TextView titleView = menuItem.findViewById(R.id.menu_title);

        int iconResId = getIconResource(iconName);
        if (iconResId != 0) {
            iconView.setImageResource(iconResId);
        }

        titleView.setText(title);

        if (activityClass != null) {
            menuItem.setOnClickListener(v -> {
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_click));
                Intent intent = new Intent(this, activityClass);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

        menuContainer.addView(menuItem);
    }

    private void displayEmptyState() {
        // Built in code rather than inflated, with padding in raw pixels, and added to the
        // container that displayModules has already cleared.
        TextView emptyText = new TextView(this);
        emptyText.setText("Henüz modül yetkiniz bulunmuyor.\nYöneticinizle iletişime geçin.");
        emptyText.setTextColor(getResources().getColor(R.color.textSecondary));
        emptyText.setTextSize(14);
        emptyText.setGravity(android.view.Gravity.CENTER);
        emptyText.setPadding(40, 60, 40, 60);
        menuContainer.addView(emptyText);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled item returns true to consume the event; unknown ids fall through to the
        // superclass.
        if (id == R.id.action_logout) {
            showLogoutConfirmation();
            return true;
        } else if (id == R.id.action_sync) {
            performQuickSync();
            return true;
        } else if (id == R.id.action_profile) {
            showProfile();
            return true;
        } else if (id == R.id.action_force_sync) {
            // This item only opens a choice dialog, which then leads to performQuickSync or to the
            // full-sync confirmation.
            showSyncOptionsDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startTimeUpdater() {
        // Created on the main thread in onCreate, so the no-argument constructor binds it to the
        // main looper and the runnable can update views directly.
        timeHandler = new Handler();
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                updateDateTime();
                // Reposts itself every 1000 ms, an endless loop that only
                // removeCallbacksAndMessages in onDestroy stops; the minute display therefore
                // changes at most about one second late.
                timeHandler.postDelayed(this, 1000);
            }
        };
        // Uses post rather than postDelayed, so the date and time appear at once instead of after
        // the first second.
        timeHandler.post(timeRunnable);
    }

    private void updateDateTime() {
        Date now = new Date();

        // Both formats are rebuilt on every tick. The Turkish locale gives Turkish month and
        // weekday names, and HH gives a 24-hour clock, so two in the afternoon shows as 14:00.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy, EEEE", new Locale("tr", "TR"));
        tvCurrentDate.setText(dateFormat.format(now));

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", new Locale("tr", "TR"));
        tvCurrentTime.setText(timeFormat.format(now));
    }

    private void performQuickSync() {
        // Checked before any request, so an offline tap only shows a short message.
        if (!networkManager.isNetworkAvailable()) {
            showSnackbar("İnternet bağlantısı yok!", Snackbar.LENGTH_SHORT);
            return;
        }

        showSnackbar("Güncelleme başlatılıyor...", Snackbar.LENGTH_SHORT);

        networkManager.performSmartSync(new NetworkManager.SyncCallback() {
            @Override
            public void onSyncStart(int totalChanges) {
                runOnUiThread(() -> {
                    // A start with zero changes shows nothing extra; the completion callback
                    // reports the "all up to date" case.
                    if (totalChanges > 0) {
                        showSnackbar("Güncelleniyor: " + totalChanges + " değişiklik", Snackbar.LENGTH_SHORT);
                    }
                });
            }

            // Progress is ignored, so the user sees only the start and end messages.
            @Override
            public void onProgress(int current, int total) {}

            @Override
            public void onSyncComplete(int totalChanges, long duration) {
                runOnUiThread(() -> {
                    if (totalChanges > 0) {
                        showSnackbar("✅ " + totalChanges + " değişiklik güncellendi!", Snackbar.LENGTH_LONG);
                    } else {
                        showSnackbar("✅ Tüm veriler güncel!", Snackbar.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    showSnackbar("❌ Güncelleme hatası: " + message, Snackbar.LENGTH_LONG);
                });
            }
        });
    }

    private void showSyncOptionsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Senkronizasyon Seçenekleri")
                .setMessage("Hangi tür senkronizasyon yapmak istiyorsunuz?")
                .setPositiveButton("Hızlı Güncelleme", (dialog, which) -> performQuickSync())
                .setNeutralButton("Tam Senkronizasyon", (dialog, which) -> showFullSyncDialog())
                .setNegativeButton("İptal", null)
                .show();
    }

    private void showFullSyncDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Tam Senkronizasyon")
                .setMessage("Tüm veriler silinip yeniden indirilecek.\n\n" +
                        "\u26a0\ufe0f Bu işlem uzun sürebilir ve yüksek veri kullanımına sebep olur.\n\n" +
                        "Devam etmek istiyor musunuz?")
                .setPositiveButton("Devam Et", (dialog, which) -> {
                    // The full sync is not run here; it is handed to BarcodeActivity with the
                    // force_sync extra set to true.
                    Intent intent = new Intent(this, BarcodeActivity.class);
                    intent.putExtra("force_sync", true);
                    startActivity(intent);
                })
                .setNegativeButton("İptal", null)
                .show();
    }

    private void showProfile() {
        String userName = sharedPreferences.getString("user_name", "");
        String userSicil = sharedPreferences.getString("user_sicil", "");
        String userRole = sharedPreferences.getString("user_role", "");
        String warehouseName = sharedPreferences.getString("warehouse_name", "");

        // Both info strings come already formatted from the network manager and are placed under
        // their own headings.
        String lastSyncInfo = networkManager.getLastSyncInfo();
        String cacheInfo = networkManager.getCacheInfo();

        StringBuilder profile = new StringBuilder();
        profile.append("👤 Ad Soyad: ").append(userName).append("\n");
        profile.append("🆔 Sicil No: ").append(userSicil).append("\n");
        profile.append("👷 Rol: ").append(userRole).append("\n");
        // Omitted when empty, unlike name, sicil and role, which are printed even when blank.
        if (!warehouseName.isEmpty()) {
            profile.append("🏭 Depo: ").append(warehouseName).append("\n");
        }
        profile.append("\n📊 Veri Senkronizasyonu:\n").append(lastSyncInfo);
        profile.append("\n\n📦 Modül Cache:\n").append(cacheInfo);

        new AlertDialog.Builder(this)
                .setTitle("Profil Bilgileri")
                .setMessage(profile.toString())
                .setPositiveButton("Tamam", null)
                .show();
    }

    private void showLogoutConfirmation() {
        // Logout happens only on Evet; Hayır or dismissing the dialog keeps the session.
        new AlertDialog.Builder(this)
                .setTitle("Çıkış Yap")
                .setMessage("Oturumu kapatmak istediğinize emin misiniz?")
                .setPositiveButton("Evet", (dialog, which) -> LoginActivity.logoutUser(this))
                .setNegativeButton("Hayır", null)
                .show();
    }

    private void showSnackbar(String message, int duration) {
        // The activity's content root is the anchor; if it is not found, the message is dropped.
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            Snackbar.make(rootView, message, duration).show();
        }
    }

    private void checkForAppUpdate() {
        // Runs 5 seconds after onCreate via timeHandler. Without network it returns quietly and is
        // not retried.
        if (!networkManager.isNetworkAvailable()) {
            Log.d(TAG, "No network, skipping update check");
            return;
        }

        Log.d(TAG, "Checking for app updates...");

        updateManager.checkForUpdate(new UpdateManager.UpdateCheckCallback() {
            @Override
            public void onUpdateAvailable(UpdateManager.VersionInfo versionInfo) {
                runOnUiThread(() -> {
                    Log.d(TAG, "✅ Update available: " + versionInfo.versionName);
                    // The dialog uses this activity as its context, so it is posted to the UI
                    // thread first.
                    updateManager.showUpdateDialog(WelcomeActivity.this, versionInfo);
                });
            }

            @Override
            public void onNoUpdateAvailable() {
                // Neither the up-to-date outcome nor the error outcome is shown to the user; both
                // are only logged.
                Log.d(TAG, "✅ App is up to date");
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Update check error: " + error);
                // Fail silently
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every return to the screen, so a lost session goes back through logout before
        // any module request is made.
        if (!LoginActivity.isUserLoggedIn(this)) {
            LoginActivity.logoutUser(this);
            return;
        }

        // ✅ Reload modules when returning to welcome screen
        loadUserModules();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the one-second clock loop and a pending update check so they do not keep posting
        // to a destroyed activity's views.
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
        if (updateManager != null) {
            updateManager.cleanup();
        }
        // Cancels the network manager's outstanding requests when the screen is destroyed, so late
        // module or sync callbacks do not try to update its views.
        networkManager.cancelAllRequests();
    }
}
