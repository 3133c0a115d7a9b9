/*
 * Button listener for the first-run welcome dialog; its click does nothing, so the button just
 * dismisses the dialog while setup continues.
 */
package com.zaltazo.policestream.ui;

import android.content.DialogInterface;

final class WelcomeDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    WelcomeDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialogInterface, int indx) {
    }

}
