/*
 * Builds a patrol log report screen for the active customer: one Firebase value listener on the
 * company node rebuilds an in-memory list of patrol scans and alerts, resolving guard names and
 * alert sites through lookup maps built from the same snapshot. Each data change also refreshes
 * the three filter dropdowns. Pressing search filters that list by guard, checkpoint, site and
 * date range into filteredLogs, which backs the ListView adapter. The PDF export draws the current
 * filteredLogs onto a single A4 page in public Downloads. The listener is attached in onCreate and
 * removed in onDestroy.
 */
package com.mimebex.guardpatrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class LogReportActivity extends AppCompatActivity {

    private static final String TAG = "LogReportActivity";
    private AutoCompleteTextView etFilterGuard, etFilterCheckpoint, etFilterSite;
    private TextView tvSelectedDates;
    private View cvResults;
    private Button btnPdf;
    private LogAdapter adapter;
    private final ArrayList<LogEntry> allLogs = new ArrayList<>();
    private final ArrayList<LogEntry> filteredLogs = new ArrayList<>();
    /**
     * Both stay null until a range is picked, and the picker sets them together; null means no
     * date filter was chosen.
     */
    private Long dateStart = null;
    private Long dateEnd = null;
    /**
     * Kept so onDestroy removes the listener from the same company reference it was added to, even
     * if the active session changes meanwhile.
     */
    private String listenedCustId;
    private ValueEventListener logsListener;

    /**
     * Distinct values seen in the last snapshot, used only to feed the filter dropdowns; HashSet
     * removes duplicates and gives no particular order.
     */
    private final Set<String> guardList = new HashSet<>();
    private final Set<String> checkpointList = new HashSet<>();
    private final Set<String> siteList = new HashSet<>();
    private final Map<String, String> userNameMap = new HashMap<>(); // UID -> Name
    private final Map<String, String> userSiteIdMap = new HashMap<>(); // UID -> SiteId
    private final Map<String, String> siteAddressMap = new HashMap<>(); // SiteId -> Address

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_report);

        etFilterGuard = findViewById(R.id.et_filter_guard);
        etFilterCheckpoint = findViewById(R.id.et_filter_checkpoint);
        etFilterSite = findViewById(R.id.et_filter_site);
        tvSelectedDates = findViewById(R.id.tv_selected_dates);
        Button btnSearch = findViewById(R.id.btn_search);
        btnPdf = findViewById(R.id.btn_export_pdf);
        cvResults = findViewById(R.id.cv_results);
        Button btnFilterDate = findViewById(R.id.btn_filter_date);
        Button btnClearFilters = findViewById(R.id.btn_clear_filters);
        ListView lvLogs = findViewById(R.id.lv_patrol_logs);

        // The adapter is built over filteredLogs itself, so later clear/add calls on that list
        // followed by notifyDataSetChanged are how the ListView is refreshed.
        adapter = new LogAdapter(this, filteredLogs);
        lvLogs.setAdapter(adapter);

        btnSearch.setOnClickListener(v -> executeSearch());

        btnPdf.setOnClickListener(v -> generatePdfReport());
        
        btnFilterDate.setOnClickListener(v -> showDatePicker());
        
        btnClearFilters.setOnClickListener(v -> clearFilters());

        listenForLogs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes from the reference for listenedCustId rather than re-reading the session;
        // logsListener stays null when no customer was active, so nothing is removed then.
        if (logsListener != null) FirebasePathHelper.getCompanyRef(listenedCustId).removeEventListener(logsListener);
    }

    private void showDatePicker() {
        MaterialDatePicker<Pair<Long, Long>> picker = MaterialDatePicker.Builder.dateRangePicker()
                .setTitleText("Select Date Range")
                .build();
        
        picker.addOnPositiveButtonClickListener(selection -> {
            // MaterialDatePicker range selections are milliseconds at the start of each chosen day
            // in UTC, and executeSearch widens dateEnd to cover that whole day.
            dateStart = selection.first;
            dateEnd = selection.second;
            
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
            tvSelectedDates.setText(String.format("%s - %s", 
                sdf.format(new Date(dateStart)), 
                sdf.format(new Date(dateEnd))));
        });
        
        picker.show(getSupportFragmentManager(), "DATE_PICKER");
    }

    private void clearFilters() {
        etFilterGuard.setText("");
        etFilterCheckpoint.setText("");
        etFilterSite.setText("");
        dateStart = null;
        dateEnd = null;
        tvSelectedDates.setText(R.string.all_dates);
        
        // Clears results as well as inputs, so the list and PDF button disappear until the next
        // search; allLogs and the dropdowns are kept.
        filteredLogs.clear();
        adapter.notifyDataSetChanged();
        cvResults.setVisibility(View.GONE);
        btnPdf.setVisibility(View.GONE);
    }

    private void executeSearch() {
        // All three queries are lowercased here and each log field is lowercased below, making the
        // substring matches case-insensitive.
        String guardQuery = etFilterGuard.getText().toString().trim().toLowerCase();
        String cpQuery = etFilterCheckpoint.getText().toString().trim().toLowerCase();
        String siteQuery = etFilterSite.getText().toString().trim().toLowerCase();

        filteredLogs.clear();

        // Default: last 30 days if search is empty
        long startTs;
        // Stays Long.MAX_VALUE unless a date range is set, so entries with future timestamps still
        // pass the date check.
        long endTs = Long.MAX_VALUE;

        // The 30-day window applies only when every filter is empty; any text filter without a
        // date range uses startTs 0 and so searches all dates.
        if (guardQuery.isEmpty() && cpQuery.isEmpty() && siteQuery.isEmpty() && dateStart == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -30);
            startTs = cal.getTimeInMillis();
            Toast.makeText(this, "Showing last 30 days", Toast.LENGTH_SHORT).show();
        } else {
            if (dateStart != null && dateEnd != null) {
                startTs = dateStart;
                // Adjust end date to the end of that day
                endTs = dateEnd + (24 * 60 * 60 * 1000) - 1;
            } else {
                startTs = 0;
            }
        }

        for (LogEntry log : allLogs) {
            // guard and checkpoint are never null because processEntry substitutes "Unknown", so
            // they are used without a null check.
            boolean matchGuard = guardQuery.isEmpty() || log.guard.toLowerCase().contains(guardQuery);
            boolean matchCp = cpQuery.isEmpty() || log.checkpoint.toLowerCase().contains(cpQuery);
            boolean matchSite = siteQuery.isEmpty() || (log.site != null && log.site.toLowerCase().contains(siteQuery));
            
            // Entries stored with timestamp 0 fall outside the 30-day default but still match when
            // startTs is 0.
            boolean matchDate = log.timestamp >= startTs && log.timestamp <= endTs;

            if (matchGuard && matchCp && matchSite && matchDate) {
                filteredLogs.add(log);
            }
        }

        adapter.notifyDataSetChanged();
        // The results card and PDF button share one visibility rule, so export is only offered
        // when something matched.
        cvResults.setVisibility(filteredLogs.isEmpty() ? View.GONE : View.VISIBLE);
        btnPdf.setVisibility(filteredLogs.isEmpty() ? View.GONE : View.VISIBLE);

        if (filteredLogs.isEmpty()) {
            Toast.makeText(this, "No matching logs found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns key1's string if present, otherwise key2's, otherwise null; this reads nodes stored
     * under either camelCase or snake_case field names.
     */
    private String getStringVal(DataSnapshot s, String key1, String key2) {
        String val = s.child(key1).getValue(String.class);
        if (val == null) {
            val = s.child(key2).getValue(String.class);
        }
        return val;
    }
    
    private void listenForLogs() {
        String custId = SessionManager.getInstance(this).getActiveCustID();
        // Without an active customer no listener is attached, so the lists stay empty and every
        // search finds nothing.
        if (custId == null) return;

        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each event carries the whole company node, so all derived state is rebuilt from
                // scratch rather than merged.
                allLogs.clear();
                guardList.clear();
                checkpointList.clear();
                siteList.clear();
                userNameMap.clear();
                userSiteIdMap.clear();
                siteAddressMap.clear();

                // 1. Process Sites for address and ID mapping
                for (DataSnapshot siteSnap : snapshot.child("sites").getChildren()) {
                    String addr = siteSnap.child("address").getValue(String.class);
                    if (addr != null) siteAddressMap.put(siteSnap.getKey(), addr);
                }

                // 2. Process Users for name and siteId linking
                for (DataSnapshot userSnap : snapshot.child("users").getChildren()) {
                    String name = userSnap.child("name").getValue(String.class);
                    String sId = userSnap.child("assignedSiteId").getValue(String.class);
                    if (name != null) userNameMap.put(userSnap.getKey(), name);
                    if (sId != null) userSiteIdMap.put(userSnap.getKey(), sId);
                }

                // 3. Process Patrol Logs
                for (DataSnapshot s : snapshot.child("patrol_logs").getChildren()) {
                    String guardUid = s.child("guardUid").getValue(String.class);
                    // A guardUid found in users wins over any name stored on the log; a null or
                    // unknown uid falls back to the stored guardName or guard_name field.
                    String guardName = userNameMap.containsKey(guardUid) ? userNameMap.get(guardUid) : getStringVal(s, "guardName", "guard_name");
                    
                    String cpId = getStringVal(s, "checkpointId", "checkpoint_id");
                    String cpDesc = getStringVal(s, "checkpointDescription", "checkpoint_description");
                    String battery = getStringVal(s, "batteryLevel", "battery_level");
                    Long timestamp = s.child("timestamp").getValue(Long.class);
                    String siteName = getStringVal(s, "siteAddress", "site_address");
                    String message = s.child("message").getValue(String.class);

                    processEntry(guardName, cpId, cpDesc, battery, timestamp, siteName, message, false);
                }

                // 4. Process Alerts
                for (DataSnapshot s : snapshot.child("alerts").getChildren()) {
                    String guardUid = s.child("guardUid").getValue(String.class);
                    // Same lookup as for logs, but the stored fallback fields are tried in the
                    // other order, guard_name first.
                    String guardName = userNameMap.containsKey(guardUid) ? userNameMap.get(guardUid) : getStringVal(s, "guard_name", "guardName");

                    String type = s.child("type").getValue(String.class);
                    String battery = getStringVal(s, "batteryLevel", "battery_level");
                    Long timestamp = s.child("timestamp").getValue(Long.class);
                    String message = s.child("message").getValue(String.class);
                    
                    // Resolve site name using guardUid -> siteId -> siteAddress
                    String siteName = "Alert Context";
                    // Alerts carry no site, so it is taken from the guard's assignedSiteId and
                    // that site's address; a missing uid, site id or address leaves "Alert
                    // Context".
                    if (guardUid != null && userSiteIdMap.containsKey(guardUid)) {
                        String sId = userSiteIdMap.get(guardUid);
                        if (siteAddressMap.containsKey(sId)) {
                            siteName = siteAddressMap.get(sId);
                        }
                    }

                    // An alert has no checkpoint, so the checkpoint slot holds the alert type with
                    // a siren prefix, e.g. type PANIC becomes "🚨 PANIC", or "🚨 ALERT" when type is
                    // absent.
                    processEntry(guardName, "🚨 " + Objects.requireNonNullElse(type, "ALERT"), null, battery, timestamp, siteName, message, true);
                }

                // filteredLogs is not touched here, so the visible results change only on the next
                // search, while the dropdowns update at once.
                updateDropdowns();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        };

        listenedCustId = custId;
        logsListener = FirebasePathHelper.getCompanyRef(custId).addValueEventListener(listener);
    }

    /**
     * Fills nulls with defaults before storing, so LogEntry guard, checkpoint, battery, site and
     * timestamp are never null; cpDesc and message may be.
     */
    private void processEntry(String guard, String cpId, String cpDesc, String battery, Long timestamp, String site, String message, boolean isAlert) {
        String g = Objects.requireNonNullElse(guard, "Unknown");
        String c = Objects.requireNonNullElse(cpId, "Unknown");
        long ts = Objects.requireNonNullElse(timestamp, 0L);
        // A log with neither siteAddress nor site_address is filed under "Main Site" and can be
        // matched by that text.
        String s = Objects.requireNonNullElse(site, "Main Site");

        allLogs.add(new LogEntry(g, c, cpDesc, Objects.requireNonNullElse(battery, "Unknown"), ts, s, message, isAlert));
        // Adds the defaulted values, so "Unknown" and "Main Site" also appear as dropdown choices
        // when any entry needed them.
        guardList.add(g);
        checkpointList.add(c);
        siteList.add(s);
    }



    private void updateDropdowns() {
        setupDropdown(etFilterGuard, new ArrayList<>(guardList));
        setupDropdown(etFilterCheckpoint, new ArrayList<>(checkpointList));
        setupDropdown(etFilterSite, new ArrayList<>(siteList));
    }

    private void setupDropdown(AutoCompleteTextView view, ArrayList<String> items) {
        // A new adapter is built from a copy of the set on every data change, replacing the
        // previous suggestions.
        ArrayAdapter<String> dropdownAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, items);
        view.setAdapter(dropdownAdapter);
        // Tapping the field opens the full list without typing first.
        view.setOnClickListener(v -> view.showDropDown());
    }

    private void generatePdfReport() {
        PdfDocument doc = new PdfDocument();
        // 595 by 842 points is an A4 page; only this one page is created.
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
        PdfDocument.Page page = doc.startPage(pi);
        Canvas canvas = page.getCanvas();
        Paint p = new Paint();
        
        p.setColor(Color.BLACK);
        p.setTextSize(16f);
        p.setFakeBoldText(true);
        canvas.drawText(getString(R.string.ledger_summary_header), 40f, 50f, p);
        p.setFakeBoldText(false);
        p.setTextSize(10f);

        // The date text is shown only when a range was picked; otherwise the generic label is
        // printed.
        String filterInfo = "Filter: " + (dateStart != null ? tvSelectedDates.getText().toString() : "Filtered Results");
        filterInfo += " | Guard: " + etFilterGuard.getText();
        canvas.drawText(filterInfo, 40f, 75f, p);
        canvas.drawText("Generated on: " + SimpleDateFormat.getDateTimeInstance().format(new Date()), 40f, 95f, p);

        p.setStrokeWidth(1f);
        canvas.drawLine(40f, 105f, 555f, 105f, p);

        // Rows start below the header rule at y 105 and advance in page points.
        int y = 130;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
        
        for (LogEntry log : filteredLogs) {
            // Output stops once y passes 800 instead of adding pages; an entry without a note uses
            // 35 points (130 → 165 → ...), so at most 20 such entries fit, starting at y 130
            // through 795.
            if (y > 800) break; 
            
            String logLine = String.format("[%s] %s", sdf.format(new Date(log.timestamp)), log.toMainString());
            canvas.drawText(logLine, 40f, y, p);
            // The site line sits 15 points below the main line, and y then moves 30 past the entry
            // start.
            canvas.drawText(String.format("   at %s", log.site), 40f, y + 15, p);
            y += 30;
            
            if (log.message != null && !log.message.isEmpty()) {
                canvas.drawText("   Note: " + log.message, 40f, y, p);
                y += 15;
            }
            // Five extra points separate entries; an entry with a note uses 50 points in total,
            // e.g. 130 → 180.
            y += 5;
        }

        // The page must be finished before writeTo is called on the document.
        doc.finishPage(page);
        // The current time in milliseconds in the name keeps each export from overwriting an
        // earlier one.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Filtered_Report_" + System.currentTimeMillis() + ".pdf");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            doc.writeTo(fos);
            Toast.makeText(this, R.string.pdf_saved_downloads, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e(TAG, "Error generating PDF report", e);
            Toast.makeText(this, "Error generating PDF report", Toast.LENGTH_LONG).show();
        }
        // Runs whether writing succeeded or failed, releasing the document once the stream is
        // closed.
        doc.close();
    }

    private static class LogEntry {
        String guard;
        String checkpoint;
        String checkpointDesc;
        String battery;
        long timestamp;
        String site;
        String message;
        boolean isAlert;

        LogEntry(String guard, String checkpoint, String checkpointDesc, String battery, long timestamp, String site, String message, boolean isAlert) {
            this.guard = guard;
            this.checkpoint = checkpoint;
            this.checkpointDesc = checkpointDesc;
            this.battery = battery;
            this.timestamp = timestamp;
            this.site = site;
            this.message = message;
            this.isAlert = isAlert;
        }

        /**
         * Alert example: checkpoint "🚨 PANIC", guard "G1", battery "80%" gives "🚨 PANIC: G1
         * (80%)"; a scan gives "G1 (80%) scanned CP1 - Gate" or "... - No Description" when the
         * description is null or empty.
         */
        String toMainString() {
            if (isAlert) {
                return String.format("%s: %s (%s)", checkpoint, guard, battery);
            } else {
                // Use provided description or fall back to "No Description"
                String descDisplay = (checkpointDesc != null && !checkpointDesc.isEmpty()) ? " - " + checkpointDesc : " - No Description";
                return String.format("%s (%s) scanned %s%s", guard, battery, checkpoint, descDisplay);
            }
        }
    }

    private class LogAdapter extends ArrayAdapter<LogEntry> {
        LogAdapter(Context context, List<LogEntry> logs) {
            super(context, 0, logs);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled, so a passed-in view is reused and only inflated when none is
            // given.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_log_report, parent, false);
            }
            LogEntry log = getItem(position);
            if (log != null && convertView != null) {
                TextView tvMain = convertView.findViewById(R.id.tv_log_main);
                TextView tvDetails = convertView.findViewById(R.id.tv_log_details);
                TextView tvTs = convertView.findViewById(R.id.tv_log_timestamp);
                TextView tvMsg = convertView.findViewById(R.id.tv_log_message);

                tvMain.setText(log.toMainString());
                // The colour is set in both branches because a recycled row may still be red from
                // an earlier alert.
                if (log.isAlert) {
                    tvMain.setTextColor(Color.RED);
                } else {
                    tvMain.setTextColor(getResources().getColor(R.color.onSurface, getTheme()));
                }
                tvDetails.setText(String.format("at %s", log.site));
                // Same "dd/MM HH:mm" form as the PDF rows, so list and export show identical
                // times.
                tvTs.setText(new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(log.timestamp)));
                
                // Visibility is reset on every bind so a recycled row does not keep a previous
                // entry's note.
                if (log.message != null && !log.message.isEmpty()) {
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(getString(R.string.log_note_format, log.message));
                } else {
                    tvMsg.setVisibility(View.GONE);
                }
            }
            return Objects.requireNonNull(convertView);
        }
    }
}
