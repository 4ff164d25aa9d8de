/*
 * Tests ChatList, the page of chats on the main screen, end to end. Messages are pushed into the
 * signed-in user's Firebase Messages node and receipts into MsgStatus. The tests then check the
 * page's chat map, unread counter, SQLite tables, rows, notifications and the receipts it writes
 * back to the sender. Each test starts MainActivity as ME through startMain and then uses waitFor,
 * because the page reacts through listeners and broadcasts rather than inline. OMAR is the other
 * user; omarRegistered gives him a name, a picture URI and a Timer value before the page starts.
 */
package com.garvalor.ticketchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garvalor.ticketchanger.Fragment.ChatList;
import com.garvalor.ticketchanger.classes.Public;
import com.garvalor.ticketchanger.classes.Status;
import com.garvalor.ticketchanger.classes.chatsRow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest extends AppTest {
    private static final String ME = "201000000031";
    private static final String OMAR = "201000000032";

    /**
     * Builds an incoming message as the app reads it, with messageIndex as a string and sentTime
     * in milliseconds, and pushes it as a string under ME's Messages node.
     */
    private static void incoming(String from, String content, int index) throws Exception {
        JSONObject message = new JSONObject().put("senderNumber", from).put("content", content)
                .put("messageIndex", String.valueOf(index)).put("sentTime", System.currentTimeMillis());
        firebase().child("Users/" + ME + "/Messages").push().setValue(message.toString());
    }

    private static ChatList chatList() {
        return page(startMain(ME, "Mona"), ChatList.class);
    }

    /** Omar's registration as his app leaves it, with a picture in storage. */
    private static void omarRegistered() throws Exception {
        // Writes a 40 by 40 PNG to the cache directory and stores its file URI as ImgUrl, so a
        // test can later check that the app saved its own copy named after his number.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "omar-upload.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        firebase().child("Users/" + OMAR + "/Name").setValue("Omar");
        firebase().child("Users/" + OMAR + "/ImgUrl").setValue(Uri.fromFile(picture).toString());
        firebase().child("Users/" + OMAR + "/Timer").setValue(System.currentTimeMillis());
    }

    /**
     * Waits until the RecyclerView has laid out enough children for the position; position 0 is
     * the top row.
     */
    private static View row(ChatList chatList, int position) {
        RecyclerView list = chatList.getView().findViewById(R.id.chats_recycler_view);
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openChatRequestCreatesTheChatAndOpensIt() {
        ChatList chatList = chatList();
        Intent request = new Intent("OpenChatRequest").putExtra("Number", OMAR).putExtra("DisplayName", "Omar");
        LocalBroadcastManager.getInstance(chatList.getContext()).sendBroadcast(request);
        waitFor(() -> chatList.getChatsLinkedList().containsKey(OMAR));
        Intent opened = shadowOf(chatList.getActivity()).getNextStartedActivity();
        assertEquals(ChatPanel.class.getName(), opened.getComponent().getClassName());
        assertEquals(OMAR, Public.Companion.getInChatNumber());
        assertEquals("Omar", chatList.getChatsLinkedList().get(OMAR).get_name());
        DbManager db = new DbManager(chatList.getContext());
        assertEquals(1, db.getSqlDB().rawQuery("SELECT * FROM Chats WHERE number=?", new String[]{OMAR}).getCount());
        // Each chat's messages sit in a table named after the number, so the number is quoted as
        // an identifier. The table must exist and hold no rows yet.
        assertEquals(0, db.getSqlDB().rawQuery("SELECT * FROM '" + OMAR + "'", null).getCount());
    }

    @Test
    public void incomingMessagesAreStoredCountedAnsweredAndShown() throws Exception {
        omarRegistered();
        ChatList chatList = chatList();
        incoming(OMAR, "hello", 0);
        waitFor(() -> chatList.getChatsLinkedList().containsKey(OMAR));
        chatsRow omar = chatList.getChatsLinkedList().get(OMAR);
        assertEquals("Omar", omar.get_name());
        // The picture must end up in a file named after his number, 201000000032.png, and that
        // file must exist on disk before the second message is sent.
        waitFor(() -> new File(omar.get_imageUrl()).getName().equals(OMAR + ".png") && new File(omar.get_imageUrl()).exists());
        incoming(OMAR, "are you there", 1);
        waitFor(() -> omar.get_lastMessageCounter() == 2);

        assertEquals("are you there", omar.get_lastMessage());
        // Both messages are still unread, so the page counter and the row's list of unread indexes
        // are both 2. ME's Messages node must be empty again after handling. OMAR's MsgStatus gets
        // one DELIVERED receipt per message, each with ME as sender.
        assertEquals(2, chatList.getUnRedMsgCounter());
        assertEquals(2, omar.get_notReadMsgIndexs().size());
        assertTrue(pushed("Users/" + ME + "/Messages").isEmpty());
        assertEquals(2, pushed("Users/" + OMAR + "/MsgStatus").size());
        for (JSONObject status : pushed("Users/" + OMAR + "/MsgStatus")) {
            assertEquals("DELIVERED", status.getString("status"));
            assertEquals(ME, status.getString("sender"));
        }
        // One row per received message in the table named after OMAR's number.
        assertEquals(2, new DbManager(chatList.getContext()).getSqlDB().rawQuery("SELECT * FROM '" + OMAR + "'", null).getCount());
        View row = row(chatList, 0);
        waitFor(() -> text(row, R.id.messageCounter_Txt).equals("2"));
        assertEquals("Omar", text(row, R.id.hisName_Txt));
        assertEquals("are you there", text(row, R.id.lastMessage_Txt));
    }

    @Test
    public void receiptsTickOnlyTheLastMessage() throws Exception {
        ChatList chatList = chatList();
        LocalBroadcastManager.getInstance(chatList.getContext()).sendBroadcast(
                new Intent("OpenChatRequest").putExtra("Number", OMAR).putExtra("DisplayName", "Omar"));
        waitFor(() -> chatList.getChatsLinkedList().containsKey(OMAR));
        LocalBroadcastManager.getInstance(chatList.getContext()).sendBroadcast(new Intent("MessageFromChatPanel")
                .putExtra("Content", new JSONObject().put("messageContent", "hi").put("messageIndex", 1).toString()));
        chatsRow omar = chatList.getChatsLinkedList().get(OMAR);
        waitFor(() -> "hi".equals(omar.get_lastMessage()));
        // Clears the open chat that the request set, so the page no longer counts as inside OMAR's
        // chat when the receipts arrive.
        Public.Companion.setInChatNumber("");
        assertEquals(Status.SENT, omar.get_status());

        firebase().child("Users/" + ME + "/MsgStatus").push().setValue(Public.Companion.msgStatusJson(OMAR, "0", "RED"));
        // The node going empty shows the receipt was read and removed, even though the row's
        // status did not change.
        waitFor(() -> pushed("Users/" + ME + "/MsgStatus").isEmpty());
        assertEquals(Status.SENT, omar.get_status());
        firebase().child("Users/" + ME + "/MsgStatus").push().setValue(Public.Companion.msgStatusJson(OMAR, "1", "DELIVERED"));
        waitFor(() -> omar.get_status() == Status.DELIVERED);
        firebase().child("Users/" + ME + "/MsgStatus").push().setValue(Public.Companion.msgStatusJson(OMAR, "1", "RED"));
        waitFor(() -> omar.get_status() == Status.RED);
        // The row's status image is visible once the last message has been read.
        assertEquals(View.VISIBLE, row(chatList, 0).findViewById(R.id.statusImg).getVisibility());
    }

    @Test
    public void storedChatsLoadNewestFirstWithTheirUnreadCounts() {
        signedInAndRegistered(ME, "Mona");
        DbManager db = new DbManager(RuntimeEnvironment.getApplication());
        String[][] chats = {{"201000000041", "Old", "1000", "{\"notReadMsgIndexs\":[3,4]}"},
                {"201000000042", "New", "3000", ""}, {"201000000043", "Middle", "2000", "{\"notReadMsgIndexs\":[7]}"}};
        for (String[] chat : chats) {
            ContentValues values = new ContentValues();
            values.put("number", chat[0]);
            values.put("name", chat[1]);
            values.put("imageUrl", "");
            values.put("lastMessageTime", chat[2]);
            values.put("lastMessage", "m");
            values.put("messageStatus", "SENT");
            values.put("userType", "SELF");
            values.put("notReadMsgIndexs", chat[3]);
            values.put("lastMessageCounter", 0);
            values.put("lastMsgIndx", 0);
            db.Insert("Chats", values);
        }
        ChatList chatList = chatList();
        assertEquals("[201000000042, 201000000043, 201000000041]", chatList.getChatsLinkedList().keySet().toString());
        assertEquals(3, chatList.getUnRedMsgCounter());
        assertEquals("New", text(row(chatList, 0), R.id.hisName_Txt));
    }

    @Test
    public void anUpgradeStartsTheChatsTableAfresh() throws Exception {
        ChatList chatList = chatList();
        incoming(OMAR, "hi", 0);
        waitFor(() -> chatList.getChatsLinkedList().containsKey(OMAR));
        DbManager db = new DbManager(chatList.getContext());
        // Calling onUpgrade from version 1 to 2 directly must leave Chats without rows, including
        // one just added by an incoming message. The like '%' filter matches every non-null
        // number.
        new DbManager.DatabaseHelperNotes(db, chatList.getContext()).onUpgrade(db.getSqlDB(), 1, 2);
        assertEquals(0, db.Querry("Chats", new String[]{"number"}, "number like ?", new String[]{"%"}, "ID").getCount());
        db.Close();
    }

    @Test
    public void rowActionsOpenCopyClearDeleteAndZoom() throws Exception {
        omarRegistered();
        ChatList chatList = chatList();
        incoming(OMAR, "hello", 0);
        waitFor(() -> chatList.getChatsLinkedList().containsKey(OMAR)
                && new File(chatList.getChatsLinkedList().get(OMAR).get_imageUrl()).exists());

        // Tapping the avatar zooms it into the expanded view and hides the avatar with alpha 0.
        // Waiting for mCurrentAnimator to clear lets the zoom finish before the tap that shrinks
        // it back and restores alpha 1.
        View avatar = row(chatList, 0).findViewById(R.id.hisImage);
        View expanded = chatList.getView().findViewById(R.id.expanded_image);
        waitFor(() -> avatar.hasOnClickListeners());
        avatar.performClick();
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals(0f, avatar.getAlpha(), 0f);
        waitFor(() -> Public.Companion.getMCurrentAnimator() == null);
        expanded.performClick();
        waitFor(() -> expanded.getVisibility() == View.GONE);
        assertEquals(1f, avatar.getAlpha(), 0f);

        // Opening the row starts ChatPanel, pushes a RED receipt after the earlier DELIVERED one,
        // so entry 1 of OMAR's receipts is RED, and sets the unread counter to 0.
        row(chatList, 0).performClick();
        assertEquals(ChatPanel.class.getName(), shadowOf(chatList.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("RED", pushed("Users/" + OMAR + "/MsgStatus").get(1).getString("status"));
        assertEquals(0, chatList.getUnRedMsgCounter());

        // A long click copies the number to the clipboard, shows a toast naming the contact and
        // opens a popup menu. The menu items are triggered directly through its click listener.
        row(chatList, 0).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) chatList.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(OMAR, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Omar"));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.ClearFriendChat));
        DbManager db = new DbManager(chatList.getContext());
        assertEquals(0, db.getSqlDB().rawQuery("SELECT * FROM '" + OMAR + "'", null).getCount());
        // Clearing empties the message table but keeps the chat with a blank last message.
        // Deleting then removes both the map entry and the Chats row.
        assertEquals("", chatList.getChatsLinkedList().get(OMAR).get_lastMessage());

        row(chatList, 0).performLongClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.DeleteFriendChat));
        assertFalse(chatList.getChatsLinkedList().containsKey(OMAR));
        assertEquals(0, db.getSqlDB().rawQuery("SELECT * FROM Chats WHERE number=?", new String[]{OMAR}).getCount());
    }

    @Test
    public void notificationOpensTheChatAndDismissingResetsTheCount() throws Exception {
        omarRegistered();
        ChatList chatList = chatList();
        Public.Companion.setActivityVisible(false);
        incoming(OMAR, "first", 0);
        waitFor(() -> Public.Companion.getNotificationCounter() == 1);
        incoming(OMAR, "second", 1);
        waitFor(() -> Public.Companion.getNotificationCounter() == 2);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification("TicketChanger".hashCode());
        assertEquals("2131689506", notification.getChannelId());

        // The delete intent carries no Number or DisplayName, so notificationReceiver resets the
        // grouping, and the next message counts from 1 again.
        notification.deleteIntent.send();
        waitFor(() -> Public.Companion.getNotificationCounter() == 0);
        incoming(OMAR, "third", 2);
        waitFor(() -> Public.Companion.getNotificationCounter() == 1);
        // Receiving messages alone must not start any activity; only the tap below does.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The content intent carries Number and DisplayName, so the receiver brings MainActivity
        // forward and asks ChatList to open the chat, which starts ChatPanel. A set is used, so
        // the two may be started in either order.
        shadowOf(manager).getNotification("TicketChanger".hashCode()).contentIntent.send();
        waitFor(() -> OMAR.equals(Public.Companion.getInChatNumber()));
        java.util.Set<String> started = new java.util.HashSet<>();
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            started.add(next.getComponent().getShortClassName());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(".MainActivity", ".ChatPanel")), started);
    }
}
