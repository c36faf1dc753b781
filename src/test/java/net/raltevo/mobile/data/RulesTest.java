/*
 * Checks the static helpers for dates, scanned codes, strings, numbers and validation, with no
 * Android runtime. BarcodeReader reads GlobalData.currentQRCodeModificationRegex, a process-wide
 * static, so the After method puts it back to null after each test.
 */
package net.raltevo.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.net.gkt.BarcodeReader;

import org.junit.After;
import org.junit.Test;

/** The date, scan-parsing and number rules in data/ that many jobs rest on (plain JUnit). */
public class RulesTest {

    @After
    public void resetRegex() {
        // Without this reset, the regex set last in scanParsing would stay in force for later
        // tests in the same JVM.
        GlobalData.currentQRCodeModificationRegex = null;
    }

    @Test
    public void dateUtils() {
        Date day = DateUtils.parse("2024-05-01", "yyyy-MM-dd");
        assertEquals("2024-05-01 00:00:00", DateUtils.format(day, "yyyy-MM-dd HH:mm:ss"));
        // A text that does not fit the pattern gives null rather than an exception.
        assertNull(DateUtils.parse("01.05.2024", "yyyy-MM-dd"));
        assertNull(DateUtils.parse(null, "yyyy-MM-dd"));
        assertNull(DateUtils.format(null, "yyyy-MM-dd"));

        // clearTime keeps only the day: 2024-05-01 13:45:12 becomes 2024-05-01 00:00:00, equal to
        // the date parsed at the top.
        Date cleared = DateUtils.clearTime(DateUtils.parse("2024-05-01 13:45:12", "yyyy-MM-dd HH:mm:ss"));
        assertEquals(day, cleared);

        // the earliest of the due dates, whatever their order; a date-time counts by its day
        assertEquals(day, DateUtils.getEarliestDate("2024-05-03, 2024-05-01T10:00:00.000+0000,2024-06-01"));
        // Both an empty and a null list of due dates give no date.
        assertNull(DateUtils.getEarliestDate(""));
        assertNull(DateUtils.getEarliestDate(null));
    }

    @Test
    public void scanParsing() {
        assertEquals("123456789012345678", BarcodeReader.readSSCC(Gs1Utils.GS1_AI_SSCC + "123456789012345678"));
        assertEquals("123456789012345678", BarcodeReader.readSSCC("123456789012345678"));

        // no regex fetched yet (no machine center set): the scan passes through
        GlobalData.currentQRCodeModificationRegex = null;
        assertEquals("L-100", BarcodeReader.readProductionLot("91L-100"));
        // An empty regex behaves like a null one: only the leading prefix is removed.
        GlobalData.currentQRCodeModificationRegex = "";
        assertEquals("L-100", BarcodeReader.readProductionLot(Gs1Utils.GS1_AI_INTERNAL_ID_PRODUCTION_LOT + "L-100"));
        assertEquals("Q-1", BarcodeReader.readQualityReportNo("92Q-1"));
        assertEquals("T-7", BarcodeReader.readMachineCenterTaskNo("93T-7"));
        // only a leading prefix is stripped
        assertEquals("L91", BarcodeReader.readProductionLot("L91"));

        // the machine center's regex keeps its first group; no match gives ""
        GlobalData.currentQRCodeModificationRegex = "LOT=(\\w+);";
        // The regex is searched anywhere in the scan: "X;LOT=91L100;Y" gives group 1 "91L100", and
        // stripping the leading prefix from that leaves "L100".
        assertEquals("L100", BarcodeReader.readProductionLot("X;LOT=91L100;Y"));
        // "91L100" contains no "LOT=", so there is no match and the result is "".
        assertEquals("", BarcodeReader.readProductionLot("91L100"));
    }

    @Test
    public void stringRules() {
        // 450 min is 7 h 30 min, so "07:30"; 3725 s is 1 h 2 min 5 s, so "01:02:05".
        assertEquals("07:30", StringUtils.minutesToTime(450L));
        assertEquals("01:02:05", StringUtils.secondsToTime(3725L));
        assertEquals("007", StringUtils.leadingZeros(7, 3));
        // The "(00)" prefix is dropped before parsing the 18 digits, while a 5-digit text gives 0
        // instead of null.
        assertEquals(Long.valueOf(123456789012345678L), StringUtils.ssccStringToLong("(00)123456789012345678"));
        assertEquals(Long.valueOf(0L), StringUtils.ssccStringToLong("12345"));
        String trace = StringUtils.getStackTrace(new RuntimeException("outer", new IllegalStateException("inner")));
        // The trace opens with the bare message, and the cause appears as "Caused by: " plus its
        // message, with no class names.
        assertTrue(trace.startsWith("outer\n"));
        assertTrue(trace.contains("Caused by: inner"));
    }

    @Test
    public void numberRules() {
        // BigDecimal.equals compares scale, so "12." must come back with scale 0 and 2.5d with
        // scale 1.
        assertEquals(new BigDecimal("12"), NumberUtils.toBigDecimal("12."));
        assertEquals(new BigDecimal("2.5"), NumberUtils.toBigDecimal(2.5d));
        assertEquals(BigDecimal.ZERO, NumberUtils.toBigDecimal(null));
        // An unparsable text such as "." gives the default passed in; a null gives ZERO.
        assertEquals(BigDecimal.ONE, NumberUtils.toBigDecimal(".", BigDecimal.ONE));
    }

    @Test
    public void validatorRules() {
        // isTrue is false for null, 0.0, "", FALSE and an empty list, but true for a blank " "
        // (not trimmed) and for -1 (any nonzero). isJsonValid rejects "{}" and "[]" and accepts an
        // object with a key.
        assertFalse(ValidatorUtils.isTrue(null));
        assertFalse(ValidatorUtils.isTrue(0.0d));
        assertFalse(ValidatorUtils.isTrue(""));
        assertFalse(ValidatorUtils.isTrue(Boolean.FALSE));
        assertFalse(ValidatorUtils.isTrue(new java.util.ArrayList<>()));
        assertTrue(ValidatorUtils.isTrue(" "));
        assertTrue(ValidatorUtils.isTrue(-1));
        assertFalse(ValidatorUtils.isJsonValid("{}"));
        assertFalse(ValidatorUtils.isJsonValid("[]"));
        assertTrue(ValidatorUtils.isJsonValid("{\"a\":1}"));
        assertTrue(ValidatorUtils.isNullOrEmpty(""));
    }
}
