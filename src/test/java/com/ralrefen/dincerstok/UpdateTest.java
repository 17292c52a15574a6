/*
 * Tests the update check WelcomeActivity starts after it opens. With an older installed version, a
 * dialog appears over the welcome screen, and its positive button starts a view intent for the
 * download. With the newest version installed, a direct UpdateManager check answers with no
 * update, and no dialog belongs to welcome. Both tests sign in as user 1, build the activity and
 * move the main looper's clock 5 s ahead. Answers arrive on the main looper, so await idles it
 * until they land.
 */
package com.ralrefen.dincerstok;

import static com.ralrefen.dincerstok.TestUtil.await;
import static com.ralrefen.dincerstok.TestUtil.findText;
import static com.ralrefen.dincerstok.TestUtil.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The app-update check WelcomeActivity runs 5 s after it opens, against the stand-in's app versions. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Stores the session before the activity is built, then advances the main looper's clock by 5
     * s so tasks posted with delays up to that long run.
     */
    private static WelcomeActivity openWelcomeFor5s() {
        signIn(1);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return welcome;
    }

    /**
     * The dialog shown over welcome. An update answer meant for an earlier test's menu can still arrive
     * and show its dialog over that menu, so the latest dialog is not always this one.
     */
    private static AlertDialog dialogOf(WelcomeActivity welcome) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Follows each dialog's context down through ContextWrapper base contexts until it is
            // welcome or no longer a wrapper, so only dialogs built on welcome itself match.
            while (context != welcome && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == welcome) return (AlertDialog) dialog;
        }
        // Null means no dialog for welcome has been shown yet, which is what await polls on.
        return null;
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogWhichOpensItsDownload() {
        WelcomeActivity welcome = openWelcomeFor5s(); // installed versionCode 1, the store's newest is 2
        await(() -> dialogOf(welcome) != null);
        AlertDialog dialog = dialogOf(welcome);
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Güncelleme Mevcut"));
        assertEquals("Yeni sürüm: 1.1\n\nŞifre değiştirme ve hata düzeltmeleri",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Idling after the click runs the button's listener; the intent it starts is only recorded
        // by the activity's shadow and read back below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "İndir"
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://warehouse.example/downloads/dincerstok-1.1.apk", view.getDataString());
    }

    @Test
    public void anInstalledNewestVersionShowsNothing() {
        // Sets the installed versionCode to 2 before the activity is built, so the check compares
        // equal versions.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.ralrefen.dincerstok").versionCode = 2;
        WelcomeActivity welcome = openWelcomeFor5s();

        // A one-element array lets the anonymous callback publish a result that the await lambda
        // can read; it stays null until some callback runs.
        String[] result = new String[1];
        UpdateManager updateManager = new UpdateManager(welcome);
        updateManager.checkForUpdate(new UpdateManager.UpdateCheckCallback() {
            @Override
            public void onUpdateAvailable(UpdateManager.VersionInfo versionInfo) {
                result[0] = "update " + versionInfo.versionName;
            }

            @Override
            public void onNoUpdateAvailable() {
                result[0] = "none";
            }

            @Override
            public void onError(String error) {
                result[0] = "error " + error;
            }
        });
        await(() -> result[0] != null);
        updateManager.cleanup();
        assertEquals("none", result[0]);
        assertNull(dialogOf(welcome));
    }
}
