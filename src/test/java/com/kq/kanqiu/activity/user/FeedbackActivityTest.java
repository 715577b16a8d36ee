/*
 * Opens FeedbackActivity with the intent the Me tab's 意见反馈 row starts, checks that an empty submit
 * gets a toast and leaves it open, then submits content and contact and waits for it to finish.
 */
package com.kq.kanqiu.activity.user;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.MainActivity;
import com.kq.kanqiu.fragment.TabMeFragmentTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedbackActivityTest extends AppTestBase {

    @Test
    public void emptyContentIsRefusedSentFeedbackIsStoredAndCloses() throws Exception {
        loggedInUser("13800020021");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                TabMeFragmentTest.row(main, TabMeFragmentTest.meTab(main), "意见反馈")).setup().get();
        feedback.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        feedback.<EditText>findViewById(R.id.etContent).setText(" slowplayer on wifi ");
        feedback.<EditText>findViewById(R.id.etContact).setText("qq 10001");
        feedback.findViewById(R.id.btnSubmit).performClick();
        waitFor(feedback::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The expected value is the first word of the content without the spaces around it, so
        // this checks that the content field, not the contact, was sent.
        assertEquals("slowplayer", lastCode("Feedback from 13800020021"));
    }
}
