/*
 * Opens the production lot information screen from the main menu after a login, taps the scan
 * button and feeds a scanned code. The first test checks every field filled for a known lot. The
 * second checks that an unknown lot shows the backend's not-found text in a dialog and leaves the
 * lot field empty.
 */
package net.raltevo.mobile.production.lot;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import net.raltevo.mobile.CoreJobTestBase;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Production lot information, from the main menu: a scanned lot and its route on this machine center. */
@RunWith(RobolectricTestRunner.class)
public class ProductionLotInformationJobTest extends CoreJobTestBase {

    @Test
    public void showsTheScannedLot() {
        ProductionLotInformationActivity screen = openScreen();
        screen.findViewById(R.id.scanLotButton).performClick();
        // The scanned text has two characters in front of the lot number, and the screen shows
        // L-2001 without them.
        scan(screen, "91L-2001");
        // The test waits until the operation text is longer than one character, then reads every
        // field in one pass.
        idleUntil(() -> text(screen, R.id.tvOperationValue).length() > 1);
        assertEquals("L-2001", text(screen, R.id.tvLotNoValue));
        assertEquals("EXT-2001", text(screen, R.id.tvExternalLotNoValue));
        assertEquals("EXECUTING", text(screen, R.id.tvStatusValue));
        assertEquals("100", text(screen, R.id.tvSizeValue));
        assertEquals("PO-3001", text(screen, R.id.tvProductionOrderValue));
        assertEquals("ASM-10: Cut boards", text(screen, R.id.tvOperationValue));
        assertEquals("[MC-01] Assembly line 1", text(screen, R.id.tvMachineCenterValue));
        assertEquals("Check board moisture first", text(screen, R.id.tvNotesValue));
    }

    @Test
    public void aLotThatDoesNotExistShowsTheBackendsMessage() {
        ProductionLotInformationActivity screen = openScreen();
        // dialogMessage runs the tap and the scan inside the lambda and returns the text of the
        // dialog they lead to.
        assertEquals("Production lot \"L-9999\" not found", dialogMessage(() -> {
            screen.findViewById(R.id.scanLotButton).performClick();
            scan(screen, "91L-9999");
        }));
        // An unknown lot leaves the lot number field empty rather than showing the scanned text.
        assertEquals("", text(screen, R.id.tvLotNoValue));
    }

    private ProductionLotInformationActivity openScreen() {
        login("anna");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.productionLotInformation).performClick();
        return opens(main, ProductionLotInformationActivity.class);
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(ProductionLotInformationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
