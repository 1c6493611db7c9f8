/*
 * Lists, adds, edits and deletes the NFC checkpoints of one site, chosen by the SITE_ID extra and
 * the active customer ID. A live database listener keeps checkpointList mirrored from the site's
 * checkpoints node, sorted by sequence, and the adapter draws that same list. Each change builds a
 * full list and writes it back over the node, and the listener then refreshes the screen. While
 * the activity is resumed, foreground dispatch sends tag scans to onNewIntent, which opens the add
 * or edit dialog for the scanned ID.
 */
package com.mimebex.guardpatrol;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.IntentCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CheckpointManagementActivity extends AppCompatActivity {
    /**
     * The node of the current site. It is set in onCreate only after both IDs are present, so a
     * null here means the activity closed early.
     */
    private DatabaseReference siteRef;
    /**
     * This is also the adapter's backing list, so it is changed in place (clear, add, remove) and
     * never reassigned, or the adapter would keep drawing the old list.
     */
    private final ArrayList<Site.Checkpoint> checkpointList = new ArrayList<>();
    private CheckpointAdapter adapter;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    /**
     * Kept so onDestroy can detach this exact listener instance.
     */
    private ValueEventListener checkpointsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkpoint_management);

        String siteId = getIntent().getStringExtra("SITE_ID");
        String siteName = getIntent().getStringExtra("SITE_NAME");

        // Without a site ID there is no node to edit, so the activity closes at once and onDestroy
        // later sees a null siteRef.
        if (siteId == null) {
            finish();
            return;
        }

        SessionManager session = SessionManager.getInstance(this);
        String custID = session.getActiveCustID();

        if (custID == null) {
            finish();
            return;
        }

        siteRef = FirebasePathHelper.getSitesRef(custID).child(siteId);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes a scan reuse this running activity and arrive in onNewIntent instead of
        // starting a new copy. The mutable flag lets the system add the tag extras to the intent.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);

        ((TextView) findViewById(R.id.tv_site_title)).setText(siteName);
        ListView lvCheckpoints = findViewById(R.id.lv_checkpoints);
        adapter = new CheckpointAdapter(this, checkpointList);
        lvCheckpoints.setAdapter(adapter);

        findViewById(R.id.btn_add_checkpoint_manual).setOnClickListener(v -> showAddEditCheckpointDialog(null, null));
        // The position indexes checkpointList directly because the adapter is backed by the same
        // list.
        lvCheckpoints.setOnItemClickListener((parent, view, position, id) -> {
            Site.Checkpoint checkpoint = checkpointList.get(position);
            showCheckpointOptions(checkpoint);
        });
        listenForCheckpoints();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Null filters and tech lists send every tag to this activity while it is in front.
            // The call is undone in onPause.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the listener would keep firing and keep a reference to the finished
        // activity.
        if (siteRef != null && checkpointsListener != null) siteRef.child("checkpoints").removeEventListener(checkpointsListener);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        String scannedId = readTagId(intent);
        if (scannedId != null) handleScannedCheckpoint(scannedId);
    }

    /**
     * The checkpoint id on a scanned tag, or null for an intent that carries no NDEF message.
     * GuardActivity reads its tags the same way.
     */
    static String readTagId(Intent intent) {
        String action = intent.getAction();
        // Only NDEF messages are read. A tag that carries none is ignored.
        // Foreground dispatch with no filters delivers every tag as ACTION_TAG_DISCOVERED.
        if (action != null && (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED) || action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED))) {
            Parcelable[] rawMsgs = IntentCompat.getParcelableArrayExtra(intent, NfcAdapter.EXTRA_NDEF_MESSAGES, Parcelable.class);
            if (rawMsgs != null && rawMsgs.length > 0) {
                NdefMessage msg = (NdefMessage) rawMsgs[0];
                // Only the first record of the first message is read, and its bytes are decoded
                // with the platform default charset.
                String scannedId = new String(msg.getRecords()[0].getPayload());
                // For example, a 7-character payload keeps its last 4 characters, and a payload of
                // 3 or fewer characters is returned whole.
                if (scannedId.length() > 3) {
                    scannedId = scannedId.substring(3); // Strip language code
                }
                return scannedId;
            }
        }
        return null;
    }

    private void handleScannedCheckpoint(String scannedId) {
        // Scanning a tag whose ID is already on the site opens that checkpoint for editing. An
        // unknown tag opens the add dialog with its ID filled in.
        Site.Checkpoint existing = checkpointList.stream().filter(cp -> Objects.equals(cp.id, scannedId)).findFirst().orElse(null);
        showAddEditCheckpointDialog(existing, scannedId);
    }

    private void listenForCheckpoints() {
        checkpointsListener = siteRef.child("checkpoints").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each snapshot replaces the whole list, so deleted or renamed entries never
                // linger.
                checkpointList.clear();
                for (DataSnapshot cpSnap : snapshot.getChildren()) {
                    // Children that cannot be mapped to a checkpoint are skipped.
                    Site.Checkpoint cp = cpSnap.getValue(Site.Checkpoint.class);
                    if (cp != null) checkpointList.add(cp);
                }
                // The sort is ascending by sequence. List.sort is stable, so checkpoints with
                // equal sequences keep their database order.
                checkpointList.sort(Comparator.comparingInt(cp -> cp.sequence));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void showCheckpointOptions(Site.Checkpoint checkpoint) {
        String[] options = {"Edit Checkpoint", "Delete Checkpoint"};
        new AlertDialog.Builder(this)
                .setTitle(checkpoint.description != null ? checkpoint.description : checkpoint.id)
                .setItems(options, (dialog, which) -> {
                    // Index 0 is the edit option, and any other index deletes.
                    if (which == 0) showAddEditCheckpointDialog(checkpoint, null);
                    else showDeleteConfirmation(checkpoint);
                })
                .show();
    }

    private void showAddEditCheckpointDialog(Site.Checkpoint existing, String scannedId) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_checkpoint, null);
        TextInputEditText etId = dialogView.findViewById(R.id.et_cp_id);
        TextInputEditText etDesc = dialogView.findViewById(R.id.et_cp_description);
        TextInputEditText etDelay = dialogView.findViewById(R.id.et_cp_delay);
        TextInputEditText etSeq = dialogView.findViewById(R.id.et_cp_sequence);
        TextInputEditText etZone = dialogView.findViewById(R.id.et_cp_zone);
        TextInputLayout layoutDelay = dialogView.findViewById(R.id.til_cp_delay);

        // When a checkpoint exists, its stored values fill the form and scannedId is not used.
        if (existing != null) {
            etId.setText(existing.id);
            etDesc.setText(existing.description);
            etDelay.setText(String.valueOf(existing.delayFromPrevious));
            etSeq.setText(String.valueOf(existing.sequence));
            etZone.setText(String.valueOf(existing.zoneNumber));
            // The delay field is hidden for the first checkpoint, which the list shows as the
            // start point. A hidden field still keeps its text and is still parsed on save.
            if (existing.sequence == 1) layoutDelay.setVisibility(View.GONE);
        } else {
            if (scannedId != null) etId.setText(scannedId);
            // For example, with 3 checkpoints listed a new one is proposed as sequence 4. With
            // none it is 1, and the delay field is hidden.
            int nextSeq = checkpointList.size() + 1;
            etSeq.setText(String.valueOf(nextSeq));
            if (nextSeq == 1) layoutDelay.setVisibility(View.GONE);
        }

        new AlertDialog.Builder(this)
                .setTitle(existing == null ? "Add Checkpoint" : "Edit Checkpoint")
                .setView(dialogView)
                .setPositiveButton("Save", (dialog, which) -> {
                    String id = (etId.getText() != null) ? etId.getText().toString().trim() : "";
                    String desc = (etDesc.getText() != null) ? etDesc.getText().toString().trim() : "";
                    String delay = (etDelay.getText() != null) ? etDelay.getText().toString().trim() : "0";
                    String seq = (etSeq.getText() != null) ? etSeq.getText().toString().trim() : "1";
                    String zone = (etZone.getText() != null) ? etZone.getText().toString().trim() : "0";

                    // An empty ID closes the dialog without saving and without a message.
                    if (id.isEmpty()) return;

                    int delayInt, seqInt, zoneInt;
                    try {
                        // Blank number fields fall back to delay 0, sequence 1 and zone 0. Any
                        // other text that is not an integer stops the whole save.
                        delayInt = Integer.parseInt(delay.isEmpty() ? "0" : delay);
                        seqInt = Integer.parseInt(seq.isEmpty() ? "1" : seq);
                        zoneInt = Integer.parseInt(zone.isEmpty() ? "0" : zone);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Invalid number", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // An ID may be used by one checkpoint only; an edited checkpoint may keep its own.
                    if (checkpointList.stream().anyMatch(cp -> Objects.equals(cp.id, id) && (existing == null || !Objects.equals(cp.id, existing.id)))) {
                        Toast.makeText(this, "Checkpoint ID already in use for this site", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Zone 0 is exempt, so several checkpoints may share it. Any other zone must
                    // be unique, except on the checkpoint being edited. For example, with zones 1
                    // and 2 in use, adding a new checkpoint with zone 2 is rejected, while editing
                    // the zone-2 checkpoint and keeping 2 is accepted.
                    if (checkpointList.stream().anyMatch(cp -> cp.zoneNumber == zoneInt && zoneInt != 0 && (existing == null || !Objects.equals(cp.id, existing.id)))) {
                        Toast.makeText(this, "Zone number already in use for this site", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A copy is edited so that checkpointList changes only through the listener
                    // after the write. For example, editing A in [A, B] writes [B, A'], which the
                    // listener then sorts by sequence again.
                    ArrayList<Site.Checkpoint> updatedList = new ArrayList<>(checkpointList);
                    if (existing != null) updatedList.removeIf(cp -> Objects.equals(cp.id, existing.id));
                    updatedList.add(new Site.Checkpoint(id, desc, seqInt, delayInt, zoneInt));

                    // The whole checkpoints node is replaced by this list.
                    siteRef.child("checkpoints").setValue(updatedList);
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void showDeleteConfirmation(Site.Checkpoint checkpoint) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Checkpoint")
                .setMessage("Remove this checkpoint from the route?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // The local list is changed first and then written over the node. The listener
                    // then rebuilds it from the stored result.
                    checkpointList.remove(checkpoint);
                    siteRef.child("checkpoints").setValue(checkpointList);
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Inflates one row per checkpoint and reuses convertView when the list recycles a row.
     */
    private static class CheckpointAdapter extends ArrayAdapter<Site.Checkpoint> {
        CheckpointAdapter(@NonNull Context context, List<Site.Checkpoint> list) {
            super(context, 0, list);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_checkpoint, parent, false);
            Site.Checkpoint item = getItem(position);
            if (item != null) {
                ((TextView) convertView.findViewById(R.id.tv_cp_sequence)).setText(String.valueOf(item.sequence));
                ((TextView) convertView.findViewById(R.id.tv_cp_description)).setText(item.description != null && !item.description.isEmpty() ? item.description : "No Description");
                ((TextView) convertView.findViewById(R.id.tv_cp_id)).setText(String.format(Locale.getDefault(), "ID: %s | Zone: %d", item.id, item.zoneNumber));
                ((TextView) convertView.findViewById(R.id.tv_cp_delay)).setText(item.sequence == 1 ? "Start Point" : String.format(Locale.getDefault(), "%dm delay", item.delayFromPrevious));
            }
            return convertView;
        }
    }
}
