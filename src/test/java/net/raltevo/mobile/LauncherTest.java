/*
 * Starts the app the way the launcher would and records what the first screen looks like. It
 * resolves the manifest's launch intent, expects LoginActivity, and runs it through setup against
 * the in-process backend prepared by the base class. It then checks the version label, draws the
 * window's decor view into a bitmap and saves it as a PNG. NATIVE graphics mode is what makes that
 * drawing produce real pixels.
 */
package net.raltevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.raltevo.mobile.login.LoginActivity;
import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the app (README: Start): the launcher that the manifest names, against the stand-in
 * backend, with a screenshot of what it shows written to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest extends BackendTestBase {

    @Test
    public void launcherStartsAndShowsVersion() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // A null intent here means the manifest declares no launcher activity for the package.
        assertNotNull(launch);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        try (ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch).setup()) {
            Activity activity = controller.get();
            // A condition that is already true idles the main looper exactly once, delivering what
            // the start posted before the label is read.
            idleUntil(() -> true);
            assertEquals("2.7.38", ((TextView) activity.findViewById(R.id.tvProgramVersion)).getText().toString());

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File shot = new File("target", "launcher.png");
            // Creates target/ when it is missing, so opening the stream does not fail.
            shot.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(shot)) {
                // compress returns false when writing fails; PNG is lossless, so the quality of
                // 100 has no effect.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Screenshot: " + shot.getAbsolutePath());
        }
    }
}
