package net.raltevo.mobile.production.quality;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.production.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Screen steps of the quality report tests; a tall screen so that every report line is bound. */
@Config(qualifiers = "w480dp-h1600dp")
public abstract class QualityTestBase extends CoreJobTestBase {

    /** The report list (as MainActivity opens it: no extras), once loaded. */
    protected QualityReportsActivity openList() {
        QualityReportsActivity list = Robolectric.buildActivity(QualityReportsActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.lvQualityReportList);
        idleUntil(() -> rows.getAdapter() != null);
        return list;
    }

    /** Taps the row of the report in the list and brings up its summary with all lines bound. */
    protected QualityReportSummaryActivity openSummary(QualityReportsActivity list, String documentNo) {
        ListView rows = list.findViewById(R.id.lvQualityReportList);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (documentNo.equals(((QualityCheckReport) rows.getAdapter().getItem(i)).documentNo)) {
                rows.getAdapter().getView(i, null, rows).performClick();
            }
        }
        return linesBound(opens(list, QualityReportSummaryActivity.class));
    }

    /** Waits until the summary has loaded its lines and bound a row for each. */
    protected QualityReportSummaryActivity linesBound(QualityReportSummaryActivity summary) {
        RecyclerView lines = summary.findViewById(R.id.rvQualityReportLineList);
        idleUntil(() -> lines.getAdapter() != null && lines.getChildCount() == lines.getAdapter().getItemCount());
        return summary;
    }

    /** The row of the summary's line at that position. */
    protected View row(QualityReportSummaryActivity summary, int position) {
        RecyclerView lines = summary.findViewById(R.id.rvQualityReportLineList);
        return lines.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The value editor (first child) of a line row's container, and its "✓" button (second). */
    protected View editor(View row, int child) {
        return ((android.view.ViewGroup) row.findViewById(R.id.container)).getChildAt(child);
    }

    /** Answers yes to the question dialog just shown. */
    protected void confirm() {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A tap, or a long press, on a view with a touch listener. */
    protected void touch(View view, boolean longPress) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** A fling across a view with a swipe listener (dx < 0: left, dx > 0: right, dy < 0: up). */
    protected void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = 240, y = 40;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** A camera app on the device, for ACTION_IMAGE_CAPTURE. */
    protected void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "test.camera";
        camera.activityInfo.name = "test.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Plays the camera app: takes the capture request, writes the photo into the file, returns RESULT_OK. */
    protected void takePhoto(android.app.Activity screen, File file, byte[] photo) throws Exception {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        java.nio.file.Files.write(file.toPath(), photo);
        shadowOf(screen).receiveResult(request, android.app.Activity.RESULT_OK, null);
    }

    /** A store row of a table by id. */
    protected Map<String, Object> row(String table, long id) {
        return backend.store.byId(table, id);
    }
}
