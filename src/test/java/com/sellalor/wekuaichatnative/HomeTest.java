/*
 * Checks MainActivity's home screen and account-wide flows under Robolectric: the bound WeChat
 * accounts and contact list, dropping a token the server rejects, blocking a contact, binding
 * another account by QR code and the update check. Tests change server state through api(),
 * including /stub paths, then wait for the screen, the stored preferences or a started intent to
 * follow.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {
    @Test
    public void homeListsTheBoundWechatsContactsAndOpensAChat() {
        MainActivity activity = loggedIn("admin", "admin123");
        await(() -> find(activity, "Bob") != null);
        assertTrue(screen(activity).contains("已绑定微信 1 个，当前：销售一号"));
        assertTrue(screen(activity).contains("Alice（老客户）"));
        assertTrue(screen(activity).contains("Bob · 已拉黑"));
        click(activity, "Alice");
        assertEquals("Alice", activity.chatTitle.getText().toString());
    }

    @Test
    public void aRejectedTokenGoesBackToLogin() {
        // commit() writes synchronously, so the token is already stored when launch() creates the
        // activity that reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
                .putString("token", "from-an-earlier-server").putString("user_id", "1").commit();
        MainActivity activity = launch();
        await(() -> find(activity, "登录") != null);
        // The server refuses this token, so both the in-memory token and the stored preference
        // must be gone once the login screen is back.
        assertEquals("", activity.auth.token());
        assertFalse(activity.prefs.contains("token"));
    }

    @Test
    public void blockingAContactIsKeptByTheServerAndShown() throws Exception {
        MainActivity activity = openChat("Alice");
        click(activity, "拉黑");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.chatTitle.getText().toString().equals("Alice（已拉黑）"));
        assertEquals("取消拉黑", activity.blockButton.getText().toString());
        // Reads the first contact of binding 3, slot-a from the server, so the block is checked
        // where it is kept and not only on screen.
        assertTrue(api("GET", "/api/wechat/contacts?binding_id=3&slot_key=slot-a", null)
                .getJSONArray("contacts").getJSONObject(0).getBoolean("blocked"));
    }

    @Test
    public void addingAWechatShowsTheQrAndReloadsOnceScanned() throws Exception {
        MainActivity activity = loggedIn("admin", "admin123");
        click(activity, "添加微信");
        await(() -> screen(activity).contains("请用微信扫描二维码"));
        // The QR image is taken as the second child of the layout holding the scan prompt, so
        // reordering that layout breaks this lookup.
        ImageView qr = (ImageView) ((LinearLayout) find(activity, "请用微信扫描二维码").getParent()).getChildAt(1);
        assertEquals(96, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        // Marks binding 5 as scanned on the server; the screen must then update without another
        // tap, taking the count from 1 to 2.
        api("POST", "/stub/bindings/5/scan", new JSONObject());
        await(() -> screen(activity).contains("微信已绑定"));
        await(() -> screen(activity).contains("已绑定微信 2 个"));
    }

    @Test
    public void updateCheckOffersANewerVersionAndIsSilentOtherwise() throws Exception {
        MainActivity activity = loggedIn("admin", "admin123");
        // Logging in runs a check by itself, and with no newer version it stays silent, unlike the
        // manual check below that shows a toast.
        assertNull("the silent start check found no newer version", ShadowToast.getLatestToast());
        click(activity, "检查更新");
        await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // Publishing version code 120 with force_update makes the next check open an update dialog
        // that cannot be cancelled.
        api("POST", "/stub/app/version", new JSONObject("{\"version_name\":\"0.7.0\",\"version_code\":120,\"force_update\":true}"));
        click(activity, "检查更新");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 0.7.0", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted to the main looper, so the download intent has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().endsWith("/downloads/app.apk"));
    }

    @Test
    public void onlyTheFirstResumeRunsTheStartupCheck() throws Exception {
        api("POST", "/stub/app/version", new JSONObject("{\"version_name\":\"0.7.0\",\"version_code\":120}"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Resetting means any dialog seen at the end can only come from the later resume.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        // The sleep gives a second check, had the resume started one, time to reach the screen
        // before asserting no dialog appeared.
        Thread.sleep(500);
        await(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
