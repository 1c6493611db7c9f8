/*
 * Handles Firebase Cloud Messaging for the app. A refreshed device token is stored on the
 * signed-in user's record under the customer ID found in the user mapping. Incoming messages are
 * routed by their data "type" to a call screen, a message notification or a general notification,
 * and any notification payload is shown as well.
 */
package com.mimebex.guardpatrol;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(token);
    }

    /**
     * Looks up the customer ID for the signed-in UID first, because user records sit under the
     * customer. Nothing is written when no one is signed in or no mapping exists.
     */
    private void sendRegistrationToServer(String token) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid != null) {
            FirebasePathHelper.getUserMappingRef().child(uid).child("custID").get().addOnSuccessListener(s -> {
                String custID = s.getValue(String.class);
                if (custID != null) {
                    FirebasePathHelper.getUsersRef(custID).child(uid).child("fcmToken").setValue(token);
                }
            });
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (!remoteMessage.getData().isEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            
            String type = remoteMessage.getData().get("type");
            // A call message returns early and skips both notification paths below.
            if ("call".equals(type)) {
                handleCallMessage(remoteMessage.getData());
                return;
            } else if ("chat".equals(type) || "message".equals(type)) {
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                // A chat or message without both title and body falls through to the general
                // notification check, which then also shows nothing.
                if (title != null && body != null) {
                    NotificationHelper.showMessageNotification(this, title, body);
                    return;
                }
            }
            
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");
            if (title != null && body != null) {
                NotificationHelper.showNotification(this, title, body);
            }
        }

        // The notification payload is handled separately from the data payload, so a message
        // carrying both can post two notifications.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            NotificationHelper.showNotification(this, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    private void handleCallMessage(Map<String, String> data) {
        String senderId = data.get("senderId");
        String offerSdp = data.get("offerSdp");
        String isVideoStr = data.get("isVideo");
        // A missing isVideo flag means video; otherwise parseBoolean yields true only for "true"
        // in any case.
        boolean isVideo = isVideoStr == null || Boolean.parseBoolean(isVideoStr);

        if (senderId != null) {
            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra("OTHER_UID", senderId);
            intent.putExtra("IS_INCOMING", true);
            intent.putExtra("IS_VIDEO", isVideo);
            intent.putExtra("OFFER_SDP", offerSdp);
            // NEW_TASK is needed to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // A call notification is posted as well as the call screen being launched.
            NotificationHelper.showCallNotification(this, "Incoming Call", "Security Call Incoming", senderId, isVideo);
        }
    }
}
