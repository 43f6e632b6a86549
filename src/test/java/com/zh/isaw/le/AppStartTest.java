/*
 * Launches the activity that the package manager names as launcher for "com.zh.isawua.le", with an
 * ApiServer running and nobody signed in. It checks that the sign-in layout is visible and the
 * loading layout is gone. It then draws the decor view into an ARGB bitmap and writes it to
 * target/start-screen.png. Native graphics and the fixed screen qualifiers give the screenshot
 * real pixels at a known size.
 */
package com.zh.isaw.le;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import apistub.ApiServer;
import com.zh.isawua.le.R;

/** The start: the manifest's launcher activity, against the server stand-in, and a screenshot of its first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStartTest {
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherShowsTheSignInFormWhenNobodyIsSignedIn() throws Exception {
        // The server is started inside the test, so tearDown relies on this line having run.
        server = TestSupport.startServer();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zh.isawua.le");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Lets posted start-up work finish so the visibility checks see the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayLog).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.Layload).getVisibility());

        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out decor size, which the Config qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the "target" directory must exist or
        // the stream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
