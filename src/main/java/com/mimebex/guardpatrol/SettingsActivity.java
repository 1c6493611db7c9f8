/*
 * Settings screen for device-local preferences and a hub test. An alarm-sound switch and a
 * panic-sensitivity slider read and write the "GuardPatrolPrefs" SharedPreferences. One button
 * posts a test notification, and another sends a heartbeat test to every hub of the active
 * customer. checkUserRole shows the hub test only to supervisors and then hides the sensitivity
 * section; other roles see the reverse.
 */
package com.mimebex.guardpatrol;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Public so that other code can open the same preferences file and key.
     */
    public static final String PREFS_NAME = "GuardPatrolPrefs";
    public static final String KEY_ALARM_SOUND = "pref_alarm_sound";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SwitchMaterial sw = findViewById(R.id.switch_alarm_sound);
        Button btnTest = findViewById(R.id.btn_test_notification);
        Button btnTestHubs = findViewById(R.id.btn_test_hubs);

        // Alarm sound counts as on until the user first changes the switch.
        sw.setChecked(prefs.getBoolean(KEY_ALARM_SOUND, true));
        sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(KEY_ALARM_SOUND, isChecked).apply();
        });

        SeekBar sb = findViewById(R.id.seekbar_sensitivity);
        TextView tv = findViewById(R.id.tv_sensitivity_value);
        // Stored under a literal key rather than a constant; 50 is used until a value has been
        // saved.
        int currentSensitivity = prefs.getInt("panic_sensitivity", 50);
        // Set before the change listener is attached, so loading the saved value fires no
        // callback.
        sb.setProgress(currentSensitivity);
        tv.setText(getString(R.string.percentage_format, currentSensitivity));

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every move, but the value is saved only in
                // onStopTrackingTouch, so a drag causes one write and one toast.
                tv.setText(getString(R.string.percentage_format, progress));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                int p = seekBar.getProgress();
                prefs.edit().putInt("panic_sensitivity", p).apply();
                Toast.makeText(SettingsActivity.this, "Panic sensitivity updated", Toast.LENGTH_SHORT).show();
            }
        });

        btnTest.setOnClickListener(v -> {
            NotificationHelper.showNotification(this, getString(R.string.test_notification), getString(R.string.test_notification_body));
        });
        btnTestHubs.setOnClickListener(v -> {
            // Uses the active customer, so while mimicking the test goes to the mimicked
            // customer's hubs.
            PatrolMonitorService.triggerAllHubs("heartbeat_test", SessionManager.getInstance(this).getActiveCustID());
            Toast.makeText(this, "Heartbeat test signal sent to all Hubs", Toast.LENGTH_LONG).show();
        });

        checkUserRole(btnTestHubs);
    }

    private void checkUserRole(Button btnTestHubs) {
        String role = SessionManager.getInstance(this).getActiveRole();
        LinearLayout layoutSensitivity = findViewById(R.id.layout_panic_sensitivity);

        // The comparison ignores case; a null or any other role falls to the else branch.
        if ("supervisor".equalsIgnoreCase(role)) {
            btnTestHubs.setVisibility(View.VISIBLE);
            if (layoutSensitivity != null) layoutSensitivity.setVisibility(View.GONE);
        } else {
            btnTestHubs.setVisibility(View.GONE);
            if (layoutSensitivity != null) layoutSensitivity.setVisibility(View.VISIBLE);
        }
    }
}
