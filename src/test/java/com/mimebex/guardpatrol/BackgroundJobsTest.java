/*
 * Exercises background work end to end. PatrolMonitorService raises late-shift and missed-patrol
 * alerts, routes panic to the site's hub, warns a guard before a patrol is due and rings on call
 * offers. ContactIdReporter sends, retries, drops and refuses events to a local control-room
 * receiver, and the messaging service is also covered. Each test seeds company ABC123 with a site,
 * a hub and users, advances the main looper's clock, and reads results from the database,
 * notification titles and the receiver.
 */
package com.mimebex.guardpatrol;

import static com.mimebex.guardpatrol.AdminScreensTest.value;
import static com.mimebex.guardpatrol.GuardActivityTest.alertTypes;
import static com.mimebex.guardpatrol.GuardActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mimebex.guardpatrol.stub.ControlRoomReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BackgroundJobsTest extends AppTestBase {
    /**
     * Ordered to match Calendar.DAY_OF_WEEK, which counts Sunday as 1, hence the minus one below.
     */
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    private static String guard(String name, String siteId, Map<String, Object> shift) {
        String uid = addUser("ABC123", name, name.toLowerCase(Locale.ROOT) + "@acme.com", "guard");
        Map<String, Object> u = new HashMap<>();
        u.put("assignedSiteId", siteId);
        u.put("shift", shift);
        company("ABC123").child("users/" + uid).updateChildren(u);
        return uid;
    }

    private static Map<String, Object> shift(boolean today) {
        String todayName = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        List<String> days = new ArrayList<>();
        // With today true the condition holds for every day, so all seven days are listed. With
        // today false it keeps only the other days: on a Wednesday, the six days besides
        // Wednesday.
        for (String d : DAYS) if (today == d.equals(todayName) || today) days.add(d);
        Map<String, Object> shift = new HashMap<>();
        // 00:00 to 23:59 covers almost the whole day, so a guard whose list includes today is on
        // shift at nearly any hour the test runs.
        shift.put("startTime", "00:00");
        shift.put("endTime", "23:59");
        shift.put("days", days);
        return shift;
    }

    private static void site(int interval) {
        // The tests treat interval as minutes: 30 with a log 31 minutes old gives MISSED_PATROL,
        // and 60 with a patrol ended 56 minutes ago gives only a warning.
        company("ABC123").child("sites/s1").setValue(new Site("s1", "ABC123", "Depot", "1 Main", interval));
        HubDevice hub = new HubDevice("h1", "ABC123", "Gate");
        hub.siteIds.add("s1");
        // Hub h1 lists s1, which is how alarms at the site reach hub_triggers/h1.
        company("ABC123").child("hub_config/h1").setValue(hub);
    }

    private static ServiceController<PatrolMonitorService> startServiceAs(String email, String role) {
        addUser("ABC123", "Sam", email, role);
        signIn(email, "ABC123", role);
        // Only create() runs, so the behaviour tested starts from onCreate with no start command.
        ServiceController<PatrolMonitorService> service = Robolectric.buildService(PatrolMonitorService.class).create();
        idle();
        return service;
    }

    @Test
    public void lateShiftAlertRaisedOnceAndNotAfterDismissal() {
        // An interval of 100000 keeps missed-patrol checks silent, so only the shift rule can
        // raise an alert.
        site(100000);
        guard("Gus", "s1", shift(true));
        guard("Off", "s1", shift(false));
        // Gus is rostered today and Off is not, so exactly one LATE_SHIFT is expected rather than
        // one per guard.
        startServiceAs("sam@acme.com", "supervisor");
        assertEquals(List.of("LATE_SHIFT"), alertTypes());
        assertTrue(titles().contains("ALARM: LATE_SHIFT"));
        assertTrue(titles().contains("LATE_SHIFT"));
        assertEquals(true, value("companies/ABC123/hub_triggers/h1/alarm"));

        // Advancing the looper clock by 61 seconds lets the service's repeating check run again.
        // The count staying at one shows it does not duplicate an open alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, alertTypes().size());
        String id = (String) ((Map<?, ?>) value("companies/ABC123/alerts")).keySet().iterator().next();
        Map<String, Object> dismiss = new HashMap<>();
        dismiss.put("acknowledged", true);
        dismiss.put("dismissed", true);
        // The only alert is marked acknowledged and dismissed, and then another check is allowed
        // to pass. This shows a dismissed alert is not raised again.
        company("ABC123").child("alerts/" + id).updateChildren(dismiss);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, alertTypes().size());
    }

    @Test
    public void missedPatrolRaisedForStaleLogAndPanicRoutedToHub() {
        site(30);
        String uid = guard("Gus", "s1", null);
        company("ABC123").child("users/" + uid + "/lastActive").setValue(System.currentTimeMillis());
        // Gus was active just now, but his last log is 31 minutes old against a 30-minute
        // interval.
        PatrolLog log = new PatrolLog("CP1", "Gate", "Gus", uid, "ABC123", System.currentTimeMillis() - 31 * 60000L, null, "1 Main", "50%", null);
        company("ABC123").child("patrol_logs/l1").setValue(log);
        ServiceController<PatrolMonitorService> service = startServiceAs("sam@acme.com", "supervisor");
        assertEquals(List.of("MISSED_PATROL"), alertTypes());

        Map<String, Object> panic = new HashMap<>();
        panic.put("type", "PANIC");
        panic.put("guard_name", "Gus");
        panic.put("siteId", "s1");
        panic.put("timestamp", System.currentTimeMillis());
        // Written straight to alerts, so the hub trigger and the notification can only come from
        // the service's listener on that node.
        company("ABC123").child("alerts/p1").setValue(panic);
        idle();
        assertEquals(true, value("companies/ABC123/hub_triggers/h1/panic"));
        assertTrue(titles().contains("PANIC"));

        // A stopped service detaches its listeners and its loop raises nothing more.
        service.destroy();
        assertEquals(0, listenersOf(PatrolMonitorService.class));
        // Alerts are cleared before time advances, so any alert present afterwards was raised by a
        // loop that should have stopped.
        company("ABC123").child("alerts").removeValue();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(value("companies/ABC123/alerts"));
    }

    @Test
    public void guardNotifiedBeforeAndWhenNextPatrolIsDue() {
        site(60);
        String uid = guard("Gus", "s1", null);
        signIn("gus@acme.com", "ABC123", "guard");
        Map<String, Object> patrol = new HashMap<>();
        patrol.put("isPatrolActive", false);
        // The patrol ended 56 minutes ago against a 60-minute interval, so the next one is due in
        // 4 minutes: this gives a warning but no miss.
        patrol.put("lastPatrolFinishTime", System.currentTimeMillis() - 56 * 60000L);
        company("ABC123").child("active_patrols/" + uid).setValue(patrol);
        Robolectric.buildService(PatrolMonitorService.class).create();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(titles().contains("Patrol Starting Soon"));
        assertFalse(titles().contains("MISSED PATROL"));
        // Moving the end to 61 minutes ago makes the patrol 1 minute overdue, which must produce
        // the guard notification and one alert record.
        company("ABC123").child("active_patrols/" + uid + "/lastPatrolFinishTime").setValue(System.currentTimeMillis() - 61 * 60000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(titles().contains("MISSED PATROL"));
        assertEquals(List.of("MISSED_PATROL"), alertTypes());
    }

    @Test
    public void alarmEventsReachTheControlRoom() throws Exception {
        // Port 0 lets the receiver take a free port, and try-with-resources closes it even if an
        // assertion fails.
        try (ControlRoomReceiver receiver = new ControlRoomReceiver(0)) {
            site(30);
            company("ABC123").child("sites/s1/accountNumber").setValue("1234");
            // The site account, its approval and the reporting config together point events at the
            // local receiver under account 1234.
            company("ABC123").child("sites/s1/accountNumberApproved").setValue(true);
            company("ABC123").child("reporting_config").setValue(new ReportingConfig("127.0.0.1", receiver.getPort(), null, 0, "APPROVED"));
            String uid = guard("Gus", "s1", null);
            company("ABC123").child("users/" + uid + "/partitionNumber").setValue(3);
            // Cold start: the guard signs in before any PatrolMonitorService has read the config.
            signIn("gus@acme.com", "ABC123", "guard");
            Robolectric.buildActivity(GuardActivity.class).setup();
            // waitFor returns once one message is in but waits 300 ms more, so the size check
            // below also catches an unexpected second send.
            List<JSONObject> got = waitFor(receiver, 1);
            assertEquals(1, got.size());
            assertEquals(ContactIdEvent.CLOCK_IN_OUT, got.get(0).getInt("event"));
            assertEquals(ContactIdEvent.Q_EVENT, got.get(0).getInt("qualifier"));
            startServiceAs("sam@acme.com", "supervisor");
            // Received messages accumulate, so the supervisor's missed-patrol event is at index 1
            // and carries the site account and the guard's partition 3.
            got = waitFor(receiver, 2);
            assertEquals(2, got.size());
            assertEquals("1234", got.get(1).getString("acct"));
            assertEquals(3, got.get(1).getInt("partition"));
            assertEquals(ContactIdEvent.MISSED_PATROL, got.get(1).getInt("event"));
            assertEquals(ContactIdEvent.Q_EVENT, got.get(1).getInt("qualifier"));
            // An empty queue shows both events were delivered rather than left for retry.
            assertTrue(offMain(CsrSignalDao::getPendingSignals).isEmpty());
        }
    }

    @Test
    public void queuedEventRetriedThenDroppedAndReplayRejected() throws Exception {
        ContactIdReporter reporter = ContactIdReporter.getInstance(RuntimeEnvironment.getApplication());
        int port;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // every send to it is refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        reporter.updateConfig("127.0.0.1", port, true);
        reporter.report("1234", 1, ContactIdEvent.PANIC, 1, 0, null);
        Thread.sleep(1500);
        // The first failed send leaves the event queued with retryCount 1. After two more syncs
        // still find nothing listening, the queue is empty, so the event was dropped.
        assertEquals(1, offMain(CsrSignalDao::getPendingSignals).get(0).retryCount);
        reporter.triggerSync();
        Thread.sleep(1000);
        reporter.triggerSync();
        Thread.sleep(1000);
        assertTrue(offMain(CsrSignalDao::getPendingSignals).isEmpty());

        try (ControlRoomReceiver receiver = new ControlRoomReceiver(0)) {
            reporter.updateConfig("127.0.0.1", receiver.getPort(), true);
            reporter.report("1234", 1, ContactIdEvent.PANIC, 1, 0, null);
            assertEquals(1, waitFor(receiver, 1).size());
            // The replay reuses the delivered payload and its sequence number, queued as if it
            // were new.
            CsrSignal replay = new CsrSignal(receiver.getReceived().get(0).toString(), 1, receiver.getReceived().get(0).getInt("sequence"), "1234", 1, 120, 1, 0);
            offMain(dao -> dao.insertSignal(replay));
            reporter.triggerSync();
            Thread.sleep(1000);
            assertTrue(offMain(CsrSignalDao::getPendingSignals).isEmpty());
            // The queue empties yet the receiver still holds one message, so the repeated sequence
            // was not delivered a second time.
            assertEquals(1, receiver.getReceived().size());
        }
        // With reporting switched off and no host, a new report leaves nothing queued.
        reporter.updateConfig(null, port, false);
        reporter.report("1234", 1, ContactIdEvent.PANIC, 1, 0, null);
        Thread.sleep(500);
        assertTrue(offMain(CsrSignalDao::getPendingSignals).isEmpty());
    }

    /** Room refuses DAO calls on the main thread, as the reporter's own thread avoids. */
    private static <T> T offMain(java.util.function.Function<CsrSignalDao, T> call) throws Exception {
        // get() blocks until the DAO call ends and rethrows any failure wrapped in an
        // ExecutionException.
        return java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> call.apply(AppDatabase.getInstance(RuntimeEnvironment.getApplication()).csrSignalDao())).get();
    }

    private static List<JSONObject> waitFor(ControlRoomReceiver receiver, int count) throws InterruptedException {
        // Polls up to 50 times at 100 ms each, about 5 seconds, idling the main looper every round
        // so main-thread callbacks that send can run.
        for (int i = 0; i < 50 && receiver.getReceived().size() < count; i++) {
            Thread.sleep(100);
            idle();
        }
        Thread.sleep(300);
        return receiver.getReceived();
    }

    @Test
    public void messagingTokenStoredAndDataMessagesNotified() {
        String uid = addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        signIn("sam@acme.com", "ABC123", "supervisor");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("tok-1");
        idle();
        // onNewToken stores the token in the signed-in user's profile as fcmToken.
        assertEquals("tok-1", value("companies/ABC123/users/" + uid + "/fcmToken"));
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "chat").addData("title", "Chat").addData("body", "hi").build());
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "news").addData("title", "News").addData("body", "b").build());
        assertTrue(titles().containsAll(List.of("Chat", "News")));
        // A call-type message starts CallActivity instead. getBooleanExtra defaults to true, so
        // reading false proves IS_VIDEO was set from isVideo.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "call").addData("senderId", uid).addData("isVideo", "false").build());
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertFalse(call.getBooleanExtra("IS_VIDEO", true));
    }

    @Test
    public void offeredCallNotifiedOpenedAnsweredAndEnded() {
        String caller = addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        String me = addUser("ABC123", "Gus", "gus@acme.com", "guard");
        signIn("gus@acme.com", "ABC123", "guard");
        Robolectric.buildService(PatrolMonitorService.class).create();
        idle();
        // An offer under the callee's own calls node is what makes the service notify and open the
        // call screen.
        company("ABC123").child("calls/" + me + "/c1").setValue(new CallSignal("offer", caller, false, "sdp"));
        idle();
        assertTrue(titles().contains("Incoming Call"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(caller, intent.getStringExtra("OTHER_UID"));

        // Starting CallActivity with the exact intent the service launched checks that its extras,
        // such as OTHER_UID, are enough to show the caller's name.
        CallActivity call = start(CallActivity.class, intent);
        assertEquals("Sam", ((TextView) call.findViewById(R.id.tv_caller_name)).getText().toString());
        call.findViewById(R.id.btn_answer).performClick();
        call.findViewById(R.id.btn_end_call).performClick();
        idle();
        List<String> signals = new ArrayList<>();
        // Replies land under the caller's node. TreeMap orders them by key, so the list follows
        // key order, expected to be answer then end.
        for (Object s : new java.util.TreeMap<>((Map<?, ?>) value("companies/ABC123/calls/" + caller)).values()) signals.add((String) ((Map<?, ?>) s).get("type"));
        assertEquals(List.of("answer", "end"), signals);
        assertTrue(call.isFinishing());
    }
}
