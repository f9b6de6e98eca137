package com.aldevel.app.yourcloset.view.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps the cost field a plain decimal number (digits with at most one '.'), so it can be read
 * with Float.parseFloat. An edit that would break this is dropped.
 */
public final class CostInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        final String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.matches("[0-9]*(\\.[0-9]*)?")) {
            // Accept the edit as it is
            return null;
        }
        // Keep the text that was replaced
        return dest.subSequence(dstart, dend);
    }
}
