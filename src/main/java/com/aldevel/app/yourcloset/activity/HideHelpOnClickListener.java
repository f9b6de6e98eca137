/*
 * Click listener that hides the given help view with GONE, so it no longer takes layout space.
 */
package com.aldevel.app.yourcloset.activity;

import android.view.View;

final class HideHelpOnClickListener implements View.OnClickListener {
    final View helpView;

    HideHelpOnClickListener(View helpView) {
        this.helpView = helpView;
    }

    public final void onClick(View view) {
        helpView.setVisibility(View.GONE);
    }
}
