/*
 * Drives MainActivity's chat screen under Robolectric: paging older messages, sending text,
 * refusing empty input and resending a failed message. Sends and loads finish asynchronously, so
 * each test acts on views found by their text and then waits until the screen or the stored
 * history from api() shows the result.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends TestSupport {
    /**
     * Counts the matches of words in screen. The -1 limit keeps trailing empty pieces, so a match
     * at the very end still counts: splitting "ab" on "b" gives ["a", ""], length 2, count 1,
     * where the default limit would give 0.
     */
    static int count(String screen, String words) {
        return screen.split(java.util.regex.Pattern.quote(words), -1).length - 1;
    }

    /**
     * Reads Alice's stored conversation for binding 3 and slot-a from the server, up to 100
     * messages, whatever the screen shows.
     */
    JSONArray history() throws Exception {
        return api("GET", "/api/wechat/messages?contact=wxid_alice&binding_id=3&slot_key=slot-a&limit=100", null)
                .getJSONArray("messages");
    }

    @Test
    public void loadEarlierAppendsTheOlderPage() {
        MainActivity activity = openChat("Alice");
        assertFalse(screen(activity).contains("Alice：消息 5\n"));
        click(activity, "加载更早消息");
        await(() -> screen(activity).contains("Alice：消息 5\n"));
        // The newline keeps 消息 1 from matching inside 消息 10 to 消息 19.
        assertTrue(screen(activity).contains("Alice：消息 1\n"));
        assertTrue(screen(activity).contains("消息 20"));
        assertFalse("no more pages", screen(activity).contains("加载更早消息"));
    }

    @Test
    public void sentTextIsStoredAndShownOnce() throws Exception {
        MainActivity activity = openChat("Alice");
        type(activity, "输入消息", "明天发货");
        click(activity, "发送");
        await(() -> screen(activity).contains("明天发货\n" + MainActivity.SENT));
        await(() -> activity.hiddenClientIds.size() == 1);
        // A count of one shows the sent text is drawn once, not as both a pending bubble and a
        // stored copy.
        assertEquals(1, count(screen(activity), "我：明天发货"));
        JSONArray stored = history();
        assertEquals("明天发货", stored.getJSONObject(stored.length() - 1).getString("content"));
        // The pending bubble's tag must equal the client_message_id the server stored, which links
        // the local bubble to the saved message.
        assertEquals(activity.pendingBubbles.get(0).getTag(),
                stored.getJSONObject(stored.length() - 1).getString("client_message_id"));
    }

    @Test
    public void emptyInputSendsNothing() throws Exception {
        MainActivity activity = openChat("Alice");
        int before = history().length();
        click(activity, "发送");
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.pendingBubbles.isEmpty());
        assertEquals(before, history().length());
    }

    @Test
    public void aFailedBubbleResendsItsText() {
        MainActivity activity = loggedIn("admin", "admin123");
        await(() -> find(activity, "Bob") != null);
        click(activity, "Bob");
        type(activity, "输入消息", "在吗");
        click(activity, "发送");
        await(() -> screen(activity).contains("在吗\n" + MainActivity.FAILED + "：联系人已被拉黑"));
        click(activity, "取消拉黑");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.chatTitle.getText().toString().equals("Bob"));
        click(activity, "我：在吗");
        await(() -> screen(activity).contains("在吗\n" + MainActivity.SENT));
        // After the resend succeeds, the text still appears once, so the failed bubble was
        // replaced and not joined by a second copy.
        await(() -> count(screen(activity), "我：在吗") == 1);
    }
}
