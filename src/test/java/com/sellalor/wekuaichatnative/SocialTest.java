/*
 * Drives the group chat screen through the UI, using the backend process started by TestSupport.
 * Each test logs in as admin, switches to the 社群 screen, and picks a tab and a group row. It then
 * checks that tabs filter groups by type, that paging works, that sending works, and that a muted
 * group refuses to send. Message totals are read back through api, which uses its own login. This
 * shows what the backend stored, not only what the screen displays.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialTest extends TestSupport {
    /**
     * Waiting for "Alice" means the contact list has loaded after login, so the click on 社群 is not
     * lost. A leading "●" marks the tab that is selected.
     */
    MainActivity socialHome() {
        MainActivity activity = loggedIn("admin", "admin123");
        await(() -> find(activity, "Alice") != null);
        click(activity, "社群");
        await(() -> screen(activity).contains("● 客户群"));
        return activity;
    }

    /**
     * The tab is clicked only when the row is not visible already, since 客户群 is the default tab.
     * The " / " comes from the footer's "first–last / total" text and shows that the group opened.
     */
    MainActivity group(String tab, String row) {
        MainActivity activity = socialHome();
        if (find(activity, row) == null) click(activity, tab);
        click(activity, row);
        await(() -> screen(activity).contains(" / "));
        return activity;
    }

    @Test
    public void tabsListOnlyTheirTypesGroups() {
        MainActivity activity = socialHome();
        assertTrue(screen(activity).contains("VIP客户群（120人）"));
        assertTrue(screen(activity).contains("新客户群（35人）"));
        assertFalse(screen(activity).contains("供应商群（8人）"));
        // After switching tab, the customer groups disappear and the muted supplier group shows
        // its 已禁言 suffix. So each tab lists only its own type of group.
        click(activity, "供应商群");
        assertTrue(screen(activity).contains("● 供应商群"));
        assertTrue(screen(activity).contains("供应商群（8人） · 已禁言"));
        assertFalse(screen(activity).contains("VIP客户群"));
    }

    @Test
    public void pagingShowsTheEarlierWindowAndKeepsTheDraft() {
        MainActivity activity = group("客户群", "VIP客户群");
        // The footer is "first–last / total". With 12 messages, the newest window holds messages
        // 3–12.
        assertEquals("3–12 / 12", activity.socialFooter.getText().toString());
        type(activity, "输入群消息", "草稿");
        click(activity, "更早");
        // Going earlier from 3–12 leaves only messages 1 and 2, so the window shrinks to 1–2
        // instead of sliding past the start. The draft typed before paging must survive the
        // reload.
        await(() -> activity.socialFooter.getText().toString().equals("1–2 / 12"));
        // The trailing newline stops "群消息 1" from also matching "群消息 10" to "群消息 12".
        assertTrue(screen(activity).contains("群消息 1\n"));
        assertFalse(screen(activity).contains("群消息 12"));
        assertEquals("草稿", activity.socialInput.getText().toString());
        click(activity, "更早");
        // A second press at the first message shows a status line instead of loading again.
        assertEquals("没有更早的消息了", activity.socialStatus.getText().toString());
    }

    @Test
    public void sendingStoresTheMessageAndShowsTheNewestWindow() throws Exception {
        MainActivity activity = group("客户群", "VIP客户群");
        type(activity, "输入群消息", "本周活动");
        click(activity, "发送");
        // Sending raises the total to 13 and jumps to the newest window, 4–13.
        await(() -> activity.socialFooter.getText().toString().equals("4–13 / 13"));
        assertTrue(screen(activity).contains("我：本周活动"));
        assertEquals("已发送", activity.socialStatus.getText().toString());
        assertEquals("共 13 条消息", activity.socialCount.getText().toString());
        // The total is read from the backend for group 11, the id this test expects for VIP客户群.
        // This proves the message was stored and not only drawn on screen.
        assertEquals(13, api("GET", "/api/wechat/groups/11/messages", null).getInt("total"));
    }

    @Test
    public void aMutedGroupSendsNothing() throws Exception {
        // The row prefix "供应商群（" matches the group row but not the tab labelled "供应商群". That tab
        // is what group() clicks first.
        MainActivity activity = group("供应商群", "供应商群（");
        type(activity, "输入群消息", "有货吗");
        click(activity, "发送");
        assertEquals("该群已关闭发送", activity.socialStatus.getText().toString());
        // The backend total for group 12 stays at 2, so the refusal stored nothing.
        assertEquals(2, api("GET", "/api/wechat/groups/12/messages", null).getInt("total"));
    }
}
