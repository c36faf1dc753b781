package net.raltevo.mobile.production;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the jobs helper's tests: opening screens as the app starts them, reading views. */
public final class JobsTestSupport {

    private JobsTestSupport() {
    }


    /** The main menu after login, its button tapped once enabled, and the screen it starts built from that intent. */
    public static <T extends Activity> T openFromMain(Consumer<BooleanSupplier> idleUntil, int buttonId, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the menu buttons stay disabled until the production task setup has loaded
        idleUntil.accept(() -> main.findViewById(buttonId).isEnabled());
        main.findViewById(buttonId).performClick();
        return startNext(idleUntil, screen);
    }

    /** The next activity the app started (from any context), checked and built from its intent. */
    public static <T extends Activity> T startNext(Consumer<BooleanSupplier> idleUntil, Class<T> screen) {
        return build(screen, nextStarted(idleUntil, screen));
    }

    /** The screen built from the intent and set up (created, started, resumed). */
    public static <T extends Activity> T build(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next intent the app started, checked to open the given screen. */
    public static Intent nextStarted(Consumer<BooleanSupplier> idleUntil, Class<? extends Activity> screen) {
        idleUntil.accept(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The rows of a RecyclerView, laid out on a tall screen so that every row is bound. */
    public static List<View> rows(RecyclerView list) {
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** The latest dialog, once one other than the given one is showing. */
    public static AlertDialog newDialog(Consumer<BooleanSupplier> idleUntil, AlertDialog previous) {
        idleUntil.accept(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest message dialog, once one other than the given one is showing. */
    public static String newMessage(Consumer<BooleanSupplier> idleUntil, AlertDialog previous) {
        return shadowOf(newDialog(idleUntil, previous)).getMessage().toString();
    }
}
