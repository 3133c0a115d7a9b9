/*
 * Dialog button listener that finishes the given activity on click; the only constructor sets exit
 * to true, so every click finishes it.
 */
package com.zaltazo.policestream.ui;

import android.content.DialogInterface;

final class ExitOnOkListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    final boolean exit;

    ExitOnOkListener(MainActivity activity) {
        this.activity = activity;
        this.exit = true;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (exit)
            activity.finish();
    }

}
