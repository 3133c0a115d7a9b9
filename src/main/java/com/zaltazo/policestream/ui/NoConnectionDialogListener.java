/*
 * Handles the button of the no-connection dialog: closes the activity's stream database when one
 * is open, then finishes the activity.
 */
package com.zaltazo.policestream.ui;

import android.content.DialogInterface;

final class NoConnectionDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    NoConnectionDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (activity.streamDb != null)
            activity.streamDb.close();

        activity.finish();
    }

}
