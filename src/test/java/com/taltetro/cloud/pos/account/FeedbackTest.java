/*
 * Drives the feedback screens end to end under Robolectric. A push notification published after
 * login supplies the intent that opens the list. add() then submits two entries through the form
 * screen, and the test replies in one entry's conversation. Each step waits on the UI (a dialog
 * closing, an adapter count, a screen finishing) before the next, because the screens load from
 * the server in the background. At the end it reads what StubServers kept for the tenant, so the
 * UI steps must finish before the server-side assertions.
 */
package com.taltetro.cloud.pos.account;

import static com.taltetro.cloud.pos.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.AddTipsActivity;
import com.taltetro.cloud.pos.activity.TipsDetailActivity;
import com.taltetro.cloud.pos.activity.TisListActivity;
import com.taltetro.cloud.pos.service.PushServiceTest;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/**
 * The feedback list opens from a push message's notification; two pieces of feedback are
 * sent, listed, and one gets a reply in its conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void sendTwoListThemAndReply() throws Exception {
        Notification pushed = PushServiceTest.publishAfterLogin(UserSteps.loginToHome(), "您的建议已回复");
        // getSavedIntent unwraps the notification's PendingIntent, so the list is built with
        // exactly the intent a tap on the notification would launch.
        TisListActivity list = Robolectric.buildActivity(TisListActivity.class, shadowOf(pushed.contentIntent).getSavedIntent()).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.lvTips);
        // The list shows a dialog while it loads; the row count means nothing until that dialog
        // has closed.
        UserSteps.waitUntil("the list loaded", () -> !UserSteps.latestDialog().isShowing());
        // The seeded tenant starts with no feedback, which makes the later count of two exact.
        assertEquals(0, rows.getAdapter().getCount());

        add(list, R.id.rb_type_suggest, "菜单建议", "希望增加按口味筛选");
        add(list, R.id.rb_type_consult, "打印咨询", "厨房打印机怎么设置两台");
        // Each add() hands a result back to the list, which reloads; waiting for two rows covers
        // both reloads.
        UserSteps.waitUntil("two rows", () -> rows.getAdapter().getCount() == 2);

        // open the first piece of feedback (listed below the newer one) and answer in its conversation
        int row = rows.getPositionForView(UserSteps.rowWith(rows, "菜单建议"));
        // The position is looked up from the row view rather than assumed, because the newer entry
        // lists first.
        rows.performItemClick(rows.getChildAt(row), row, row);
        TipsDetailActivity detail = UserSteps.next(list, TipsDetailActivity.class);
        ListView talk = (ListView) detail.findViewById(R.id.lvItem);
        // A fresh entry's conversation holds only its original content, hence one item.
        UserSteps.waitUntil("the conversation", () -> talk.getAdapter().getCount() == 1);
        EditText reply = (EditText) detail.findViewById(R.id.etSend);
        // Sending with the field still empty must raise the dialog answered next, not add a line.
        reply.onEditorAction(EditorInfo.IME_ACTION_SEND);
        answerDialog("不能发送空内容", true);
        reply.setText("另外希望支持拼音搜索");
        reply.onEditorAction(EditorInfo.IME_ACTION_SEND);
        UserSteps.waitUntil("the reply in the conversation", () -> talk.getAdapter().getCount() == 2);

        // The server keeps entries in sending order: index 0 is the first one added, the replied
        // one with two details, and index 1 is the consult entry with one.
        List<Map<String, Object>> kept = suggestions();
        assertEquals(2, kept.size());
        assertEquals("2", kept.get(0).get("SuggestType"));
        assertEquals("13912345678", kept.get(0).get("Phone"));
        assertEquals(2, ((List<?>) kept.get(0).get("Details")).size());
        assertEquals("1", kept.get(1).get("SuggestType"));
        assertEquals(1, ((List<?>) kept.get(1).get("Details")).size());
    }

    /** 新建 on the list: an empty submit first, then the filled form; the list reloads when it comes back. */
    private static void add(TisListActivity list, int type, String title, String content) {
        tap(list, R.id.rlAdd);
        AddTipsActivity form = UserSteps.next(list, AddTipsActivity.class);
        // An empty submit is refused with a dialog before any field is filled.
        tap(form, R.id.btn_tips_submit);
        answerDialog("不能发送空内容", true);
        // type is the id of a radio button, tapped to choose the category of the entry.
        tap(form, type);
        type(form, R.id.et_tips_title, title);
        type(form, R.id.et_tips_content, content);
        type(form, R.id.et_tips_contacts, "张三");
        type(form, R.id.et_tips_phone, "13912345678");
        tap(form, R.id.btn_tips_submit);
        // The form finishes only after the send succeeds, so isFinishing marks the end of the
        // request.
        UserSteps.waitUntil("the feedback sent", form::isFinishing);
        // Passing the form's result to the list is what makes it reload; without it the row count
        // would not grow.
        UserSteps.returnResult(form, list);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> suggestions() {
        // The tenant's "Suggestions" entry holds each kept piece of feedback as a map; the cast is
        // unchecked.
        return (List<Map<String, Object>>) StubServers.tenant("100001").get("Suggestions");
    }
}
