/*
 * Tests sending gifts from the gift dialog of a fullscreen room. A user gets tickets by signing in
 * for the day through the backend. The dialog shows that balance, lowers it by the gift's price
 * and sends the gift into the room. The room's gift layout shows the user's own gifts and those
 * another user sends through the backend's give_gift call.
 */
package com.kq.kanqiu.activity;

import static com.kq.kanqiu.activity.LiveDetailsActivityTest.imInRoom;
import static com.kq.kanqiu.activity.LiveDetailsActivityTest.openRoom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.TextView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.util.AppState.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class GiftDialogTest extends AppTestBase {

    /** A user who signed in today (10 tickets), stored as the app stores a user. */
    static UserInfo withTickets(String phone) throws Exception {
        UserInfo user = loggedInUser(phone);
        post(new OkHttpClient(), "api/receive/" + user.uuid + "/qiandao", new FormBody.Builder().build());
        // The local copy is set to the 10 tickets the sign-in granted and stored again, so the
        // dialog starts from the same balance the backend holds.
        user.ticket = 10;
        UserManager.setUser(user);
        return user;
    }

    /** Opens the gift dialog from the controller of a fullscreen room and waits for the gift list. */
    static Dialog giftDialog(LiveDetailsActivity room) {
        // Fullscreen is entered before the gift tap; the login test later checks that being sent
        // to login also ends fullscreen.
        room.mediaController.findViewById(R.id.ivFullScreen).performClick();
        room.mediaController.findViewById(R.id.ivControllerGift).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The grid is filled after the gift list loads, and a count of 4 means the whole list has
        // arrived.
        waitFor(() -> ((GridView) dialog.findViewById(R.id.gvGift)).getAdapter().getCount() == 4);
        return dialog;
    }

    static void send(Dialog dialog, int position) {
        GridView grid = dialog.findViewById(R.id.gvGift);
        // A row view is built from the adapter so the click carries a real view for that position,
        // and Send then acts on the selected gift.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        dialog.findViewById(R.id.tvSend).performClick();
    }

    @Test
    public void sentGiftLowersBalanceAndPlaysInTheRoomWithOtherClientsGifts() throws Exception {
        UserInfo other = withTickets("13800050011");
        withTickets("13800050012");
        LiveDetailsActivity room = openRoom("101");
        imInRoom("101");
        Dialog dialog = giftDialog(room);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("啤酒|5看球币"));
        TextView ticket = dialog.findViewById(R.id.tvTicket);
        assertEquals("看球币：10", ticket.getText().toString());
        // Position 1 is the beer at 5 tickets, so the balance goes from 10 to 5, both on screen
        // and in the stored user.
        send(dialog, 1);
        waitFor(() -> "看球币：5".equals(ticket.getText().toString()));
        assertEquals(5, UserManager.getUser().ticket);
        waitFor(() -> texts(room.giftLayout).contains("送出 啤酒"));

        // Gift 1 sent twice by the other user must show in the room under that user's nickname
        // with the count x2.
        post(new OkHttpClient(), "api/user/give_gift", new FormBody.Builder().add("uuid", other.uuid)
                .add("gift_id", "1").add("room_id", "101").add("num", "2").build());
        waitFor(() -> texts(room.giftLayout).contains(other.nickname + "|送出 鲜花|x2|"));
    }

    @Test
    public void giftNeedsLoginAndIsRefusedBeyondTheBalance() throws Exception {
        LiveDetailsActivity room = openRoom("101");
        Dialog dialog = giftDialog(room);
        send(dialog, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        // Sending without a signed-in user opens LoginActivity, closes the dialog and leaves
        // fullscreen.
        assertTrue(!dialog.isShowing() && !room.mediaController.isFullScreen);

        withTickets("13800050013");
        dialog = giftDialog(room);
        send(dialog, 3);
        // Position 3 costs 50. With 10 tickets the toast names a shortfall of 50 − 10 = 40, and
        // the shown balance stays at 10.
        waitFor(() -> "看球币不足，还差40看球币".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("看球币：10", ((TextView) dialog.findViewById(R.id.tvTicket)).getText().toString());
    }
}
