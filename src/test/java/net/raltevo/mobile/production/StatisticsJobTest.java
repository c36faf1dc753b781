/*
 * Opens statistics from the main menu and steps through its Day, Month and Custom tabs, waiting
 * each time until the WebView's last loaded page names that period.
 */
package net.raltevo.mobile.production;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import net.raltevo.mobile.CoreJobTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Statistics, from the main menu: Day, Month and Custom load the employee's statistics page. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobTest extends CoreJobTestBase {

    @Test
    public void eachPeriodLoadsItsPage() {
        login("anna");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.statistics).performClick();
        StatisticsActivity statistics = opens(main, StatisticsActivity.class);
        WebView webView = statistics.findViewById(R.id.webView);

        String day = page(webView, "DAY");
        // The day page must contain anna's name and code together with her operations and quantity
        // cells; the page is passed as the assertion message so that a failure prints it.
        assertTrue(day, day.contains("Anna Berg (E001)") && day.contains("<td>Operations</td><td>3</td>") && day.contains("<td>Quantity</td><td>40</td>"));
        statistics.findViewById(R.id.tvPeriodMonth).performClick();
        page(webView, "MONTH");
        statistics.findViewById(R.id.tvPeriodCustom).performClick();
        page(webView, "CUSTOM");
    }

    private String page(WebView webView, String period) {
        idleUntil(() -> {
            ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
            // Each tab's load replaces the last one recorded, so waiting for the period's marker
            // separates this load from the previous tab's.
            return load != null && load.data.contains("period " + period + " ");
        });
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
