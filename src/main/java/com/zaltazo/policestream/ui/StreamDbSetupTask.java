/*
 * Builds the stream database off the main thread while a non-cancelable progress dialog is shown.
 * fetchDb creates s.db and fills it; when no handle can be opened or the integrity check fails, it
 * deletes the file and downloads a replacement. onPostExecute then either shows an exception
 * dialog, shows an error and deletes s.db, or stores the update time and calls initWithDbPath.
 */
package com.zaltazo.policestream.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

final class StreamDbSetupTask extends AsyncTask {

    final MainActivity activity;
    final String title;
    final String dbPath;
    /**
     * Set only when the integrity check or the download throws; onPostExecute checks it before the
     * result.
     */
    Exception lastError = null;

    ProgressDialog progressDialog = null;

    StreamDbSetupTask(MainActivity activity, String title, String dbPath) {
        super();

        this.activity = activity;
        this.title = title;
        this.dbPath = dbPath;
    }

    /**
     * Returns false, without any download, when createDatabase fails. A null handle or a failed
     * integrity check leads to a download, which sets true when it completes without throwing; a
     * filled database that passes the check keeps true.
     */
    private Boolean fetchDb(String... str) {
        // Retrieve data
        Boolean result = SqliteUtil.createDatabase(str[0]);

        if (!result.booleanValue())
            return false;

        activity.streamDb = SqliteUtil.getInstance(str[0], activity.getApplicationContext());

        if (activity.streamDb != null) {
            FeedRepository.fillDatabase(activity.streamDb);
        } else {
            result = Boolean.valueOf(false);
        }

        // ensure that db is ok
        try {
            // A null handle or failed integrity check leads to a downloaded replacement. The file
            // is closed, deleted and the singleton reset first, so getInstance opens the new
            // file.
            if (activity.streamDb == null || !activity.streamDb.checkIntegrity()) {
                AppLog.error("MainActivity", "create db error");

                // db missing or corrupted
                if (activity.streamDb != null)
                    activity.streamDb.close();

                activity.deleteDbFile();
                SqliteUtil.resetInstance();

                FileUtils.downloadDatabase(str[0]);

                activity.streamDb = SqliteUtil.getInstance(str[0], activity.getApplicationContext());

                result = Boolean.valueOf(true);
            }
        } catch (Exception e) {
            AppLog.error("MainActivity", "get net db file " + e);
            lastError = e;
            result = Boolean.valueOf(false);
        }
        return result;
    }

    /**
     * The single input is the database path that MainActivity.onCreate passes to execute.
     */
    protected final Object doInBackground(Object[] inputs) {
        return fetchDb((String[]) inputs);
    }

    protected final void onPostExecute(Object obj) {
        boolean result = ((Boolean) obj).booleanValue();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A thrown error takes precedence over the result, and its dialog's OK does nothing, so
        // initWithDbPath is not called and the activity stays without tabs or service.
        if (lastError != null) {
            AppLog.error("MainActivity", lastError.toString());

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(ResourceIds.StringIds.dialog_exception_title)
                    .setPositiveButton(ResourceIds.StringIds.dialog_ok_btn_message, new DismissDialogListener(activity))
                    .create();
            dialog.setMessage("Please contact developer with message \"Could not get streams from server:" + lastError.getMessage() + " \" Thanks");

            dialog.show();
        } else if (!result) { // error creating db
            AppLog.error("MainActivity", "create db error");

            activity.showErrorDialog("Error", "Create db error");

            // The handle is closed before the file is deleted; the error dialog's OK finishes the
            // activity.
            if (activity.streamDb != null)
                activity.streamDb.close();

            activity.deleteDbFile();
        } else {
            // update last db update time
            SharedPreferences p = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit();
            editor.putLong("dbupdatetime", System.currentTimeMillis());
            editor.commit();

            // Storing the time first makes initWithDbPath skip the five-day refresh for this newly
            // built database.
            activity.initWithDbPath(dbPath);
        }
    }

    /**
     * Runs on the main thread before doInBackground; setCancelable(false) keeps Back from
     * dismissing the dialog while setup runs.
     */
    protected final void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, title, "Pulling streams");
        progressDialog.setCancelable(false);
    }

}
