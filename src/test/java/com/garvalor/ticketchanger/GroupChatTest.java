/*
 * Robolectric tests for the group chat screen, run against the fake Firebase backend and helpers
 * that AppTest provides. openGroupChat seeds three messages under GroupChat/Msg and starts the
 * main screen as ME. It then clicks the group chat entry in ChatList and builds GroupChat from the
 * intent that click started. The tests then check presence under GroupChat/Online, sending and its
 * throttle, how rows from one sender are grouped, and the long-press menu.
 */
package com.garvalor.ticketchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garvalor.ticketchanger.Fragment.ChatList;
import com.garvalor.ticketchanger.classes.Public;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends AppTest {
    /**
     * ME is the signed-in user. OMAR is the other participant, whose messages come first.
     */
    private static final String ME = "201000000061";
    private static final String OMAR = "201000000062";
    /**
     * Kept after openGroupChat so a test can later inspect the chat map that ChatList holds.
     */
    private ChatList chatList;

    /**
     * Writes a message the way another client would: a JSON string with Number, Name, content and
     * sentTime, pushed under GroupChat/Msg.
     */
    private static void groupMessage(String number, String name, String content) throws Exception {
        JSONObject message = new JSONObject().put("Number", number).put("Name", name).put("content", content)
                .put("sentTime", System.currentTimeMillis());
        // push() gives each message a fresh key, so the seeded messages keep the order in which
        // they were written.
        firebase().child("GroupChat/Msg").push().setValue(message.toString());
    }

    /** The group chat as opened from the chat list, with Omar's two messages and one of the user's before it. */
    private ActivityController<GroupChat> openGroupChat() throws Exception {
        groupMessage(OMAR, "Omar", "hello");
        groupMessage(OMAR, "Omar", "anyone here");
        // The user's own message comes last. Rows 0 and 1 are then a run from Omar, and row 2 is
        // the user's.
        groupMessage(ME, "Mona", "hi");
        chatList = page(startMain(ME, "Mona"), ChatList.class);
        chatList.getView().findViewById(R.id.group_chat_layout).performClick();
        // GroupChat is built from the intent that the ChatList click started, so it receives the
        // extras the app itself puts there.
        ActivityController<GroupChat> controller =
                Robolectric.buildActivity(GroupChat.class, shadowOf(chatList.getActivity()).getNextStartedActivity()).setup();
        // Messages arrive through an asynchronous listener, so the helper waits until all three
        // seeded ones are in the list.
        waitFor(() -> controller.get().getGroupChatMessages().size() == 3);
        return controller;
    }

    /**
     * Waits until the RecyclerView has more than position children, then returns the child at that
     * index.
     */
    private static View row(GroupChat chat, int position) {
        RecyclerView list = chat.findViewById(R.id.chats_recycler_view);
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /**
     * value returns a Map only when GroupChat/Msg has children; anything else counts as zero
     * messages sent.
     */
    private static int sent() {
        Object messages = value("GroupChat/Msg");
        return messages instanceof Map ? ((Map<?, ?>) messages).size() : 0;
    }

    @Test
    public void groupChatListsSendsShowsPresenceAndOpensPrivateChats() throws Exception {
        ActivityController<GroupChat> controller = openGroupChat();
        GroupChat chat = controller.get();
        // Opening the chat marks the user present with an empty string under GroupChat/Online.
        assertEquals("", value("GroupChat/Online/" + ME));
        TextView omarsName = row(chat, 0).findViewById(R.id.sender_name);
        assertEquals("Omar", omarsName.getText().toString());
        // Row 2 is the user's own "hi", whose sender name is drawn in black.
        assertEquals(Color.BLACK, ((TextView) row(chat, 2).findViewById(R.id.sender_name)).getCurrentTextColor());
        assertNull(chat.getCurrentFocus());
        // A touch-down at (5, 5) is delivered to the list to run its touch handling; nothing is
        // asserted about it.
        chat.findViewById(R.id.chats_recycler_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));

        ((EditText) chat.findViewById(R.id.chat_edit_text1)).setText("good morning");
        chat.findViewById(R.id.enter_chat1).performClick();
        // The sent message returns through the same listener as the fourth entry, with ME as its
        // sender.
        waitFor(() -> chat.getGroupChatMessages().size() == 4);
        assertEquals(ME, chat.getGroupChatMessages().get(3).getMessageSenderNumber());
        assertEquals("good morning", chat.getGroupChatMessages().get(3).getMessageContent());

        // Long-pressing Omar's first message and choosing private_chat must set Public's in-chat
        // number to OMAR. It must also add Omar under his number in ChatList's chat map.
        row(chat, 0).findViewById(R.id.messageBackground).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.private_chat));
        waitFor(() -> OMAR.equals(Public.Companion.getInChatNumber()));
        assertEquals("Omar", chatList.getChatsLinkedList().get(OMAR).get_name());

        // Pausing the screen removes the presence entry, so the node reads back as null.
        controller.pause();
        assertNull(value("GroupChat/Online/" + ME));
    }

    @Test
    public void sendingIsThrottledToOneMessageEveryTwoSeconds() throws Exception {
        GroupChat chat = openGroupChat().get();
        EditText box = chat.findViewById(R.id.chat_edit_text1);
        box.setText("one");
        chat.findViewById(R.id.enter_chat1).performClick();
        // Three seeded messages plus "one" make four.
        assertEquals(4, sent());
        // The toast count is taken before the blocked click, so the next checks count only the
        // waiting toast.
        int toasts = ShadowToast.shownToastCount();
        box.setText("two");
        // A second click within two seconds shows the waiting toast and pushes nothing.
        chat.findViewById(R.id.enter_chat1).performClick();
        assertEquals("يجب الأنتظار ثانيتين لترسل رساله اخري", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // A third click inside the same window adds no second toast and still sends nothing.
        chat.findViewById(R.id.enter_chat1).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(4, sent());
        // After 2.1 seconds the window has passed, so the next click pushes a fifth message.
        Thread.sleep(2100);
        chat.findViewById(R.id.enter_chat1).performClick();
        assertEquals(5, sent());
    }

    @Test
    public void aRunFromOneSenderShowsTheNameOnceAndTheTimeLastAndCopies() throws Exception {
        GroupChat chat = openGroupChat().get();
        // groupMessage here is the element type of getGroupChatMessages, not the helper method of
        // the same name.
        groupMessage g1 = chat.getGroupChatMessages().get(0);
        groupMessage g2 = chat.getGroupChatMessages().get(1);
        groupMessage g3 = chat.getGroupChatMessages().get(2);
        // Worked case: Omar's "hello" opens his run, so it shows the name and not the time.
        // "anyone here" ends the run, so it shows the time and not the name. Mona's lone "hi"
        // shows both.
        assertTrue(g1.getSenderTitleStatus());
        assertFalse(g1.getSentTimeStatus());
        assertFalse(g2.getSenderTitleStatus());
        assertTrue(g2.getSentTimeStatus());
        assertTrue(g3.getSenderTitleStatus());
        assertTrue(g3.getSentTimeStatus());
        // The views follow the flags: the name in row 1 and the time in row 0 are GONE.
        assertEquals(View.GONE, row(chat, 1).findViewById(R.id.sender_name).getVisibility());
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.msg_time).getVisibility());

        // Choosing copy_msg on row 1 puts that message's text on the clipboard.
        row(chat, 1).findViewById(R.id.messageBackground).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.copy_msg));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("anyone here", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
