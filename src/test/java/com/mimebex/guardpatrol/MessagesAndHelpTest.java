/*
 * Covers chat between a supervisor and a guard, the role-based help page and the patrol log report
 * with its date filters and PDF export. One process plays both phones, so tests switch the
 * signed-in user with signIn between steps, and database callbacks are drained with idle before
 * any check. The PDF test swaps PdfDocument for PdfBoxShadow so that the exported file holds real
 * text that PDFBox can read back.
 */
package com.mimebex.guardpatrol;

import static com.mimebex.guardpatrol.AdminScreensTest.value;
import static com.mimebex.guardpatrol.GuardActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MessagesAndHelpTest extends AppTestBase {
    /**
     * A RecyclerView creates no view holders until it is measured and laid out; the 1000 by 2000
     * bounds give the first rows room, otherwise findViewHolderForAdapterPosition would return
     * null.
     */
    private static View row(RecyclerView rv, int position) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The chat screen takes the other party from the OTHER_UID and OTHER_NAME extras.
     */
    private static ChatActivity openChat(String otherUid, String otherName) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("OTHER_UID", otherUid).putExtra("OTHER_NAME", otherName);
        return start(ChatActivity.class, i);
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_message)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        idle();
    }

    @Test
    public void messagesDeliveredAndRepliedInBothLists() {
        String sam = addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        String gus = addUser("ABC123", "Gus", "gus@acme.com", "guard");
        signIn("gus@acme.com", "ABC123", "guard");
        // Gus's monitor service runs in the same process and is what raises the new-message
        // notification checked below.
        Robolectric.buildService(PatrolMonitorService.class).create();
        idle();

        signIn("sam@acme.com", "ABC123", "supervisor");
        ChatListActivity list = start(ChatListActivity.class);
        list.findViewById(R.id.fab_new_chat).performClick();
        idle();
        // Picks the first person offered by the new-chat chooser, which opens nothing by itself
        // here, so the chat is opened directly next.
        AdminScreensTest.chooseItem(0);
        ChatActivity chat = openChat(gus, "Gus");
        // One process plays both phones: Gus's service asks the shared auth for its user.
        signIn("gus@acme.com", "ABC123", "guard");
        // An empty message is not sent: the messages node stays absent.
        send(chat, "");
        assertEquals(null, value("companies/ABC123/messages"));
        send(chat, "Hello");
        // The first message of a new chat notifies Gus and shows its double tick to Sam.
        assertTrue(titles().contains("New Message from Sam"));
        RecyclerView rv = chat.findViewById(R.id.rv_messages);
        // The tick icon carries its state in the view tag, which the test reads in place of the
        // drawable.
        assertEquals("delivered", row(rv, 0).findViewById(R.id.iv_status).getTag());
        send(chat, "Check gate");
        // The chat id is the two uids in lexicographic order joined by an underscore, so both
        // sides reach the same node; for uids "a" and "b" it is "a_b" whichever side sends.
        String chatId = sam.compareTo(gus) < 0 ? sam + "_" + gus : gus + "_" + sam;
        Map<?, ?> messages = (Map<?, ?>) value("companies/ABC123/messages/" + chatId);
        // Sam's chat-list entry for Gus records the id of the last message, which picks out the
        // stored message whose status is checked.
        String lastId = (String) value("companies/ABC123/user_chats/" + sam + "/" + gus + "/lastMessageId");
        assertEquals("delivered", ((Map<?, ?>) messages.get(lastId)).get("status"));
        assertEquals("delivered", row(rv, 1).findViewById(R.id.iv_status).getTag());

        // Gus is signed in again before replying, so his messages carry his uid.
        signIn("gus@acme.com", "ABC123", "guard");
        ChatActivity reply = openChat(sam, "Sam");
        send(reply, "On it");
        ChatListActivity gusList = start(ChatListActivity.class);
        View first = row(gusList.findViewById(R.id.rv_chats), 0);
        assertEquals("Sam", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("On it", ((TextView) first.findViewById(R.id.tv_last_message)).getText().toString());
        // Gus's reply also updates Sam's entry for Gus, while that entry keeps Gus's name as the
        // other party.
        assertEquals("On it", value("companies/ABC123/user_chats/" + sam + "/" + gus + "/lastMessage"));
        assertEquals("Gus", value("companies/ABC123/user_chats/" + sam + "/" + gus + "/otherName"));
        leave(list, chat, reply, gusList);
    }

    @Test
    public void helpShowsTheRolePage() {
        addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        signIn("sam@acme.com", "ABC123", "supervisor");
        SupervisorActivity sup = start(SupervisorActivity.class);
        shadowOf(sup).clickMenuItem(R.id.action_help);
        HelpActivity help = start(HelpActivity.class, shadowOf(sup).getNextStartedActivity());
        assertEquals("file:///android_asset/help/supervisor.html", shadowOf((android.webkit.WebView) help.findViewById(R.id.webview_help)).getLastLoadedUrl());
        // An unknown role falls back to the guard page.
        HelpActivity other = start(HelpActivity.class, new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("role", "x"));
        assertEquals("file:///android_asset/help/guard.html", shadowOf((android.webkit.WebView) other.findViewById(R.id.webview_help)).getLastLoadedUrl());
    }

    @Test
    public void logReportFiltersByDefaultWindowAndSearch() {
        addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        signIn("sam@acme.com", "ABC123", "supervisor");
        long now = System.currentTimeMillis();
        company("ABC123").child("patrol_logs/a").setValue(new PatrolLog("CP1", "Gate", "Gus", "g1", "ABC123", now, null, "1 Main", "50%", null));
        // Log b lies 40 days back; a and c are from now, and c is at a different address.
        company("ABC123").child("patrol_logs/b").setValue(new PatrolLog("CP2", "Yard", "Gus", "g1", "ABC123", now - 40L * 86400000L, null, "1 Main", "50%", null));
        company("ABC123").child("patrol_logs/c").setValue(new PatrolLog("CP1", "Gate", "Ann", "g2", "ABC123", now, null, "9 Side", "50%", null));
        LogReportActivity a = start(LogReportActivity.class);
        a.findViewById(R.id.btn_search).performClick();
        // With no filters, a and c are listed, so the 40-day-old b is outside the default window.
        assertEquals(2, AdminScreensTest.rows(a.findViewById(R.id.lv_patrol_logs)).size());
        ((EditText) a.findViewById(R.id.et_filter_site)).setText("1 main");
        a.findViewById(R.id.btn_search).performClick();
        // Still two rows, but c's "9 Side" does not match, so they are a and b; the old b is
        // listed once a text filter is given, and the match ignores case.
        assertEquals(2, AdminScreensTest.rows(a.findViewById(R.id.lv_patrol_logs)).size());
        ((EditText) a.findViewById(R.id.et_filter_checkpoint)).setText("cp2");
        a.findViewById(R.id.btn_search).performClick();
        // "cp2" leaves only b, again matched without regard to case.
        assertEquals(1, AdminScreensTest.rows(a.findViewById(R.id.lv_patrol_logs)).size());

        // With results on screen, the export button is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_export_pdf).getVisibility());
        leave(a);
    }

    @Test
    @Config(shadows = PdfBoxShadow.class)
    public void pickedRangeFiltersAndPdfIsReadable() throws Exception {
        // Logs lie at two days back, 40 days back and now; the range picked below runs from three
        // days back to one day back, so only a, CP1, may remain.
        addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        signIn("sam@acme.com", "ABC123", "supervisor");
        long day = 86400000L, now = System.currentTimeMillis();
        company("ABC123").child("patrol_logs/a").setValue(new PatrolLog("CP1", "Gate", "Gus", "g1", "ABC123", now - 2 * day, null, "1 Main", "50%", null));
        company("ABC123").child("patrol_logs/b").setValue(new PatrolLog("CP2", "Yard", "Gus", "g1", "ABC123", now - 40 * day, null, "1 Main", "50%", null));
        company("ABC123").child("patrol_logs/c").setValue(new PatrolLog("CP3", "Door", "Gus", "g1", "ABC123", now, null, "1 Main", "50%", null));
        LogReportActivity a = start(LogReportActivity.class);

        // The range is typed in the picker's text mode, in the short date form it asks for.
        a.findViewById(R.id.btn_filter_date).performClick();
        // Lets the fragment manager attach the picker dialog before it is looked up by tag.
        idle();
        View picker = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DATE_PICKER")).getDialog().getWindow().getDecorView();
        // Switches the picker from its calendar to text fields.
        picker.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        idle();
        SimpleDateFormat input = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
        // The picker reads typed dates in UTC, so formatting in UTC keeps the day typed equal to
        // the day it selects.
        input.setTimeZone(TimeZone.getTimeZone("UTC"));
        String from = input.format(new Date(now - 3 * day)), to = input.format(new Date(now - day));
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start)).getEditText().setText(from);
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end)).getEditText().setText(to);
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        idle();
        SimpleDateFormat shown = new SimpleDateFormat("dd MMM", Locale.getDefault());
        // The label is built from the parsed dates in the screen's "dd MMM" form, so it matches
        // whatever the short date format produced.
        String range = shown.format(input.parse(from)) + " - " + shown.format(input.parse(to));
        assertEquals(range, ((TextView) a.findViewById(R.id.tv_selected_dates)).getText().toString());
        a.findViewById(R.id.btn_search).performClick();
        // Only a falls inside the range.
        assertEquals(1, AdminScreensTest.rows(a.findViewById(R.id.lv_patrol_logs)).size());

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The public downloads folder may not exist under Robolectric, so it is made before export
        // writes into it.
        downloads.mkdirs();
        a.findViewById(R.id.btn_export_pdf).performClick();
        assertEquals("PDF saved to Downloads", lastToast());
        File[] files = downloads.listFiles();
        // Exactly one file, since nothing else writes to this folder during the test.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Filtered_Report_\\d+\\.pdf"));
        try (PDDocument pdf = Loader.loadPDF(files[0])) {
            String text = new PDFTextStripper().getText(pdf);
            // The filter line shows the picked range and an empty guard filter.
            assertTrue(text, text.contains("Filter: " + range + " | Guard: "));
            assertTrue(text, text.contains("Gus (50%) scanned CP1 - Gate"));
            assertTrue(text, text.contains("at 1 Main"));
            // Neither the out-of-range logs nor any other row made it into the file.
            assertFalse(text, text.contains("CP2") || text.contains("CP3"));
        }
    }
}
