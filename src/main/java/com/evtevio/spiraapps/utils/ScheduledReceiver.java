/*
 * Posts a daily word-of-the-day notification driven by a repeating alarm. setAlarm registers an
 * inexact daily broadcast aimed at this receiver, and each delivery runs onReceive. onReceive
 * checks a preference, reads the word from the database and posts a notification. Tapping it opens
 * DictionaryActivity with the word as shared text. The alarm and the notification each use a fixed
 * id, so arming again and posting again do not stack duplicates.
 */
package com.evtevio.spiraapps.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.db.DatabaseAccessor;

public class ScheduledReceiver extends BroadcastReceiver {

    /**
     * Arms the daily alarm that brings the word of the day, unless it is already armed, so a
     * later start does not put the next notification off.
     */
    public static void setAlarm(Context context) {
        Intent intent = new Intent(context, ScheduledReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating the PendingIntent, so null means no
        // matching alarm intent exists yet; the intent and request code must match those on the
        // next line for this lookup to find it.
        if (PendingIntent.getBroadcast(context, Constants.WORD_OF_THE_DAY_ALARM_ID_6, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Constants.WORD_OF_THE_DAY_ALARM_ID_6, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first delivery comes one day from now, then roughly daily; inexact repeating
            // lets the system batch it, and RTC does not wake a sleeping device, so delivery may
            // slip until it wakes.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, including a database failure, is printed and swallowed, so that day's
        // notification is skipped instead of crashing the receiver.
        try {
            String title;
            String content;
            int resourceId;
            int id;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference counts as enabled, so the notification shows until the user
            // turns it off.
            if (prefs.getBoolean("KEY_SHOW_WORD_OF_THE_DAY", true)) {
                title = context.getString(R.string.word_of_the_day_title);
                id = 111;
                resourceId = R.mipmap.ic_launcher;
                DatabaseAccessor databaseAccessor = new DatabaseAccessor(context);
                String wordText = databaseAccessor.getWordOfTheDay();
                // The database is closed right after the single read, before any notification
                // work.
                databaseAccessor.closeDB();
                Intent notificationIntent = new Intent(context, DictionaryActivity.class);

                // ACTION_SEND with EXTRA_TEXT hands the word over the way shared text would
                // arrive, alongside the notification id.
                notificationIntent.setAction(Intent.ACTION_SEND);
                notificationIntent.putExtra(Intent.EXTRA_TEXT, wordText);
                notificationIntent.putExtra("KEY_WORD_OF_THE_DAY_NOTIFICATION_ID", id);

                // The word is wrapped in single quotes before filling the string resource's format
                // slot.
                content = String.format(context.getString(R.string.word_of_the_day), "'"+wordText+"'");
                // Using the notification id as request code keeps this pending intent apart from
                // others aimed at the same activity; FLAG_UPDATE_CURRENT puts today's word in it.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.getNotificationChannel(context))
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(resourceId)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setOngoing(false);

                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Posting under the same fixed id replaces an earlier word-of-the-day notification
                // that is still showing.
                notificationManager.notify(id, notification);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
