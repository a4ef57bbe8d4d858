/*
 * Turns a finished-download broadcast into a status-bar notification, but only for download ids
 * that the GenericWebViewActivity given at construction has recorded. The id is queried again
 * through that activity's DownloadManager to read the download's title, which becomes the
 * notification text. Tapping the notification opens the system list of downloads. The receiver
 * keeps a reference to the activity and reads its id list and DownloadManager on every broadcast
 * it handles.
 */
package com.dorlero.android.lib.template.broadcastreceiver;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.activity.GenericWebViewActivity;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "DCR";
    private GenericWebViewActivity activity;

    public DownloadCompleteReceiver(GenericWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra yields -1, which is then checked against the recorded ids
        // like any other value.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Ignores ids the activity did not record, so downloads started elsewhere produce no
        // notification here.
        if (!activity.getDownloadIds().contains(downloadId)) {
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = activity.getDownloadManager().query(query);
        if (c == null) {
            return;
        }
        // A download removed before this broadcast leaves the cursor empty.
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
        c.close();

        // 다운로드 관리목록 보기
        Intent viewDownloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        viewDownloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The PendingIntent request code and the notification id are both the download id cast to
        // int. For example, id 42 gives request code 42 and notification 42, so each download gets
        // its own entry. FLAG_UPDATE_CURRENT refreshes an existing intent for the same code
        // instead of reusing stale extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) downloadId, viewDownloadsIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The timestamp shown is when this broadcast was handled, not the time the download itself
        // finished.
        long when = System.currentTimeMillis();
        Notification noti = new NotificationCompat.Builder(activity)
                .setContentTitle("다운로드 완료")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)
                .setWhen(when)
                .setContentText(title)
                .build();

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) downloadId, noti);
    }
}
