/*
 * Lists the signed-in user's chats from their user_chats node and opens one on tap. A live
 * listener ordered by lastTimestamp rebuilds two parallel lists: summaries and the other user's
 * uid for each. The button reads the active company's users once and offers a pick list to start a
 * chat. Both paths open ChatActivity with the other user's uid and name.
 */
package com.mimebex.guardpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The signed-in user's chats, newest first. A new chat starts with a colleague of the active
 * company.
 */
public class ChatListActivity extends AppCompatActivity {
    private final List<ChatSummary> chats = new ArrayList<>();
    /**
     * Index-aligned with chats: the other person's uid.
     */
    private final List<String> chatUids = new ArrayList<>();
    private ChatAdapter adapter;
    /**
     * Both are read in onCreate and must be non-null before any Firebase path is built.
     */
    private String custID, myUid;
    private ValueEventListener chatsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle("Messages");

        RecyclerView rv = findViewById(R.id.rv_chats);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter();
        rv.setAdapter(adapter);
        findViewById(R.id.fab_new_chat).setOnClickListener(v -> pickColleague());

        custID = SessionManager.getInstance(this).getActiveCustID();
        myUid = FirebaseAuth.getInstance().getUid();
        if (custID == null || myUid == null) return;
        // Summaries come oldest first by lastTimestamp; inserting each at index 0 reverses them to
        // newest first.
        chatsListener = FirebasePathHelper.getUserChatsRef(custID, myUid).orderByChild("lastTimestamp").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                chats.clear();
                chatUids.clear();
                for (DataSnapshot s : snapshot.getChildren()) {
                    ChatSummary summary = s.getValue(ChatSummary.class);
                    if (summary == null) continue;
                    // Ordered oldest first, so each chat goes to the top.
                    chats.add(0, summary);
                    // The child key is the other user's uid. Inserting at the same index in both
                    // lists keeps them aligned, which openChat relies on.
                    chatUids.add(0, s.getKey());
                }
                adapter.notifyDataSetChanged();
            }
            // On a read error the current list stays as it is.
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Rebuilds the same ordered query to detach the stored listener; the null check covers the
        // case where onCreate returned early.
        if (chatsListener != null) FirebasePathHelper.getUserChatsRef(custID, myUid).orderByChild("lastTimestamp").removeEventListener(chatsListener);
    }

    /**
     * The extras are the ones ChatActivity reads to build the chat id and its title.
     */
    private void openChat(String otherUid, String otherName) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("OTHER_UID", otherUid);
        intent.putExtra("OTHER_NAME", otherName);
        startActivity(intent);
    }

    /**
     * Reads every user of the company once, not live, so the list reflects the moment of the tap.
     */
    private void pickColleague() {
        if (custID == null || myUid == null) return;
        FirebasePathHelper.getUsersRef(custID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<String> names = new ArrayList<>();
                List<String> uids = new ArrayList<>();
                for (DataSnapshot u : snapshot.getChildren()) {
                    String role = u.child("role").getValue(String.class);
                    // Excluded are users with no role, users whose role is "pending" in any letter
                    // case, and the signed-in user.
                    if (role == null || "pending".equalsIgnoreCase(role) || Objects.equals(u.getKey(), myUid)) continue;
                    // names and uids grow together, so which selects both the label and its uid. A
                    // missing name shows as "Unknown".
                    names.add(Objects.requireNonNullElse(u.child("name").getValue(String.class), "Unknown"));
                    uids.add(u.getKey());
                }
                // With no eligible colleagues the dialog opens with no items and only Cancel.
                new AlertDialog.Builder(ChatListActivity.this).setTitle("New Chat")
                        .setItems(names.toArray(new String[0]), (d, which) -> openChat(uids.get(which), names.get(which)))
                        .setNegativeButton("Cancel", null).show();
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private static class ChatHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvLastMessage, tvTime;

        ChatHolder(View v) {
            super(v);
            tvName = v.findViewById(R.id.tv_name);
            tvLastMessage = v.findViewById(R.id.tv_last_message);
            tvTime = v.findViewById(R.id.tv_time);
        }
    }

    private class ChatAdapter extends RecyclerView.Adapter<ChatHolder> {
        private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());

        @NonNull
        @Override
        public ChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ChatHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ChatHolder holder, int position) {
            ChatSummary chat = chats.get(position);
            holder.tvName.setText(chat.otherName);
            holder.tvLastMessage.setText(chat.lastMessage);
            holder.tvTime.setText(sdf.format(new Date(chat.lastTimestamp)));
            // The uid is captured at bind time, so a click opens the chat this row showed when it
            // was bound.
            String otherUid = chatUids.get(position);
            holder.itemView.setOnClickListener(v -> openChat(otherUid, chat.otherName));
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }
    }
}
