/*
 * Forces the light theme across the whole app by turning night mode off when the application
 * process starts.
 */
package com.ralrefen.dincerstok;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

public class DepoYonetimApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Uygulama genelinde light mode zorla
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
