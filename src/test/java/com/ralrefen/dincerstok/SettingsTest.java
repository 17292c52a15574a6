/*
 * Checks the settings screen and the Welcome profile dialog against the test server. The password
 * tests sign in through the real login screen as seeded user 3, go from the Welcome menu to
 * Ayarlar, and change the password through a confirm dialog. They then check that the old password
 * is refused. Local validation is checked by reading each field's error, and no dialog may appear.
 * The profile test compares the whole dialog message with the values NetworkManager reports at
 * that moment.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.latestDialog;
import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.clickable;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings (profile, password change) and Welcome's profile dialog, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static LoginActivity typeAndSignIn(String sicil, String password) {
        // The stored preferences are cleared first so the login screen starts with no saved
        // session.
        RuntimeEnvironment.getApplication().getSharedPreferences("DepoYonetimPrefs", Context.MODE_PRIVATE)
                .edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_sicil_no)).setText(sicil);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private static CharSequence submit(SettingsActivity settings, String password, String confirm, int layoutId) {
        ((TextView) settings.findViewById(R.id.et_new_password)).setText(password);
        ((TextView) settings.findViewById(R.id.et_confirm_password)).setText(confirm);
        settings.findViewById(R.id.btn_change_password).performClick();
        // Returns the error shown on the given input layout after the submit, or null if it has
        // none.
        return ((TextInputLayout) settings.findViewById(layoutId)).getError();
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Signs in as seeded user 3 (sicil 3003), opens Ayarlar from the menu and changes the password. */
    private static void changePassword(String oldPassword, String newPassword) {
        LoginActivity login = typeAndSignIn("3003", oldPassword);
        // A successful sign-in starts the Welcome activity; that started intent is what the wait
        // looks for.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        LinearLayout menu = welcome.findViewById(R.id.menu_container);
        await(() -> clickable(menu, "Ayarlar") != null);
        clickable(menu, "Ayarlar").performClick();
        next = shadowOf(welcome).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // The settings screen shows user 3's profile before any change.
        assertEquals("Mehmet Kaya", text(settings, R.id.tv_user_name));
        assertEquals("Sicil No: 3003", text(settings, R.id.tv_user_sicil));
        assertEquals("Merkez Depo", text(settings, R.id.tv_warehouse));

        // A valid pair sets no error and opens the confirm dialog instead.
        assertNull(submit(settings, newPassword, newPassword, R.id.til_new_password));
        Dialog confirm = latestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Değiştir"
        shadowOf(Looper.getMainLooper()).idle();
        // The request has finished once a dialog other than the confirm dialog is the latest one
        // shown.
        await(() -> latestDialog() != confirm);
        AlertDialog done = (AlertDialog) latestDialog();
        View decor = done.getWindow().getDecorView();
        assertNotNull(findText(decor, "Başarılı"));
        assertNotNull(findText(decor, "Şifre başarıyla değiştirildi"));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the success dialog finishes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aChangedPasswordSignsInAndTheOldOneIsRefused() {
        changePassword("0000", "yeni42");

        // With the password changed, the seeded password is refused.
        LoginActivity login = typeAndSignIn("3003", "0000");
        TextView error = login.findViewById(R.id.tv_error_message);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Sicil no veya şifre hatalı", error.getText().toString());

        // Putting the seeded password back lets later tests and later runs sign in as user 3 with
        // 0000.
        changePassword("yeni42", "0000"); // signs in with the new password and puts the seeded one back
    }

    @Test
    public void thePasswordIsCheckedBeforeAnythingIsSent() {
        signIn(3);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Yeni şifre gerekli", submit(settings, "", "", R.id.til_new_password));
        // The new password is trimmed before its length is checked: " abc " becomes "abc", 3
        // characters, below the minimum of 4.
        assertEquals("Şifre en az 4 karakter olmalı", submit(settings, " abc ", "abc", R.id.til_new_password));
        assertEquals("Şifre tekrarı gerekli", submit(settings, "abcd", "", R.id.til_confirm_password));
        // A valid new password clears its own earlier error, so only the confirm field shows one.
        assertNull(((TextInputLayout) settings.findViewById(R.id.til_new_password)).getError());
        assertEquals("Şifreler eşleşmiyor", submit(settings, "abcd", "abce", R.id.til_confirm_password));
        // All four submits stopped at validation: no confirm dialog was ever shown.
        assertNull(latestDialog());
    }

    @Test
    public void theProfileShowsTheUserSyncInfoAndModuleCache() {
        SharedPreferences prefs = signIn(1);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LinearLayout menu = welcome.findViewById(R.id.menu_container);
        // Nine menu entries mark the end of the menu's load.
        await(() -> menu.getChildCount() == 9);

        shadowOf(welcome).clickMenuItem(R.id.action_profile);
        AlertDialog dialog = (AlertDialog) latestDialog();
        NetworkManager networkManager = NetworkManager.getInstance(welcome);
        // Both sync and cache text are read right after the dialog opens, so they match what it
        // printed.
        String cacheInfo = networkManager.getCacheInfo();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Profil Bilgileri"));
        assertEquals("👤 Ad Soyad: Ahmet Yılmaz\n🆔 Sicil No: 1001\n👷 Rol: Depo Sorumlusu\n🏭 Depo: Merkez Depo\n"
                        + "\n📊 Veri Senkronizasyonu:\n" + networkManager.getLastSyncInfo()
                        + "\n\n📦 Modül Cache:\n" + cacheInfo,
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        prefs.edit().putString("warehouse_name", "").commit(); // no warehouse: no Depo line
        shadowOf(welcome).clickMenuItem(R.id.action_profile);
        dialog = (AlertDialog) latestDialog();
        // An empty warehouse name drops the warehouse line from the message.
        assertFalse(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Depo:"));
    }
}
