package com.miretra.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Report reasons sent to the API as "reason". Each list is in the order of the reason dialogs
 * (seven entries each), so the index the user taps picks the value sent.
 */
public class ReportConstants {

    private static final List<String> REPORT_ITEMS_TYPES = Collections.unmodifiableList(
            Arrays.asList("1", "2", "3", "4", "5", "6", "7"));

    private static final List<String> REPORT_USER_TYPES = Collections.unmodifiableList(
            Arrays.asList("1", "2", "3", "4", "5", "6", "7"));

    public static List<String> getReportItemsTypes() {
        return REPORT_ITEMS_TYPES;
    }

    public static List<String> getReportUserTypes() {
        return REPORT_USER_TYPES;
    }
}
