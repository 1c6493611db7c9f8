/*
 * Posts the app's patrol alerts, incoming-call notifications and chat-message notifications, and
 * registers the five notification channels they use. Alert and message posting call createChannels
 * right before notify, so their channels exist and take the sound, vibration and importance set
 * there. Each alert picks the sound or silent channel from a stored preference and gets a
 * time-based ID, so alerts stack. Calls and messages reuse fixed IDs, so a newer one replaces the
 * older.
 */
package com.mimebex.guardpatrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Re-creating a channel with an existing ID keeps the sound and vibration it was first
     * registered with, so changing those settings needs a new ID string.
     */
    public static final String CHANNEL_ID_SOUND = "patrol_alerts_with_sound_v4";
    public static final String CHANNEL_ID_SILENT = "patrol_alerts_silent_v4";
    public static final String CHANNEL_ID_FOREGROUND = "patrol_monitor_foreground_v4";
    public static final String CHANNEL_ID_CALLS = "security_calls_v6";
    public static final String CHANNEL_ID_MESSAGES = "security_messages_v6";

    /**
     * Posts an alert without forcing sound, so the stored preference decides.
     */
    public static void showNotification(Context context, String title, String message) {
        showNotification(context, title, message, false);
    }

    public static void showNotification(Context context, String title, String message, boolean forceSound) {
        SharedPreferences prefs = context.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // forceSound overrides the preference, and a preference that was never saved counts as
        // enabled because the default is true.
        boolean isSoundEnabled = forceSound || prefs.getBoolean(SettingsActivity.KEY_ALARM_SOUND, true);
        // Where channels apply, the channel decides the sound, so choosing the silent channel is
        // what actually mutes the alert; the builder's setSound below only matters where channels
        // are not used.
        String channelId = isSoundEnabled ? CHANNEL_ID_SOUND : CHANNEL_ID_SILENT;

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK starts LoginActivity in a fresh task, removing any activities
        // already open in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The current time, truncated to int, is the request code, so each alert gets its own
        // PendingIntent instead of reusing an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_IMMUTABLE);

        // The vibration pattern waits 1000 ms, vibrates 1000 ms, then pauses 1000 ms. The same
        // PendingIntent is both the tap action and the full-screen intent, so a high-priority
        // alert may open the login screen directly.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVibrate(new long[]{1000, 1000, 1000})
                .setFullScreenIntent(pendingIntent, true);

        if (isSoundEnabled) {
            // Builds a resource URI from the package name and the raw alarm resource ID;
            // createChannels uses the same sound.
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.my_alarm);
            builder.setSound(soundUri);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            createChannels(context, notificationManager);
            // A time-based ID makes every alert a separate notification, since reusing an ID would
            // replace the earlier alert.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
    }

    /**
     * Posts on CHANNEL_ID_CALLS without calling createChannels, so the ring sound and lights come
     * from a channel registered by an earlier createChannels call.
     */
    public static void showCallNotification(Context context, String title, String message, String otherUid, boolean isVideo) {
        // 1. Setup Intent for the incoming call screen
        Intent answerIntent = new Intent(context, CallActivity.class);
        answerIntent.putExtra("OTHER_UID", otherUid);
        answerIntent.putExtra("IS_INCOMING", true);
        answerIntent.putExtra("IS_VIDEO", isVideo);
        // CLEAR_TOP with SINGLE_TOP reuses a CallActivity already at the top of the stack instead
        // of stacking a second one.
        answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A fixed request code of 202 plus FLAG_UPDATE_CURRENT makes a later call overwrite this
        // PendingIntent's extras, so the screen opens for the newest caller.
        PendingIntent answerPendingIntent = PendingIntent.getActivity(context, 202, answerIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // 2. Build Notification with Immediate High Visibility
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_CALLS)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setOngoing(true)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 1000, 500, 1000})
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(answerPendingIntent, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLocalOnly(true)
                .setTimeoutAfter(60000);

        // The notification built above vibrates at once for 1000 ms, pauses 500 ms and vibrates
        // 1000 ms more. Being ongoing, it can't be swiped away, and setTimeoutAfter removes it
        // after 60000 ms, one minute.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Fixed ID 202 makes a second incoming call replace the first call's notification
            // rather than add another.
            notificationManager.notify(202, builder.build());
        }
    }

    public static void showMessageNotification(Context context, String title, String message) {
        Intent intent = new Intent(context, ChatListActivity.class);
        // Request code 0 makes every message notification share one PendingIntent that opens
        // ChatListActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_MESSAGES)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            createChannels(context, notificationManager);
            // Fixed ID 303 keeps a single message notification, with each new message replacing
            // the previous text.
            notificationManager.notify(303, builder.build());
        }
    }

    /**
     * Registers all five channels. Calling it again for existing IDs keeps each channel's original
     * sound and vibration, which is why showNotification and showMessageNotification can call it
     * on every post.
     */
    public static void createChannels(Context context, NotificationManager manager) {
        // --- Security Alerts Channel (High Priority for Alarms) ---
        NotificationChannel alarmChannel = new NotificationChannel(
                CHANNEL_ID_SOUND,
                "Security Alerts (With Sound)",
                NotificationManager.IMPORTANCE_HIGH
        );
        alarmChannel.setDescription("High-priority alerts for patrol events.");

        // Alarm usage for security alerts
        AudioAttributes alarmAudioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // Plays the raw alarm resource with alarm usage, so it follows the alarm volume stream
        // rather than the notification volume.
        Uri alarmSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.my_alarm);
        alarmChannel.setSound(alarmSoundUri, alarmAudioAttributes);
        alarmChannel.enableVibration(true);
        // The pattern waits 1000 ms, vibrates 1000 ms, then pauses 1000 ms, matching the builder
        // pattern in showNotification.
        alarmChannel.setVibrationPattern(new long[]{1000, 1000, 1000});

        NotificationChannel silentChannel = new NotificationChannel(
                CHANNEL_ID_SILENT,
                "Security Alerts (Silent)",
                NotificationManager.IMPORTANCE_HIGH
        );
        // Null sound and attributes give this channel no sound, while it still vibrates and keeps
        // high importance so alerts still pop up.
        silentChannel.setSound(null, null);
        silentChannel.enableVibration(true);

        NotificationChannel monitorChannel = new NotificationChannel(
                CHANNEL_ID_FOREGROUND,
                "Patrol Background Monitor",
                NotificationManager.IMPORTANCE_LOW
        );
        // Low importance shows this channel's notifications without sound or a heads-up popup.
        monitorChannel.setDescription("Ensures patrol timers and monitors stay active in the background.");
        monitorChannel.setSound(null, null);

        // --- Calls Channel (High Priority for rings) ---
        NotificationChannel callChannel = new NotificationChannel(
                CHANNEL_ID_CALLS,
                "Security Calls",
                NotificationManager.IMPORTANCE_HIGH
        );
        callChannel.setDescription("Incoming voice and video calls.");
        // Public lock-screen visibility shows the caller's title and text without unlocking the
        // device.
        callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        callChannel.enableLights(true);
        callChannel.setLightColor(Color.RED);

        // Ringtone usage for calls
        Uri callSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Ringtone usage makes the call sound follow the ringer volume.
        AudioAttributes callAudioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        callChannel.setSound(callSoundUri, callAudioAttributes);
        callChannel.enableVibration(true);

        // --- Messages Channel ---
        NotificationChannel messageChannel = new NotificationChannel(
                CHANNEL_ID_MESSAGES,
                "Security Messages",
                NotificationManager.IMPORTANCE_HIGH
        );
        messageChannel.setDescription("New chat messages.");
        
        Uri messageSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes messageAudioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        messageChannel.setSound(messageSoundUri, messageAudioAttributes);
        messageChannel.enableVibration(true);
        messageChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        manager.createNotificationChannel(alarmChannel);
        manager.createNotificationChannel(silentChannel);
        manager.createNotificationChannel(monitorChannel);
        manager.createNotificationChannel(callChannel);
        manager.createNotificationChannel(messageChannel);
    }

    public static boolean canDrawOverlays(Context context) {
        // Returns true when the app is allowed to draw windows over other apps.
        return Settings.canDrawOverlays(context);
    }
}
