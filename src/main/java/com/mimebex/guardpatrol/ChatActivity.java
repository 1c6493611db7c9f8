/*
 * Shows one conversation live and sends new messages. A listener on the chat's messages node,
 * ordered by timestamp, replaces the message list and scrolls to the newest one. The adapter picks
 * the sent or received layout by comparing senderId with the signed-in uid. Each send writes the
 * message, then writes a ChatSummary into both users' user_chats nodes so both chat lists update.
 */
package com.mimebex.guardpatrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One conversation, stored under messages/<chatId> with chatId the two uids, smaller first,
 * joined by "_". Sending also updates both users' chat summaries.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * Raw snapshots in timestamp order, replaced wholesale on each change. The adapter reads
     * fields straight from them.
     */
    private final List<DataSnapshot> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private String custID, myUid, otherUid, otherName;
    /**
     * Stays "Unknown" until the name read returns. A message sent before then puts "Unknown" into
     * the other user's summary.
     */
    private String myName = "Unknown";
    private DatabaseReference messagesRef;
    private ValueEventListener messagesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        otherUid = getIntent().getStringExtra("OTHER_UID");
        otherName = getIntent().getStringExtra("OTHER_NAME");
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(otherName);
        custID = SessionManager.getInstance(this).getActiveCustID();
        myUid = FirebaseAuth.getInstance().getUid();

        RecyclerView rv = findViewById(R.id.rv_messages);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // The list fills from the bottom, like a chat, so a short conversation sits just above the
        // input.
        lm.setStackFromEnd(true);
        rv.setLayoutManager(lm);
        adapter = new MessageAdapter();
        rv.setAdapter(adapter);
        TextInputEditText etMessage = findViewById(R.id.et_message);
        findViewById(R.id.btn_send).setOnClickListener(v -> {
            // The text is trimmed, so whitespace-only input counts as empty and is not sent.
            String text = etMessage.getText() != null ? etMessage.getText().toString().trim() : "";
            // messagesRef is null when onCreate returned before opening the chat, so sending does
            // nothing then.
            if (text.isEmpty() || messagesRef == null) return;
            send(text);
            // Cleared straight after send hands the writes to Firebase; the field does not wait
            // for them to finish.
            etMessage.setText("");
        });

        // Without all three ids no chat path can be built, so the screen stays empty.
        if (custID == null || myUid == null || otherUid == null) return;
        FirebasePathHelper.getUsersRef(custID).child(myUid).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String name = snapshot.getValue(String.class);
                if (name != null) myName = name;
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });

        // Both users derive the same id whoever opens the chat. For uids "b7" and "a2" each side
        // gets "a2_b7".
        String chatId = myUid.compareTo(otherUid) < 0 ? myUid + "_" + otherUid : otherUid + "_" + myUid;
        messagesRef = FirebasePathHelper.getMessagesRef(custID, chatId);
        messagesListener = messagesRef.orderByChild("timestamp").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                messages.clear();
                // The query delivers children in timestamp order, so list position matches display
                // order.
                for (DataSnapshot m : snapshot.getChildren()) messages.add(m);
                adapter.notifyDataSetChanged();
                // Jumps to the newest message on every update, including the echo of this user's
                // own sends.
                if (!messages.isEmpty()) rv.scrollToPosition(messages.size() - 1);
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // messagesListener is only set together with messagesRef, so messagesRef is non-null here.
        // The same ordered query is rebuilt to detach the listener.
        if (messagesListener != null) messagesRef.orderByChild("timestamp").removeEventListener(messagesListener);
    }

    private void send(String text) {
        String id = messagesRef.push().getKey();
        // Without a key nothing is written, neither the message nor the summaries.
        if (id == null) return;
        long now = System.currentTimeMillis();
        Map<String, Object> message = new HashMap<>();
        message.put("senderId", myUid);
        message.put("text", text);
        message.put("timestamp", now);
        message.put("status", "sent");
        messagesRef.child(id).setValue(message);

        // Each user's entry is keyed by the other user's uid and names the other person. Here that
        // is otherName from the intent; the next line gives the receiver myName. Both writes carry
        // the same message id, text and time.
        FirebasePathHelper.getUserChatsRef(custID, myUid).child(otherUid).setValue(summary(otherName, id, text, now));
        FirebasePathHelper.getUserChatsRef(custID, otherUid).child(myUid).setValue(summary(myName, id, text, now));
    }

    private ChatSummary summary(String name, String messageId, String text, long time) {
        ChatSummary s = new ChatSummary();
        s.otherName = name;
        s.lastMessage = text;
        s.lastMessageId = messageId;
        // Always this user, since summaries are only written when this user sends.
        s.lastSenderId = myUid;
        s.lastTimestamp = time;
        s.status = "sent";
        return s;
    }

    private static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView tvText, tvTime;
        final ImageView ivStatus;

        MessageHolder(View v) {
            super(v);
            tvText = v.findViewById(R.id.tv_text);
            tvTime = v.findViewById(R.id.tv_time);
            ivStatus = v.findViewById(R.id.iv_status);
        }
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {
        private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        @Override
        public int getItemViewType(int position) {
            // Returns 1 for this user's own messages and 0 for everyone else's. onCreateViewHolder
            // maps these to the sent and received layouts.
            return Objects.equals(messages.get(position).child("senderId").getValue(String.class), myUid) ? 1 : 0;
        }

        @NonNull
        @Override
        public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.item_message_sent : R.layout.item_message_received;
            return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
            DataSnapshot m = messages.get(position);
            holder.tvText.setText(m.child("text").getValue(String.class));
            Long ts = m.child("timestamp").getValue(Long.class);
            // A message with no timestamp shows the time of epoch 0 rather than failing.
            holder.tvTime.setText(sdf.format(new Date(Objects.requireNonNullElse(ts, 0L))));
            // Only layouts that contain iv_status show ticks. The tag records which state is
            // shown: double tick for "delivered", single tick for anything else.
            if (holder.ivStatus != null) {
                boolean delivered = "delivered".equals(m.child("status").getValue(String.class));
                holder.ivStatus.setImageResource(delivered ? R.drawable.ic_tick_double : R.drawable.ic_tick_single);
                holder.ivStatus.setTag(delivered ? "delivered" : "sent");
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
