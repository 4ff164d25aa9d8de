/*
 * Tests ChatPanel, the screen for one conversation, opened from ChatList's entry for OMAR after he
 * has written first. Messages ME sends are read back from OMAR's Messages node, while OMAR's
 * messages and receipts are pushed into ME's nodes. Checks go through the panel's list adapter,
 * its views and ChatList's chat map. openChatWithOmar sets OMAR's Timer before opening, so the
 * last-seen line has a value; openChat alone leaves it unset.
 */
package com.garvalor.ticketchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalor.ticketchanger.Fragment.ChatList;
import com.garvalor.ticketchanger.classes.Message;
import com.garvalor.ticketchanger.classes.Public;
import com.garvalor.ticketchanger.classes.Status;
import com.garvalor.ticketchanger.classes.UserType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ChatPanelTest extends AppTest {
    private static final String ME = "201000000051";
    private static final String OMAR = "201000000052";
    /**
     * Set by openChat so tests can check ChatList's entry after the panel sends, since ChatList
     * stays alive behind the panel.
     */
    private ChatList chatList;

    private static void fromOmar(String content, int index) throws Exception {
        JSONObject message = new JSONObject().put("senderNumber", OMAR).put("content", content)
                .put("messageIndex", String.valueOf(index)).put("sentTime", System.currentTimeMillis());
        firebase().child("Users/" + ME + "/Messages").push().setValue(message.toString());
    }

    /** Omar writes first; tapping his row opens the chat. */
    private ActivityController<ChatPanel> openChat() throws Exception {
        firebase().child("Users/" + OMAR + "/Name").setValue("Omar");
        chatList = page(startMain(ME, "Mona"), ChatList.class);
        fromOmar("hello", 0);
        waitFor(() -> chatList.getChatsLinkedList().containsKey(OMAR));
        // openChatPanel starts the panel through ChatList's host activity. The recorded intent is
        // then built into a ChatPanel with setup.
        chatList.openChatPanel(chatList.getChatsLinkedList().get(OMAR));
        Intent open = shadowOf(chatList.getActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(ChatPanel.class, open).setup();
    }

    private ChatPanel openChatWithOmar() throws Exception {
        firebase().child("Users/" + OMAR + "/Timer").setValue(System.currentTimeMillis());
        ChatPanel panel = openChat().get();
        waitFor(() -> panel.findViewById(R.id.lastSeenTxt).getVisibility() == View.VISIBLE);
        return panel;
    }

    private static Message message(ChatPanel panel, int position) {
        // Position 0 holds OMAR's first message, and each sent or received message is added after
        // it, so positions follow message indexes here.
        return (Message) ((ListView) panel.findViewById(R.id.chat_list_view)).getAdapter().getItem(position);
    }

    private static int count(ChatPanel panel) {
        return ((ListView) panel.findViewById(R.id.chat_list_view)).getAdapter().getCount();
    }

    private static void send(ChatPanel panel, String text) {
        ((EditText) panel.findViewById(R.id.chat_edit_text1)).setText(text);
        panel.findViewById(R.id.enter_chat1).performClick();
    }

    private static void status(int index, String status) {
        // Builds a receipt for a message index with Public's msgStatusJson and pushes it under
        // ME's MsgStatus, as a receipt from OMAR would arrive.
        firebase().child("Users/" + ME + "/MsgStatus").push().setValue(Public.Companion.msgStatusJson(OMAR, String.valueOf(index), status));
    }

    @Test
    public void privateChatShowsSendsReceivesAndTicks() throws Exception {
        ChatPanel panel = openChatWithOmar();
        assertEquals("Omar", ((TextView) panel.findViewById(R.id.reciverNameTxt)).getText().toString());
        assertEquals("متصل الأن", ((TextView) panel.findViewById(R.id.lastSeenTxt)).getText().toString());
        assertEquals(1, count(panel));
        assertEquals("hello", message(panel, 0).getMessageText());
        assertEquals(UserType.SELF, message(panel, 0).getUserType());

        // The text is trimmed before sending, so " hi there " goes out as "hi there" with
        // messageIndex 1, after OMAR's index 0, and the input field is cleared.
        send(panel, " hi there ");
        JSONObject sent = pushed("Users/" + OMAR + "/Messages").get(0);
        assertEquals("hi there", sent.getString("content"));
        assertEquals(ME, sent.getString("senderNumber"));
        assertEquals(1, sent.getInt("messageIndex"));
        assertEquals(2, count(panel));
        assertEquals("", ((EditText) panel.findViewById(R.id.chat_edit_text1)).getText().toString());
        waitFor(() -> "hi there".equals(chatList.getChatsLinkedList().get(OMAR).get_lastMessage()));
        assertEquals(UserType.OTHER, chatList.getChatsLinkedList().get(OMAR).get_userType());

        fromOmar("again", 1);
        waitFor(() -> count(panel) == 3);
        assertEquals("again", message(panel, 2).getMessageText());
        // With the chat open, an incoming message is answered at once with a RED receipt for its
        // index.
        assertTrue(pushed("Users/" + OMAR + "/MsgStatus").stream().anyMatch(s -> s.optString("index").equals("1") && s.optString("status").equals("RED")));

        status(1, "DELIVERED");
        waitFor(() -> message(panel, 1).getMessageStatus() == Status.DELIVERED);
        status(1, "RED");
        waitFor(() -> message(panel, 1).getMessageStatus() == Status.RED);
        ListView list = panel.findViewById(R.id.chat_list_view);
        // The row is built straight from the adapter, so the tick image reflects the RED status
        // without waiting for the ListView to redraw.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.statustickvvred, shadowOf(((ImageView) row.findViewById(R.id.user_reply_status2)).getDrawable()).getCreatedFromResId());

        panel.onBackPressed();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void lastSeenWaitsForTheTimerAndDatesAnotherYearsDay() throws Exception {
        ActivityController<ChatPanel> controller = openChat();
        TextView lastSeen = controller.get().findViewById(R.id.lastSeenTxt);
        waitFor(() -> true);
        assertEquals(View.GONE, lastSeen.getVisibility());

        Calendar lastYear = Calendar.getInstance();
        int today = lastYear.get(Calendar.DAY_OF_YEAR);
        lastYear.add(Calendar.YEAR, -1);
        // Keeping the day of year while stepping back a year makes the date differ in year only;
        // for example, day 150 now becomes day 150 of last year.
        lastYear.set(Calendar.DAY_OF_YEAR, today);
        firebase().child("Users/" + OMAR + "/Timer").setValue(lastYear.getTimeInMillis());
        waitFor(() -> lastSeen.getVisibility() == View.VISIBLE);
        assertTrue(lastSeen.getText().toString().startsWith("شوهد آخر مرة في "));
        controller.pause().stop().destroy();
    }

    @Test
    public void aRestartedPanelKeepsTheChatAndHidesTheKeyboardWithNothingFocused() throws Exception {
        ActivityController<ChatPanel> first = openChat();
        first.newIntent(new Intent(first.get(), ChatPanel.class));
        assertTrue(first.get().isFinishing());
        ActivityController<ChatPanel> second = Robolectric.buildActivity(ChatPanel.class, shadowOf(first.get()).getNextStartedActivity()).setup();
        first.pause().stop().destroy();
        ChatPanel panel = second.get();
        assertEquals(OMAR, Public.Companion.getInChatNumber());
        send(panel, "still here");
        assertEquals("still here", pushed("Users/" + OMAR + "/Messages").get(0).getString("content"));

        // Nothing holds focus after the restart, so the touch on the list and the back button must
        // work without a focused view.
        assertNull(panel.getCurrentFocus());
        ListView list = panel.findViewById(R.id.chat_list_view);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        panel.findViewById(R.id.goBackBtn).performClick();
        assertTrue(panel.isFinishing());
        second.pause().stop().destroy();
    }

    @Test
    public void blankMessagesAreSkippedAndStatusGoesByIndex() throws Exception {
        ChatPanel panel = openChatWithOmar();
        send(panel, "   ");
        assertEquals(1, count(panel));
        assertTrue(pushed("Users/" + OMAR + "/Messages").isEmpty());
        assertEquals("", ((EditText) panel.findViewById(R.id.chat_edit_text1)).getText().toString());
        LocalBroadcastManager.getInstance(panel).sendBroadcast(new Intent("MessageArrived").putExtra("messageContent", " \n "));
        waitFor(() -> true);
        assertEquals(1, count(panel));

        send(panel, "one");
        send(panel, "two");
        // "one" and "two" take indexes 1 and 2, so a RED receipt for index 2 changes only the
        // message at position 2, and message 1 stays SENT.
        status(2, "RED");
        waitFor(() -> message(panel, 2).getMessageStatus() == Status.RED);
        assertEquals(Status.SENT, message(panel, 1).getMessageStatus());
        ListAdapter adapter = ((ListView) panel.findViewById(R.id.chat_list_view)).getAdapter();
        assertEquals("two", ((Message) adapter.getItem(2)).getMessageText());
    }
}
