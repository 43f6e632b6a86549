/*
 * Tests the update path from MainMenu's first show after sign-in: a server version code of 2
 * brings an update offer, 1 brings none, and accepting leads UpdMainActivity to download the
 * package and start the installer. firstShowWithServerVersion writes 20000 seeded random bytes as
 * the package, starts a server serving it at the given version, signs in, shows MainMenu and waits
 * for a dialog; accept clicks its positive button and follows the started intent. The tests
 * compare the installer's file byte for byte with those bytes, or delete the file first to make
 * the download fail.
 */
package com.zh.isaw.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;
import com.zh.isawua.le.R;

/** The update check on MainMenu's first show after sign-in, the download and the installer hand-over. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ApiServer server;
    private MainMenu menu;
    /**
     * Filled anew by each setup call and compared byte for byte with the downloaded file.
     */
    private final byte[] apk = new byte[20000];

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server holds a package of that version code; MainMenu shows after sign-in and checks 1 s later. */
    private AlertDialog firstShowWithServerVersion(int versionCode) throws Exception {
        // Seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(apk);
        File file = tmp.newFile("isaw2.apk");
        Files.write(file.toPath(), apk);
        server = new ApiServer(0, versionCode, file);
        System.setProperty("isaw.server", server.root());
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "agent1");
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Advances the looper clock one second past the delayed check, then waits up to 2 s for
        // the reply; the method returns null when no dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Chooses 是 in the offer and follows MainMenu to UpdMainActivity until it is done. */
    private UpdMainActivity accept(AlertDialog offer) throws Exception {
        assertEquals("检测到新版本, 是否更新?", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(UpdMainActivity.class.getName(), intent.getComponent().getClassName());
        UpdMainActivity upd = Robolectric.buildActivity(UpdMainActivity.class, intent).setup().get();
        // Stops at whichever comes first: the screen finishing on success or a toast on failure.
        TestSupport.idleUntil(() -> upd.isFinishing() || ShadowToast.getLatestToast() != null, 5000);
        return upd;
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        UpdMainActivity upd = accept(firstShowWithServerVersion(2));
        Intent install = shadowOf(upd).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent's data path names a file holding exactly the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals(100, ((ProgressBar) upd.findViewById(R.id.update_progress)).getProgress());
        assertEquals("100%", ((TextView) upd.findViewById(R.id.textViewbfb)).getText().toString());
    }

    @Test
    public void noOfferWhenTheServerHoldsNoNewerVersion() throws Exception {
        assertNull(firstShowWithServerVersion(1));
    }

    @Test
    public void failedDownloadIsShown() throws Exception {
        AlertDialog offer = firstShowWithServerVersion(2);
        // Deleted after the offer, so the version check succeeds while the download that follows
        // fails.
        assertTrue(new File(tmp.getRoot(), "isaw2.apk").delete());
        UpdMainActivity upd = accept(offer);
        assertEquals("下载失败!", ShadowToast.getTextOfLatestToast());
        assertEquals("下载失败!", ((TextView) upd.findViewById(R.id.textViewdwing)).getText().toString());
        // After a failed download no installer intent is started.
        assertNull(shadowOf(upd).getNextStartedActivity());
    }
}
