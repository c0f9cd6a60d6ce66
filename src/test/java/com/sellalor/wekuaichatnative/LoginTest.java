/*
 * Covers the login screen under Robolectric: good credentials greet the user by display name,
 * incomplete or wrong credentials keep the login screen, and a remembered session skips it on the
 * next launch.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {
    @Test
    public void goodCredentialsOpenHomeWithTheUsersName() {
        MainActivity activity = loggedIn("admin", "admin123");
        assertTrue(screen(activity).contains("你好，管理员"));
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysOnLogin() {
        MainActivity activity = launch();
        type(activity, "用户名", "admin");
        click(activity, "登录");
        // Only the username is filled, so the form is refused locally and the progress text never
        // appears.
        assertEquals("请输入用户名和密码", find(activity, "请输入").getText().toString());
        assertFalse(screen(activity).contains("正在登录"));

        type(activity, "密码", "wrong");
        click(activity, "登录");
        await(() -> screen(activity).contains("用户名或密码错误"));
        assertFalse(screen(activity).contains("你好，"));
    }

    @Test
    public void rememberedSessionOpensHomeOnTheNextStart() {
        MainActivity activity = launch();
        type(activity, "用户名", "staff");
        type(activity, "密码", "staff123");
        click(activity, "记住登录");
        click(activity, "登录");
        await(() -> screen(activity).contains("你好，客服小王"));

        // A fresh activity opens on the greeting with nothing typed, because the session was
        // remembered.
        MainActivity next = launch();
        assertTrue(screen(next).contains("你好，客服小王"));
    }
}
