/*
 * Posts a study reminder notification each time this receiver gets a broadcast, whatever the
 * intent carries. It checks the notification permission, makes sure the channel exists, then
 * builds a tap action that opens MainActivity. It posts under fixed channel and notification IDs,
 * so a new reminder replaces any that is still showing.
 */
package com.bs3001.korean

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

class StudyReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = Manifest.permission.POST_NOTIFICATIONS
            // On Android 13 and later, posting needs the runtime notification grant; without it
            // the reminder is skipped silently.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "BS Korean study reminders", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val openApp = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP reuses an
            // existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("BS Korean")
            .setContentText("오늘 10개만 학습해볼까요?")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    private companion object {
        const val CHANNEL_ID = "bskorean_study_reminders"
        const val NOTIFICATION_ID = 3001
    }
}
