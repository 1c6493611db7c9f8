package com.mimebex.guardpatrol;

import static com.mimebex.guardpatrol.AdminScreensTest.value;
import static com.mimebex.guardpatrol.GuardActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class MessagesAndHelpTest extends AppTestBase {
    private static View row(RecyclerView rv, int position) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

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
        Robolectric.buildService(PatrolMonitorService.class).create();
        idle();

        signIn("sam@acme.com", "ABC123", "supervisor");
        ChatListActivity list = start(ChatListActivity.class);
        list.findViewById(R.id.fab_new_chat).performClick();
        idle();
        AdminScreensTest.chooseItem(0);
        ChatActivity chat = openChat(gus, "Gus");
        // One process plays both phones: Gus's service asks the shared auth for its user.
        signIn("gus@acme.com", "ABC123", "guard");
        send(chat, "");
        assertEquals(null, value("companies/ABC123/messages"));
        send(chat, "Hello");
        send(chat, "Check gate");
        assertTrue(titles().contains("New Message from Sam"));
        String chatId = sam.compareTo(gus) < 0 ? sam + "_" + gus : gus + "_" + sam;
        Map<?, ?> messages = (Map<?, ?>) value("companies/ABC123/messages/" + chatId);
        String lastId = (String) value("companies/ABC123/user_chats/" + sam + "/" + gus + "/lastMessageId");
        assertEquals("delivered", ((Map<?, ?>) messages.get(lastId)).get("status"));
        RecyclerView rv = chat.findViewById(R.id.rv_messages);
        assertEquals("delivered", row(rv, 1).findViewById(R.id.iv_status).getTag());
        assertEquals("sent", row(rv, 0).findViewById(R.id.iv_status).getTag());

        signIn("gus@acme.com", "ABC123", "guard");
        ChatActivity reply = openChat(sam, "Sam");
        send(reply, "On it");
        ChatListActivity gusList = start(ChatListActivity.class);
        View first = row(gusList.findViewById(R.id.rv_chats), 0);
        assertEquals("Sam", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("On it", ((TextView) first.findViewById(R.id.tv_last_message)).getText().toString());
        assertEquals("On it", value("companies/ABC123/user_chats/" + sam + "/" + gus + "/lastMessage"));
        assertEquals("Gus", value("companies/ABC123/user_chats/" + sam + "/" + gus + "/otherName"));
    }

    @Test
    public void helpShowsTheRolePage() {
        addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        signIn("sam@acme.com", "ABC123", "supervisor");
        SupervisorActivity sup = start(SupervisorActivity.class);
        shadowOf(sup).clickMenuItem(R.id.action_help);
        HelpActivity help = start(HelpActivity.class, shadowOf(sup).getNextStartedActivity());
        assertEquals("file:///android_asset/help/supervisor.html", shadowOf((android.webkit.WebView) help.findViewById(R.id.webview_help)).getLastLoadedUrl());
        HelpActivity other = start(HelpActivity.class, new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("role", "x"));
        assertEquals("file:///android_asset/help/guard.html", shadowOf((android.webkit.WebView) other.findViewById(R.id.webview_help)).getLastLoadedUrl());
    }

    @Test
    public void logReportFiltersByDefaultWindowAndSearch() {
        addUser("ABC123", "Sam", "sam@acme.com", "supervisor");
        signIn("sam@acme.com", "ABC123", "supervisor");
        long now = System.currentTimeMillis();
        company("ABC123").child("patrol_logs/a").setValue(new PatrolLog("CP1", "Gate", "Gus", "g1", "ABC123", now, null, "1 Main", "50%", null));
        company("ABC123").child("patrol_logs/b").setValue(new PatrolLog("CP2", "Yard", "Gus", "g1", "ABC123", now - 40L * 86400000L, null, "1 Main", "50%", null));
        company("ABC123").child("patrol_logs/c").setValue(new PatrolLog("CP1", "Gate", "Ann", "g2", "ABC123", now, null, "9 Side", "50%", null));
        LogReportActivity a = start(LogReportActivity.class);
        a.findViewById(R.id.btn_search).performClick();
        assertEquals(2, AdminScreensTest.rows(a.findViewById(R.id.lv_patrol_logs)).size());
        ((EditText) a.findViewById(R.id.et_filter_site)).setText("1 main");
        a.findViewById(R.id.btn_search).performClick();
        assertEquals(2, AdminScreensTest.rows(a.findViewById(R.id.lv_patrol_logs)).size());
        ((EditText) a.findViewById(R.id.et_filter_checkpoint)).setText("cp2");
        a.findViewById(R.id.btn_search).performClick();
        assertEquals(1, AdminScreensTest.rows(a.findViewById(R.id.lv_patrol_logs)).size());

        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_export_pdf).getVisibility());
    }
}
