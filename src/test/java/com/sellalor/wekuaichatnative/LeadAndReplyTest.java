/*
 * Exercises two server-backed forms under Robolectric: a contact's lead analysis dialog and the
 * account's reply settings. Each test edits fields found by their labels, saves, then checks the
 * on-screen confirmation and the value the server now returns.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LeadAndReplyTest extends TestSupport {
    @Test
    public void leadAnalysisIsSavedAndSummarised() throws Exception {
        MainActivity activity = openChat("Alice");
        click(activity, "客户分析");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog opens filled with the phone number already stored for Alice.
        assertTrue(screen(activity).contains("[电话] 13800000001"));
        type(activity, "电话", "13900000002");
        type(activity, "阶段", "成交");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> screen(activity).contains("客户分析已保存"));
        // The summary shows the edited phone and keeps the stored name unchanged.
        assertTrue(screen(activity).contains("电话：13900000002\n"));
        assertTrue(screen(activity).contains("姓名：Alice Chen\n"));
        assertEquals("成交", api("GET", "/api/leads/wxid_alice", null).getString("stage"));
    }

    @Test
    public void replySettingsComeBackAfterSaving() throws Exception {
        MainActivity activity = loggedIn("admin", "admin123");
        click(activity, "回复设置");
        await(() -> find(activity, "关键词回复") != null);
        CheckBox keywords = (CheckBox) find(activity, "关键词回复");
        assertFalse(keywords.isChecked());
        keywords.setChecked(true);
        type(activity, "非工作时间回复", "明早九点回复您");
        click(activity, "保存");
        await(() -> screen(activity).contains("回复设置已保存"));
        assertTrue(api("GET", "/api/reply-settings", null).getBoolean("keyword_reply_enabled"));

        // Leaving and reopening makes the form load again, so the checked box and reply text must
        // come back from what was saved.
        click(activity, "返回");
        click(activity, "回复设置");
        await(() -> screen(activity).contains("[非工作时间回复] 明早九点回复您"));
        assertTrue(((CheckBox) find(activity, "关键词回复")).isChecked());
    }
}
