/*
 * Runs the account screens under Robolectric against a local ApiServer started fresh for each
 * test. Each test drives clicks and keys, then checks toasts, the next started activity, dialog
 * buttons, rows in the app's "zhly_bledata" database and the forms the server received. setUp
 * registers agent1 with password secret1 through "userua2reg". Sign-in, the duplicate-name
 * refusal, the people list and the upload tests all rely on that account. TestSupport.signIn
 * prepares a signed-in state before an activity starts.
 */
package com.zh.isaw.le;

import static com.zh.isaw.le.TestSupport.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;
import com.zh.isawua.le.R;

/** Sign in, auto sign-in, register, main menu and sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // answer sends the form to the named endpoint and returns the reply, as the login checks
        // further down show; the result is ignored here.
        server.answer("userua2reg", form("UserName", "agent1", "UserPwd", "secret1"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fails unless the activity's next started intent targets expected, and returns that intent so
     * a test can build the following screen from it.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Returns the newest toast text; a click that shows no toast would return the previous one, so
     * each expected text in a sequence differs from the one before.
     */
    private static String toastAfterClick(Activity a, int button) {
        a.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Removes every network and the active one, so isNetworkAvailable finds nothing connected.
     */
    private void noNetwork() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.clearAllNetworks();
        cm.setActiveNetworkInfo(null);
    }

    /**
     * Counts rows through a fresh helper on the same database name, so it sees what the activities
     * wrote.
     */
    private int rows(String table) {
        SQLiteDatabase db = new BlueOpenHelper(ctx, "zhly_bledata", null, 2).getReadableDatabase();
        Cursor c = db.query(table, null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void signInStoresTheNameFetchesThePeopleAndOpensTheMenu() {
        // Gives agent1 one person on the server before sign-in, so the sign-in fetch has a row to
        // copy into userlist.
        server.answer("ua2reguser", form("PROUserName", "agent1", "UserMobile", "13800000001",
                "UserTrname", "张三", "UserSex", "男", "Addrhead", "北京", "UserType", "76"));
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        type(login, R.id.ed_user_name, "agent1");
        type(login, R.id.ed_user_pwd, "secret1");
        login.findViewById(R.id.btn_login).performClick();

        Intent menuIntent = next(login, MainMenu.class);
        assertTrue(login.isFinishing());
        SQLiteDatabase db = new BlueOpenHelper(ctx, "zhly_bledata", null, 2).getReadableDatabase();
        Cursor c = db.query("userlist", new String[]{"proxyname", "testername", "truename"}, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        // The stored row joins the agent, the tester name the server gave the person, and the true
        // name.
        assertEquals("agent1|ua10001|张三", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        c.close();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, menuIntent).setup().get();
        assertEquals("agent1", ((TextView) menu.findViewById(R.id.textViewuser)).getText().toString());
    }

    @Test
    public void signInRefusals() {
        // Each refusal depends on the field filled just before it. The network is cut only after
        // the correct password is typed, so the last toast comes from the connectivity check and
        // nothing is stored.
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        assertEquals("请输入用户名!", toastAfterClick(login, R.id.btn_login));
        type(login, R.id.ed_user_name, "agent1");
        assertEquals("请输入密码!", toastAfterClick(login, R.id.btn_login));
        type(login, R.id.ed_user_pwd, "wrong99");
        assertEquals("登录失败!", toastAfterClick(login, R.id.btn_login));
        type(login, R.id.ed_user_pwd, "secret1");
        noNetwork();
        assertEquals("请先连接网络!", toastAfterClick(login, R.id.btn_login));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, rows("userpara"));
    }

    @Test
    public void autoSignInAtLaunch() {
        TestSupport.signIn(ctx, "agent1");
        // With a stored login, the screen starts on the loading layout instead of the form, and
        // the menu opens after one second of main-looper time.
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.Layload).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.LayLog).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next(login, MainMenu.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerSignsInAndTheLoginScreenOpensTheMenu() {
        ActivityController<UserLoginActivity> ctl = Robolectric.buildActivity(UserLoginActivity.class).setup();
        UserLoginActivity login = ctl.get();
        login.findViewById(R.id.button_reg).performClick();
        Intent regIntent = next(login, UserRegisterActivity.class);
        // Stopping the login screen and later restarting it plays out the user coming back to it
        // after registration finishes.
        ctl.pause().stop();

        UserRegisterActivity reg = Robolectric.buildActivity(UserRegisterActivity.class, regIntent).setup().get();
        type(reg, R.id.editName, "新代理");
        type(reg, R.id.editPassword, "abc123");
        type(reg, R.id.editPassword2, "abc123");
        reg.findViewById(R.id.btnReg).performClick();
        assertTrue(reg.isFinishing());
        // Proves the account exists on the server with the new password, not just in the local
        // record.
        assertEquals("true", server.answer("userua2login", form("UserName", "新代理", "UserPwd", "abc123")));

        // On return, the login screen finds the name that registration saved and signs in on its
        // own, as in the auto sign-in test.
        ctl.restart().resume();
        assertEquals(View.VISIBLE, login.findViewById(R.id.Layload).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, next(login, MainMenu.class)).setup().get();
        assertEquals("新代理", ((TextView) menu.findViewById(R.id.textViewuser)).getText().toString());
    }

    @Test
    public void registerRefusals() {
        UserRegisterActivity reg = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        assertEquals("请输入用户名!", toastAfterClick(reg, R.id.btnReg));
        type(reg, R.id.editName, "agent2");
        type(reg, R.id.editPassword, "12345");
        type(reg, R.id.editPassword2, "12345");
        assertEquals("密码不能少于6位!", toastAfterClick(reg, R.id.btnReg));
        type(reg, R.id.editPassword, "123456");
        assertEquals("两次输入的密码不一致!", toastAfterClick(reg, R.id.btnReg));
        type(reg, R.id.editPassword2, "123456");
        // agent1 was registered in setUp, so the server refuses the name and its "msg" text
        // becomes the toast.
        type(reg, R.id.editName, "agent1");
        assertEquals("用户名已存在", toastAfterClick(reg, R.id.btnReg));
        type(reg, R.id.editName, "agent2");
        noNetwork();
        assertEquals("请先连接网络!", toastAfterClick(reg, R.id.btnReg));
        // After all the refusals, no account for agent2 exists on the server, the screen stays
        // open and userpara is empty.
        assertEquals("false", server.answer("userua2login", form("UserName", "agent2", "UserPwd", "123456")));
        assertFalse(reg.isFinishing());
        assertEquals(0, rows("userpara"));
    }

    /** A reading of agent1's person ua10001 waiting in blesenddata. */
    private void queue(String value) {
        // Writes one row straight into the queue table that the menu uploads from.
        SQLiteDatabase db = new BlueOpenHelper(ctx, "zhly_bledata", null, 2).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("deviceid", "A4C138000001");
        row.put("datatypeid", "3");
        row.put("datavalue", value);
        row.put("units", "μmol/L");
        row.put("timestamp", "20260801080000");
        row.put("timeType", "0");
        row.put("dataSource", "0");
        row.put("sendcount", "0");
        row.put("remark", "ua10001");
        row.put("proxyname", "agent1");
        db.insert("blesenddata", null, row);
        db.close();
    }

    @Test
    public void menuShowsTheNameUploadsTheQueueAndExitsOnSecondBack() throws Exception {
        TestSupport.signIn(ctx, "agent1");
        queue("420");
        queue("510");

        // Building the menu starts the upload; idleUntil waits up to 5000 ms for the queue to
        // empty.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertEquals("agent1", ((TextView) menu.findViewById(R.id.textViewuser)).getText().toString());
        TestSupport.idleUntil(() -> rows("blesenddata") == 0, 5000);
        List<Map<String, String>> sent = server.kept("Transmitsua2");
        // Both readings reach Transmitsua2 in queue order, each with the person's tester name as
        // UserName and the agent as ProUserName, and the local rows are removed.
        assertEquals(2, sent.size());
        assertEquals("420|ua10001|agent1", sent.get(0).get("DataValue") + "|" + sent.get(0).get("UserName")
                + "|" + sent.get(0).get("ProUserName"));
        assertEquals(0, rows("blesenddata"));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only warns with a toast; a second back finishes the menu.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void menuStaysFreeWhileTheServerIsSilent() throws Exception {
        // With TestSupport.silentServer open, setting up the menu and idling one second must take
        // under 2000 ms, which the assertion message ties to the upload and the update check.
        ServerSocket silent = TestSupport.silentServer();
        TestSupport.signIn(ctx, "agent1");
        queue("420");
        long ms = TestSupport.millis(() -> {
            Robolectric.buildActivity(MainMenu.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        });
        assertTrue("upload and update check held the screen " + ms + " ms", ms < 2000);
        silent.close();
    }

    @Test
    public void menuWithNobodySignedInGoesToSignIn() {
        // With no stored login, the menu finishes itself and opens the sign-in screen, which shows
        // the form rather than the loading layout.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, next(menu, UserLoginActivity.class)).setup().get();
        assertTrue(menu.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.LayLog).getVisibility());
    }

    @Test
    public void signOutClearsTheLogin() {
        TestSupport.signIn(ctx, "agent1");
        KehumenuActivity kehu = Robolectric.buildActivity(KehumenuActivity.class).setup().get();
        // The sign-out entry asks for confirmation; idling the looper after the positive button
        // lets the clearing run.
        kehu.findViewById(R.id.laylog).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(kehu.isFinishing());
        // The stored name reads back as "", and a new menu again sends the user to sign in.
        assertEquals("", kehu.getLogname(kehu.blueHelper));
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        next(menu, UserLoginActivity.class);
    }
}
