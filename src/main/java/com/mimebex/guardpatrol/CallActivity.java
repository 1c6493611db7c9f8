/*
 * Handles an incoming call on screen. The caller's name is looked up once, and the answer, decline
 * and end buttons write CallSignal entries into the caller's signalling node. A child listener on
 * this user's own node closes the screen when the caller sends "end". It acts only on signals
 * created after the screen opened and removes itself in onDestroy.
 */
package com.mimebex.guardpatrol;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

/**
 * Incoming-call screen: shows the caller and answers, declines or ends the call with signals under
 * the caller's calls node. The call's audio and video belong to the device and are not built here.
 */
public class CallActivity extends AppCompatActivity {
    /**
     * otherUid is the caller, myUid the signed-in user; both are also used as signalling node
     * keys.
     */
    private String custID, myUid, otherUid;
    private boolean isVideo;
    private DatabaseReference myCallsRef;
    private ChildEventListener endListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        otherUid = getIntent().getStringExtra("OTHER_UID");
        isVideo = getIntent().getBooleanExtra("IS_VIDEO", false);
        custID = SessionManager.getInstance(this).getActiveCustID();
        myUid = FirebaseAuth.getInstance().getUid();

        TextView tvName = findViewById(R.id.tv_caller_name);
        TextView tvStatus = findViewById(R.id.tv_call_status);
        View incomingActions = findViewById(R.id.layout_incoming_actions);
        View callControls = findViewById(R.id.layout_call_controls);
        tvName.setText(R.string.unknown_guard);
        // The status starts as incoming; answering replaces it with the connected text.
        tvStatus.setText(isVideo ? "Incoming video call" : "Incoming voice call");
        // When the company, the user or the caller is unknown, the screen keeps its placeholder
        // name and the buttons get no handlers.
        if (custID == null || myUid == null || otherUid == null) return;

        FirebasePathHelper.getUsersRef(custID).child(otherUid).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String name = snapshot.getValue(String.class);
                // A missing name leaves the unknown_guard placeholder.
                if (name != null) tvName.setText(name);
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });

        findViewById(R.id.btn_answer).setOnClickListener(v -> {
            sendSignal("answer");
            tvStatus.setText(isVideo ? "Video call connected" : "Voice call connected");
            incomingActions.setVisibility(View.GONE);
            callControls.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.btn_decline).setOnClickListener(v -> hangUp());
        findViewById(R.id.btn_end_call).setOnClickListener(v -> hangUp());

        // Push keys sort in creation order, so signals keyed after this one arrived after the screen
        // opened; an older "end" belongs to an earlier call.
        myCallsRef = FirebasePathHelper.getCallSignalingRef(custID, myUid);
        // push().getKey() only creates a key locally; nothing is written under openedKey. It is
        // used purely as a time marker for comparison.
        String openedKey = myCallsRef.push().getKey();
        // A child listener first replays every existing child through onChildAdded, which is why
        // each signal is checked against openedKey.
        endListener = myCallsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                CallSignal signal = snapshot.getValue(CallSignal.class);
                String key = snapshot.getKey();
                // Push keys compare as strings in creation order, so compareTo > 0 means the
                // signal is newer than the screen. The sender must also be this caller, so an
                // "end" from anyone else is ignored.
                if (signal != null && key != null && openedKey != null && key.compareTo(openedKey) > 0
                        && "end".equals(signal.type) && Objects.equals(signal.senderId, otherUid)) {
                    finish();
                }
            }
            @Override public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}
            @Override public void onChildRemoved(@NonNull DataSnapshot snapshot) {}
            @Override public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void sendSignal(String type) {
        // Signals go to the other user's node, where the caller is listening, not to this user's
        // own node.
        DatabaseReference callerRef = FirebasePathHelper.getCallSignalingRef(custID, otherUid);
        String id = callerRef.push().getKey();
        // data stays null because this screen carries no SDP text.
        if (id != null) callerRef.child(id).setValue(new CallSignal(type, myUid, isVideo, null));
    }

    private void hangUp() {
        // "end" is sent before finish so the caller is told even though this screen is closing.
        sendSignal("end");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both fields stay null when onCreate returned early, so there is nothing to remove then.
        if (myCallsRef != null && endListener != null) myCallsRef.removeEventListener(endListener);
    }
}
