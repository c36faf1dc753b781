/*
 * Runs each quality-report job end to end under Robolectric as user anna, tapping through the
 * app's screens. It then checks what the screens show and what the backend's store tables hold.
 * The screen steps come from QualityTestBase: openList and openSummary reach a summary with every
 * line row bound. row and editor pick a line row and its value editor or ✓ button, confirm answers
 * a question dialog, and touch, swipe and the camera helpers play the user and a camera app.
 * Numbers read from the store are Doubles, so ids and quantities are compared as 3.0, 5.0 and so
 * on.
 */
package net.raltevo.mobile.production.quality;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.FileUtils;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.mtask.MachineCenterTaskSelectLotsActivity;
import net.raltevo.mobile.production.order.CreateProductionOrderByNonconformanceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs of issue 8, one test each, through the app's screens against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class QualityJobsTest extends QualityTestBase {

    /**
     * Two different byte contents. PHOTO is what the download of a line's existing picture must
     * produce, and it is also written as a newly taken photo. RETAKEN is written on a retake so
     * its upload can be told apart.
     */
    static final byte[] PHOTO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    static final byte[] RETAKEN = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM4IScHAAK2AQU0pnWqAAAAAElFTkSuQmCC");

    /**
     * Without a filter the list holds four reports. Scanning lot L-2001 cuts it to two, the second
     * being QR-5004, whose summary names the lot in its description.
     */
    @Test
    public void reportListShowsAllReportsOrAScannedLotsAndARowOpensItsSummary() {
        login("anna");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.qualityReports).performClick();
        QualityReportsActivity list = opens(main, QualityReportsActivity.class);
        ListView rows = list.findViewById(R.id.lvQualityReportList);
        idleUntil(() -> rows.getAdapter() != null);
        assertEquals(4, rows.getAdapter().getCount());

        // The scan icon starts the scanner; scan then delivers the lot code as its result.
        list.findViewById(R.id.ivScanSSCC).performClick();
        scan(list, "L-2001");
        idleUntil(() -> rows.getAdapter().getCount() == 2);
        // getView with no recycled view builds a fresh row for position 1; its document number is
        // awaited rather than read at once.
        TextView documentNo = rows.getAdapter().getView(1, null, rows).findViewById(R.id.tvDocumentNoValue);
        idleUntil(() -> "QR-5004".equals(documentNo.getText().toString()));

        QualityReportSummaryActivity summary = openSummary(list, "QR-5004");
        assertEquals("QR-5004", summary.getTitle().toString());
        assertEquals("Packaging L-2001", ((TextView) summary.findViewById(R.id.tvDescription)).getText().toString());
    }

    @Test
    public void newReportIsCreatedWithTheLinesOfItsTreeAndOpensItsSummary() {
        login("anna");
        QualityReportsActivity list = openList();
        list.findViewById(R.id.newQualityCheckReportButton).performClick();
        NewQualityCheckReportActivity create = opens(list, NewQualityCheckReportActivity.class);
        // Create is enabled only once the form's data has loaded, so the fields and spinners are
        // set after this wait.
        idleUntil(() -> create.findViewById(R.id.createButton).isEnabled());
        ((EditText) create.findViewById(R.id.tvDocumentNoValue)).setText("QR-6001");
        ((Spinner) create.findViewById(R.id.qualityTreeSpinner)).setSelection(1);
        ((Spinner) create.findViewById(R.id.employeeSpinner)).setSelection(2);
        // Spinner position 1 is expected to pick tree QT-FIN and position 2 employee id 3.0. The
        // report gets the six lines of that tree, in the summary and in the store under the new
        // report's id.
        create.findViewById(R.id.createButton).performClick();

        QualityReportSummaryActivity summary = opens(create, QualityReportSummaryActivity.class);
        RecyclerView lines = summary.findViewById(R.id.rvQualityReportLineList);
        idleUntil(() -> lines.getAdapter() != null && lines.getAdapter().getItemCount() == 6);
        Map<String, Object> report = backend.store.find("qualityCheckReports", "documentNo", "QR-6001");
        assertEquals("QT-FIN", report.get("qualityTreeCode"));
        assertEquals(3.0, report.get("employeeId"));
        assertEquals(6, backend.store.where("qualityCheckReportLines", "qualityCheckReportId", report.get("id")).size());
    }

    @Test
    public void summaryEditsEachLineTypeSavesValuesAndCreatesANonconformance() {
        login("anna");
        QualityReportSummaryActivity summary = openSummary(openList(), "QR-5001");
        // Row 1 of QR-5001 shows its range target, and submit is off before any value is saved.
        assertEquals("[895;905]", ((TextView) row(summary, 1).findViewById(R.id.tvTargetValue)).getText().toString());
        assertTrue(editor(row(summary, 5), 0) instanceof TextView);
        assertTrue(!summary.findViewById(R.id.submitButton).isEnabled());

        ((EditText) editor(row(summary, 0), 0)).setText("2000");
        // Text lines save when their ✓ button, child 1 of the container, is tapped. The line at
        // row 2 saves by a tap on its editor itself and stores Yes.
        editor(row(summary, 0), 1).performClick();
        ((EditText) editor(row(summary, 1), 0)).setText("900");
        editor(row(summary, 1), 1).performClick();
        editor(row(summary, 2), 0).performClick();
        ((EditText) editor(row(summary, 4), 0)).setText("Looks fine");
        editor(row(summary, 4), 1).performClick();
        idleUntil(() -> summary.findViewById(R.id.submitButton).isEnabled());
        assertEquals("2000", row("qualityCheckReportLines", 1).get("value"));
        assertEquals("900", row("qualityCheckReportLines", 2).get("value"));
        assertEquals("Yes", row("qualityCheckReportLines", 3).get("value"));
        assertEquals("Looks fine", row("qualityCheckReportLines", 5).get("value"));

        row(summary, 0).findViewById(R.id.addNonConformance).performClick();
        confirm();
        idleUntil(() -> Boolean.TRUE.equals(row("qualityCheckReportLines", 1).get("nonconformance")));
        idleUntil(() -> summary.findViewById(R.id.submitButton).getTag() != null);
    }

    @Test
    public void lineByLineEditsOneLineAtATimeWithItsMenuAndPictures() {
        backend.store.insert("qualityCheckReportLinePictures", new java.util.HashMap<>(Map.of(
                "qualityCheckReportLineId", 1.0, "pictureId", 1.0, "createdById", 1.0)));
        login("anna");
        QualityReportSummaryActivity summary = openSummary(openList(), "QR-5001");
        row(summary, 0).performClick();
        // Tapping a row opens that line alone, at index 0, with its need and driver shown.
        QualityReportLineActivity first = opens(summary, QualityReportLineActivity.class);
        assertEquals(0, first.getIntent().getSerializableExtra("currentIndex"));
        assertEquals("Dimensions", ((TextView) first.findViewById(R.id.tvNeedValue)).getText().toString());
        assertEquals("Length", ((TextView) first.findViewById(R.id.tvDriverValue)).getText().toString());
        RecyclerView pictures = first.findViewById(R.id.imageList);
        // The picture list and the downloaded file are both awaited before the count is checked.
        idleUntil(() -> pictures.getAdapter() != null && first.imageFile != null && first.imageFile.exists());
        assertEquals(1, pictures.getAdapter().getItemCount());

        ((EditText) ((android.view.ViewGroup) first.findViewById(R.id.container)).getChildAt(0)).setText("2001");
        first.findViewById(R.id.continueButton).performClick();
        QualityReportLineActivity second = opens(first, QualityReportLineActivity.class);
        assertEquals("2001", row("qualityCheckReportLines", 1).get("value"));
        assertEquals("Table width, mm ([895;905])",
                ((TextView) second.findViewById(R.id.tvCheckReportLineTargetValue)).getText().toString());

        shadowOf(second).clickMenuItem(R.id.action_nonconformance);
        confirm();
        idleUntil(() -> Boolean.TRUE.equals(row("qualityCheckReportLines", 2).get("nonconformance")));
        ((EditText) ((android.view.ViewGroup) second.findViewById(R.id.container)).getChildAt(0)).setText("899");
        swipe(second.findViewById(R.id.mainLayout), 200, 0);
        QualityReportLineActivity back = opens(second, QualityReportLineActivity.class);
        assertEquals(0, back.getIntent().getSerializableExtra("currentIndex"));
        assertEquals("899", row("qualityCheckReportLines", 2).get("value"));

        back.findViewById(R.id.listButton).performClick();
        QualityReportSummaryActivity again = opens(back, QualityReportSummaryActivity.class);
        linesBound(again);
        List<QualityCheckReportLine> lines = (List<QualityCheckReportLine>) again.getIntent().getSerializableExtra("checkReportLines");
        assertEquals("899", lines.get(1).value);
        assertEquals("899", ((EditText) editor(row(again, 1), 0)).getText().toString());
    }

    @Test
    public void picturesOfALineDownloadAndAreTakenRetakenAndDeleted() throws Exception {
        login("anna");
        installCamera();
        QualityReportSummaryActivity summary = openSummary(openList(), "QR-5002");
        row(summary, 0).findViewById(R.id.addImage).performClick();
        QualityCheckReportLinePictureActivity screen = opens(summary, QualityCheckReportLinePictureActivity.class);
        RecyclerView strip = screen.findViewById(R.id.imageList);
        idleUntil(() -> strip.getAdapter() != null && screen.imageFile != null && screen.imageFile.exists());
        // The existing picture is downloaded into imageFile and must equal PHOTO byte for byte.
        assertArrayEquals(PHOTO, Files.readAllBytes(screen.imageFile.toPath()));

        // Adding a picture starts the camera. takePhoto writes PHOTO into imageFile and returns
        // RESULT_OK, after which store and strip both hold two pictures, the new one second.
        screen.findViewById(R.id.addImage).performClick();
        takePhoto(screen, screen.imageFile, PHOTO);
        idleUntil(() -> pictures().size() == 2 && strip.getAdapter().getItemCount() == 2);
        Map<String, Object> added = pictures().get(1);

        // A short tap on the shown picture retakes it, and a new adapter on the strip is the sign
        // that the retake was handled.
        touch(screen.findViewById(R.id.imageView), false);
        RecyclerView.Adapter<?> shown = strip.getAdapter();
        takePhoto(screen, screen.imageFile, RETAKEN);
        idleUntil(() -> strip.getAdapter() != shown);
        // pictureId comes back as a Double and is turned into a long to find the upload, which
        // must hold RETAKEN in base64.
        assertEquals(Base64.getEncoder().encodeToString(RETAKEN),
                row("fileUploads", ((Double) added.get("pictureId")).longValue()).get("contentBase64"));

        // A long press asks to delete. After yes, one picture remains and the local file is gone.
        touch(screen.findViewById(R.id.imageView), true);
        confirm();
        idleUntil(() -> pictures().size() == 1 && strip.getAdapter().getItemCount() == 1);
        assertTrue(!screen.imageFile.exists());
    }

    @Test
    public void submitWithoutNonconformanceApprovesAndReturnsToTheList() {
        login("anna");
        QualityReportSummaryActivity summary = openSummary(openList(), "QR-5004");
        ((CheckBox) editor(row(summary, 0), 0)).performClick();
        idleUntil(() -> summary.findViewById(R.id.submitButton).isEnabled());
        assertTrue(!FileUtils.getStorageDirectory().exists());
        // Submit with no nonconformance sets report 4 to APPROVED and starts the report list.
        summary.findViewById(R.id.submitButton).performClick();
        assertEquals(QualityReportsActivity.class.getName(), startedFromApp().getComponent().getClassName());
        assertEquals("APPROVED", row("qualityCheckReports", 4).get("status"));
    }

    @Test
    public void submitWithNonconformanceCreatesAProductionOrderAndChecksTheReport() {
        login("anna");
        QualityReportSummaryActivity summary = nonconformingReport();
        summary.findViewById(R.id.submitButton).performClick();
        // With a nonconformance, submit opens the production-order form for the report's lot
        // L-2001, with four route rows.
        CreateProductionOrderByNonconformanceActivity order = opens(summary, CreateProductionOrderByNonconformanceActivity.class);
        TableLayout routes = order.findViewById(R.id.tlProductionLotRoutes);
        idleUntil(() -> routes.getChildCount() == 4);
        assertEquals("L-2001", ((TextView) order.findViewById(R.id.tvLotValue)).getText().toString());
        // In a route row, child 0 is the label and child 1 the checkbox. A tap on child 2 is
        // expected to tick that checkbox.
        TableRow packing = (TableRow) routes.getChildAt(3);
        assertEquals("40 PACK-10 Pack and label", ((TextView) packing.getChildAt(0)).getText().toString());
        packing.getChildAt(2).performClick();
        assertTrue(((CheckBox) packing.getChildAt(1)).isChecked());
        ((EditText) order.findViewById(R.id.etQuantityValue)).setText("5");
        // Confirm creates one order with externalDocumentNo QR-5004 and quantity 5.0, holding only
        // the ticked route, marked withComponents. It sets report 4 to CHECKED and returns to the
        // list.
        order.findViewById(R.id.confirmButton).performClick();

        assertEquals(QualityReportsActivity.class.getName(), startedFromApp().getComponent().getClassName());
        assertEquals("CHECKED", row("qualityCheckReports", 4).get("status"));
        Map<String, Object> created = backend.store.find("productionOrders", "externalDocumentNo", "QR-5004");
        assertEquals(5.0, created.get("quantity"));
        List<Map<String, Object>> createdRoutes = backend.store.where("productionOrderRoutes", "productionOrderId", created.get("id"));
        assertEquals(1, createdRoutes.size());
        assertEquals(true, createdRoutes.get(0).get("withComponents"));
    }

    @Test
    public void submitWithNonconformanceWhenSetupSaysCreateTaskRejectsAndOpensLotSelection() {
        // The setup's action is set to CREATE_TASK before any screen is opened.
        backend.store.first("qualitySetups").put("actionAfterNonConformance", "CREATE_TASK");
        login("anna");
        QualityReportSummaryActivity summary = nonconformingReport();
        summary.findViewById(R.id.submitButton).performClick();
        // Submit then starts two activities in turn: lot selection for machine center MC-01 with
        // no route extra, then the report list.
        Intent select = startedFromApp();
        assertEquals(MachineCenterTaskSelectLotsActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(QualityReportsActivity.class.getName(), startedFromApp().getComponent().getClassName());
        assertEquals("MC-01", select.getStringExtra("machineCenter"));
        assertNull(select.getSerializableExtra("productionLotRoute"));
        // Building the selection screen from that intent checks that it opens with these extras.
        Robolectric.buildActivity(MachineCenterTaskSelectLotsActivity.class, select).setup();

        // Report 4 is rejected and a new report QR-5005 appears in state NEW with one line.
        assertEquals("REJECTED", row("qualityCheckReports", 4).get("status"));
        Map<String, Object> renewed = backend.store.find("qualityCheckReports", "documentNo", "QR-5005");
        assertEquals("NEW", renewed.get("status"));
        assertEquals(1, backend.store.where("qualityCheckReportLines", "qualityCheckReportId", renewed.get("id")).size());
    }

    /** The summary of QR-5004 with its one line ticked and a nonconformance on it. */
    private QualityReportSummaryActivity nonconformingReport() {
        QualityReportSummaryActivity summary = openSummary(openList(), "QR-5004");
        ((CheckBox) editor(row(summary, 0), 0)).performClick();
        row(summary, 0).findViewById(R.id.addNonConformance).performClick();
        confirm();
        // The enabled state and the tag are both awaited, so the ticked line and the
        // nonconformance are in place before submit is tapped.
        idleUntil(() -> summary.findViewById(R.id.submitButton).isEnabled()
                && summary.findViewById(R.id.submitButton).getTag() != null);
        return summary;
    }

    private List<Map<String, Object>> pictures() {
        return backend.store.where("qualityCheckReportLinePictures", "qualityCheckReportLineId", 7.0);
    }
}
