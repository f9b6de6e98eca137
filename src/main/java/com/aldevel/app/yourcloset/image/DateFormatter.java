/*
 * Turns an int such as yyyyMMdd into day, short month and year text, or returns the bare digits
 * when parsing fails.
 */
package com.aldevel.app.yourcloset.image;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

final public class DateFormatter {
    public static String formatCompactDate(int compactDate) {
        // Both formats follow the default locale; making them per call avoids sharing a
        // SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy");

        try {
            Date date = inputFormat.parse(String.valueOf(compactDate));
            return outputFormat.format(date);
        } catch (ParseException e) {
            return String.valueOf(compactDate);
        }
    }
}
