/*
 * Covers the log viewer. The first test writes yesterday's file and starts LoginActivity, which
 * logs its first backend exchange into today's file. It then opens ViewLogActivity from the menu
 * and picks yesterday from the list dialog. Uploading the shown file should store that day's text
 * in deviceLogs. The second test writes a line after the upload has read the file but before its
 * answer is handled. It then checks that handling the answer leaves that line in today's file.
 */
package net.raltevo.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.login.LoginActivity;
import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logs, from the login screen's menu: today's file, another day picked, the shown file uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ViewLogJobTest extends CoreJobTestBase {

    @Test
    public void showsPicksAndUploadsALogFile() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String day = DateUtils.format(yesterday.getTime(), "yyyy-MM-dd");
        // The file has to exist before the viewer opens, so it is among getLogFileNames.
        try (FileOutputStream out = new FileOutputStream(LogUtils.getLogFile(day))) {
            out.write("yesterday's line\n".getBytes());
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waiting for a "[RESPONSE]" entry ensures today's file exists and already holds the
        // check-for-update exchange checked below.
        idleUntil(() -> LogUtils.getLogFileContent(today()).contains("[RESPONSE]"));
        shadowOf(login).clickMenuItem(R.id.action_view_logs);
        ViewLogActivity logs = opens(login, ViewLogActivity.class);

        TextView content = logs.findViewById(R.id.tvLogFileContent);
        // The title is the shown day in brackets, today until another day is picked.
        assertEquals("[" + today() + "]", logs.getTitle().toString());
        assertTrue(content.getText().toString().contains("check-for-update"));

        shadowOf(logs).clickMenuItem(R.id.action_list);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        List<String> days = LogUtils.getLogFileNames();
        assertEquals(today(), days.get(0));
        // The click index comes from getLogFileNames, so this relies on the dialog listing the
        // days in that order, today first.
        shadowOf(list).clickOnItem(days.indexOf(day));
        assertEquals("[" + day + "]", logs.getTitle().toString());
        assertEquals("yesterday's line\n", content.getText().toString());

        assertEquals("Log file uploaded successfully",
                dialogMessage(() -> shadowOf(logs).clickMenuItem(R.id.action_upload_file)));
        // The row carries the picked day and its text, not today's file.
        Map<String, Object> upload = backend.store.first("deviceLogs");
        assertEquals(day, upload.get("logDate"));
        assertEquals("yesterday's line\n", upload.get("text"));
    }

    @Test
    public void aLineLoggedAfterTheUploadReadTheFileIsKept() throws Exception {
        LogUtils.saveToLog("TEST", "before upload");
        LogUtils.uploadLogFiles();
        // the stand-in has the whole file; its answer is not handled on the main thread yet
        while (backend.store.table("deviceLogs").isEmpty()) Thread.sleep(10);
        LogUtils.saveToLog("TEST", "after upload");
        // Waits up to 500 × 10 ms = 5 s for the upload answer to be posted to the main looper,
        // then idles to handle it.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LogUtils.getLogFileContent(today()).contains("after upload"));
    }

    /**
     * The same yyyy-MM-dd form names the log files and the viewer's title.
     */
    private static String today() {
        return DateUtils.format(new java.util.Date(), "yyyy-MM-dd");
    }
}
