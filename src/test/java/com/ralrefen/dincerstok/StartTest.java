/*
 * Drives the sign-in screen, the welcome menu and log-out through Robolectric. Each test builds
 * real activities and then checks their views, dialogs, toasts and started intents. The login
 * tests go through typeAndSignIn. The menu tests start from a session that signIn has already
 * written. Server replies arrive asynchronously, so each test waits with await on a view condition
 * before it asserts, and every assertion sees the settled screen.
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

import android.app.Activity;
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
import org.robolectric.shadows.ShadowToast;

/** Sign-in, the module menu and log-out, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds a fresh LoginActivity on every call, so a later attempt in the same test never sees
     * the field errors or messages left by an earlier one.
     */
    private LoginActivity typeAndSignIn(String sicil, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_sicil_no)).setText(sicil);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        // Only the click happens here; any server reply comes later, so a caller that expects one
        // must await a visible result.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void signInChecksFieldsAndRefusesAWrongPassword() {
        // With both fields empty, only the user-number layout's error is asserted; the password
        // error is checked separately with a filled user number.
        LoginActivity login = typeAndSignIn("", "");
        assertEquals("Sicil no gerekli", ((TextInputLayout) login.findViewById(R.id.til_sicil_no)).getError());

        login = typeAndSignIn("1001", "");
        assertEquals("Şifre gerekli", ((TextInputLayout) login.findViewById(R.id.til_password)).getError());

        // Filled fields pass the local checks and the server refuses the password. The error view
        // only turns visible once the reply is handled, which is why the test waits for it.
        login = typeAndSignIn("1001", "yanlis");
        TextView error = login.findViewById(R.id.tv_error_message);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Sicil no veya şifre hatalı", error.getText().toString());
        // A refused sign-in must not start any activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInOpensTheMenuWithTheUsersActiveModules() {
        LoginActivity login = typeAndSignIn("1001", "1234");
        // peekNextStartedActivity looks without consuming the intent, so getNextStartedActivity on
        // the next line still returns it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // A successful sign-in stores the user and the warehouse in this preferences file. The 0
        // and empty-string defaults make a missing key fail the asserts.
        SharedPreferences prefs = login.getSharedPreferences("DepoYonetimPrefs", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("user_id", 0));
        assertEquals(1, prefs.getInt("warehouse_id", 0));
        assertEquals("Merkez Depo", prefs.getString("warehouse_name", ""));

        // Welcome is started with the exact intent the login screen sent, so any extras in it are
        // kept.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        LinearLayout menu = welcome.findViewById(R.id.menu_container);
        // Nine entries are this user's active modules. The absence of "Sevkiyat" shows that a
        // module not in that list is left out.
        await(() -> menu.getChildCount() == 9);
        assertNotNull(findText(menu, "Barkod Tara"));
        assertNotNull(findText(menu, "Tehlike Formu"));
        assertNull(findText(menu, "Sevkiyat"));
        assertEquals("Ahmet Yılmaz", ((TextView) welcome.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void aModuleOpensItsScreenAndAnUnmappedOneSaysItIsComing() {
        // signIn writes the session directly, so Welcome can be built without going through the
        // login screen.
        signIn(1);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LinearLayout menu = welcome.findViewById(R.id.menu_container);
        await(() -> menu.getChildCount() == 9);

        clickable(menu, "Ayarlar").performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // A module with no screen mapped only shows a toast and starts nothing.
        clickable(menu, "Tehlike Formu").performClick();
        assertEquals("Tehlike Formu modülü hazırlanıyor...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void withoutModulesTheMenuFallsBackToBasicButtons() {
        signIn(99); // a user the server does not know: the module list cannot be had
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LinearLayout menu = welcome.findViewById(R.id.menu_container);
        // Without a module list the menu holds just three fallback buttons. The reports button
        // among them still opens its screen.
        await(() -> menu.getChildCount() == 3);
        assertNotNull(findText(menu, "Barkod Tara"));
        assertNotNull(findText(menu, "Ayarlar"));

        clickable(menu, "Raporlar").performClick();
        assertEquals(ReportsActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToSignIn() {
        SharedPreferences prefs = signIn(1);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The logout item first opens a confirmation dialog; nothing is cleared until its positive
        // button is pressed.
        shadowOf(welcome).clickMenuItem(R.id.action_logout);
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm click before the session is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // A user_id equal to the 0 default means the stored id is gone or reset.
        assertEquals(0, prefs.getInt("user_id", 0));
        assertFalse(LoginActivity.isUserLoggedIn(RuntimeEnvironment.getApplication()));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // Welcome finishes itself, so Back cannot lead to the signed-out menu.
        assertTrue(welcome.isFinishing());
    }
}
