/*
 * Drives the chat screen end to end. Each test opens MainActivity, follows its chat entry to the
 * ChatActivity it starts, and then talks to the backend's room 1000 through pushes and a second IM
 * client. History arrives before the IM connection is started with startIm, so tests wait for
 * history first. They rely on live lines only after the join shows in the list or the people
 * count.
 */
package com.kq.kanqiu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.net.URI;
import java.util.Map;

public class ChatActivityTest extends AppTestBase {

    /**
     * Builds ChatActivity from the intent MainActivity itself started, so the screen gets the same
     * extras the app passes; a non-null notice is added on top as the notice extra.
     */
    static ChatActivity openChat(String notice) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvChat).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (notice != null) intent.putExtra("notice", notice);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** Pushes a chat line to room 1000 through the stand-in until the screen shows it (the IM join is asynchronous). */
    static void pushUntilShown(ChatActivity chat, String text) {
        waitFor(() -> {
            push(text, false);
            return list(chat).contains(text);
        });
    }

    /**
     * Joins all visible texts of the message list; every assertion on shown messages searches this
     * string.
     */
    static String list(ChatActivity chat) {
        return texts(chat.findViewById(R.id.listView));
    }

    /**
     * Sends a type 2 chat line to room 1000. The uuid a101 goes with anchor true and f9 with a
     * fan, and the time is in whole seconds.
     */
    static void push(String text, boolean anchor) {
        backend.push("1000", Map.of("type", "2", "room", "1000", "uuid", anchor ? "a101" : "f9", "content", text,
                "anchor", anchor, "time", System.currentTimeMillis() / 1000));
    }

    @Test
    public void historyPeopleCountAndNoticeShown() {
        ChatActivity chat = openChat("今晚八点开聊");
        waitFor(() -> list(chat).contains("曼城必胜！"));
        assertTrue(list(chat).contains("球哥老王"));
        startIm();
        // The people count on the title bar reads 0 until the IM join reports numbers, so a change
        // shows the join has happened.
        waitFor(() -> !"0".equals(((TextView) chat.findViewById(R.id.tvTitleRight)).getText().toString()));
        assertEquals("今晚八点开聊", chat.noticeText.getText().toString());
        chat.findViewById(R.id.ivClose).performClick();
        assertEquals(View.GONE, chat.noticeLayout.getVisibility());
    }

    @Test
    public void sentMessageReachesAnotherClientAndEmptyOneIsNotSent() throws Exception {
        UserInfo me = loggedInUser("13800040001");
        ChatActivity chat = openChat(null);
        startIm();
        waitFor(() -> list(chat).contains("曼城必胜！"));
        // The count before sending lets the next step prove that an input of only spaces adds no
        // item.
        int shown = chat.getItemCount();
        try (BufferedReader other = imClient("1000")) {
            chat.inputEdit.setText("  ");
            chat.findViewById(R.id.btnSend).performClick();
            assertEquals(shown, chat.getItemCount());
            chat.inputEdit.setText("t4 说两句");
            chat.findViewById(R.id.btnSend).performClick();
            idle();
            assertTrue(list(chat).contains("t4 说两句"));
            assertEquals("", chat.inputEdit.getText().toString());
            // The other client reads lines until one of type 2 arrives, which must carry both the
            // sent text and the sender's uuid.
            String line = readUntil(other, "\"type\":\"2\"");
            assertTrue(line, line.contains("t4 说两句") && line.contains(me.uuid));
        }
    }

    @Test
    public void onlyAnchorSwitchFiltersLiveMessages() {
        ChatActivity chat = openChat(null);
        startIm();
        pushUntilShown(chat, "球迷甲发言");
        // With the switch on, a fan line and then an anchor line are pushed. Waiting for the later
        // anchor line gives the earlier fan line its chance to show before checking that it did
        // not.
        chat.onlyAnchorCheck.performClick();
        push("球迷乙发言", false);
        push("主播发言", true);
        waitFor(() -> list(chat).contains("主播发言"));
        assertFalse(list(chat).contains("球迷乙发言"));
    }

    @Test
    public void dropIsNoticedAndReconnectRejoinsTheRoom() throws Exception {
        ChatActivity chat = openChat(null);
        startIm();
        pushUntilShown(chat, "断线前");
        assertFalse(chat.disconnected);
        // Stopping the backend must set disconnected. Restarting it on the same port lets the
        // reconnect find it, and a fresh line shown in the list proves the room was joined again.
        backend.stop();
        waitFor(() -> chat.disconnected);
        backend.start(URI.create(base).getPort());
        waitFor(() -> !chat.disconnected);
        pushUntilShown(chat, "重连后");
    }
}
