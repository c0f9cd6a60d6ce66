/*
 * Checks the user permissions screen. An admin opens it and changes another user's role or
 * permissions through a choice dialog. The test waits for the new value on screen, then reads it
 * back from /api/users. The last test has the admin demote itself, then checks that reopening the
 * screen shows a refusal while the app stays logged in.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UsersTest extends TestSupport {
    MainActivity usersScreen() {
        MainActivity activity = loggedIn("admin", "admin123");
        click(activity, "用户权限");
        // The staff user's line appearing means the user list has loaded.
        await(() -> screen(activity).contains("客服小王 · 角色：staff"));
        return activity;
    }

    /** Clicks the given button in the named user's detail block. */
    static void userButton(MainActivity activity, String name, String label) {
        // The row text starting with "name · " is located, and its parent is treated as that
        // user's block. The label is searched only inside that block, so the same button in other
        // users' blocks is not pressed. Every view whose text equals the label exactly is clicked.
        // A missing row fails with a NullPointerException.
        View block = (View) find(activity, name + " · ").getParent();
        for (android.widget.TextView view : texts(block)) if (view.getText().toString().equals(label)) view.performClick();
    }

    static void choose(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                // Items are compared by toString. The matching item is clicked as a list item
                // would be, and the positive button then confirms the whole dialog.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static JSONObject staff(JSONObject users) throws Exception {
        // Index 1 is taken to be the staff user, which relies on the order of the backend's user
        // list.
        return users.getJSONArray("users").getJSONObject(1);
    }

    @Test
    public void changingARoleIsSavedAndShown() throws Exception {
        MainActivity activity = usersScreen();
        userButton(activity, "客服小王", "修改角色");
        choose("manager");
        await(() -> screen(activity).contains("客服小王 · 角色：manager"));
        assertEquals("manager", staff(api("GET", "/api/users", null)).getString("role"));
    }

    @Test
    public void changingPermissionsIsSavedAndShown() throws Exception {
        MainActivity activity = usersScreen();
        userButton(activity, "客服小王", "修改权限");
        choose("leads");
        await(() -> screen(activity).contains("权限：chat、leads"));
        // The saved permissions keep "chat" and add "leads" after it, matching the "chat、leads"
        // shown on screen.
        assertEquals("[\"chat\",\"leads\"]", staff(api("GET", "/api/users", null)).getJSONArray("permissions").toString());
    }

    @Test
    public void aNonAdminIsRefusedWithAMessage() throws Exception {
        MainActivity activity = usersScreen();
        // "管理员" is the logged-in admin's own name, as the greeting checked at the end shows, so
        // this demotes the current user to staff.
        userButton(activity, "管理员", "修改角色");
        choose("staff");
        await(() -> screen(activity).contains("管理员 · 角色：staff"));
        // Leaving and reopening reloads the screen under the new staff role. The backend's refusal
        // is then shown as a message, and the greeting proves the session was kept.
        click(activity, "返回");
        click(activity, "用户权限");
        await(() -> screen(activity).contains("需要管理员权限"));
        assertTrue(screen(activity).contains("你好，管理员"));
    }
}
