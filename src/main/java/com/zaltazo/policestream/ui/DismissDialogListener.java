/*
 * Dialog button listener whose click does nothing, so pressing the button just dismisses the
 * dialog.
 */
package com.zaltazo.policestream.ui;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    DismissDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int indx) {
    }

}
