package com.aldevel.app.yourcloset.activity;

import android.view.View;

/**
 * Implementation for the dismissing of a help View when a user taps on it
 */
final class HelpDismissListener implements View.OnClickListener {

    /**
     * The view to dismiss
     */
    final View helpView;

    /**
     * Constructor
     *
     * @param view the View to dismiss
     */
    HelpDismissListener(View view) {
        // The view to hide is captured here, so the tapped view argument is not used.
        helpView = view;
    }

    @Override
    public final void onClick(View view) {
        // GONE rather than INVISIBLE, so the help no longer takes up layout space.
        helpView.setVisibility(View.GONE);
    }
}
