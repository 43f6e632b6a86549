/*
 * Tests the people screens against a local ApiServer under Robolectric: searching stored people,
 * adding one through the server, and downloading the agent's list. Before each test, setUp starts
 * a new server and signs in AGENT through TestSupport. Tests write and read the userlist table of
 * "zhly_bledata" directly, and drive activities by clicking views and following the intents those
 * clicks start. The helpers next and follow turn a click into the next activity, names reads what
 * the list shows and stored reads what the database holds, so each assertion sets the screen
 * against the table. Tests that wait on background work pump the main looper with
 * TestSupport.idleUntil until a condition holds or a time limit passes.
 */
package com.zh.isaw.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;
import com.zh.isawua.le.R;

/** Finding, adding and downloading the agent's people. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    /**
     * The name setUp signs in and the proxyname that stored() filters on, so rows stored under any
     * other name never reach stored().
     */
    private static final String AGENT = "agent1";
    /**
     * The Robolectric application context; every helper opens the database through it, so the
     * tests see the same files as the activities they build.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Created anew in every setUp and stopped in tearDown, so users the server registers in one
     * test are not there in the next.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // startServer also sets the isaw.server system property to this server's root, so it has
        // to run before any activity is built for the app's requests to reach it.
        server = TestSupport.startServer();
        // signIn stores the encoded agent in userpara; deleting userpara later empties the search
        // list, so the screens depend on this row.
        TestSupport.signIn(ctx, AGENT);
    }

    @After
    public void tearDown() {
        // Stopping the server releases its port before the next test starts another.
        server.stop();
    }

    /**
     * Uses the same name and version 2 as the app, so rows written here are the ones the
     * activities read; each call opens a new writable handle.
     */
    private SQLiteDatabase db() {
        return new BlueOpenHelper(ctx, "zhly_bledata", null, 2).getWritableDatabase();
    }

    /** A person in userlist, as UserAddActivity.insertUser stores one. */
    private void store(String agent, String user, String phone, String name, String stamp) {
        // stored() reads back only testername, phonenumber and truename, so the other columns take
        // fixed values.
        ContentValues v = new ContentValues();
        v.put("proxyname", agent);
        v.put("testername", user);
        v.put("phonenumber", phone);
        v.put("truename", name);
        v.put("usersex", "男");
        v.put("address", "");
        v.put("timestamp", stamp);
        v.put("remark", "");
        // "_id" is the null-column hack of SQLiteDatabase.insert; it has no effect here because v
        // is never empty.
        db().insert("userlist", "_id", v);
    }

    /** userlist rows of the agent as "testername phonenumber truename". */
    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        // The proxyname filter keeps rows stored for "other" out; the order is whatever SQLite
        // returns, which is why the multi-row checks use contains.
        try (Cursor c = db().rawQuery("select testername, phonenumber, truename from userlist where proxyname = ?",
                new String[] {AGENT})) {
            while (c.moveToNext()) {
                // For ("ua1", "13800001111", "张三") the row reads "ua1 13800001111 张三"; the add
                // test splits on the space to recover the testername.
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            }
        }
        return rows;
    }

    /** The names the list rows show, in order. */
    private static List<String> names(Activity activity) {
        // Each adapter item is a Map and the name is its "usr_name" value; String.valueOf turns a
        // missing key into "null" rather than throwing.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.detaillistView1)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get("usr_name")));
        }
        return names;
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Runs posted tasks first so that a click handler posted to the main looper has started
        // its activity before the intent is read; with no started activity the intent is null and
        // the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing class names makes a click that opens the wrong screen fail here, with both
        // names in the message.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Builds the target from the exact intent that was started, so its extras reach the new
        // activity, and setup takes it through create, start and resume.
        return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
    }

    /**
     * Only phone and name are filled before btnReg is clicked; the same activity is returned so a
     * test can submit again on it.
     */
    private UserAddActivity submit(UserAddActivity add, String phone, String name) {
        ((EditText) add.findViewById(R.id.editPhone)).setText(phone);
        ((EditText) add.findViewById(R.id.edittruename)).setText(name);
        add.findViewById(R.id.btnReg).performClick();
        return add;
    }

    @Test
    public void findListsTheAgentsPeopleAndFiltersByPhoneOrName() {
        // Two people for AGENT and one for "other"; the list shows 李四, stored second, ahead of 张三.
        store(AGENT, "ua1", "13800001111", "张三", "20240101120000");
        store(AGENT, "ua2", "13900002222", "李四", "20240102120000");
        store("other", "ua3", "13800003333", "王五", "20240103120000");
        KehumenuActivity menu = Robolectric.buildActivity(KehumenuActivity.class).setup().get();
        menu.findViewById(R.id.laydata).performClick();
        SearchActivity search = follow(menu, SearchActivity.class);
        // ua3 belongs to "other" and is absent, so the list holds only the signed-in agent's
        // people.
        assertEquals(List.of("李四", "张三"), names(search));

        EditText typed = search.findViewById(R.id.editText1);
        // "1380" matches only 张三's 13800001111 (李四 has 13900002222), and the filter applies as the
        // text changes, with no further click.
        typed.setText("1380");
        assertEquals(List.of("张三"), names(search));
        // A name fragment filters as well: "李" keeps only 李四.
        typed.setText("李");
        assertEquals(List.of("李四"), names(search));
        // Clearing the text restores the full list in its first order.
        typed.setText("");
        assertEquals(List.of("李四", "张三"), names(search));
        // Built now with extra "1" set to "2"; it is used only after userpara has been cleared.
        Intent find = new Intent(ctx, SearchActivity.class).putExtra("1", "2");

        // With extra "1" set to "1" or "3", a newly built SearchActivity lists AGENT itself ahead
        // of the people.
        for (String mode : new String[] {"1", "3"}) {
            Intent pick = new Intent(ctx, SearchActivity.class).putExtra("1", mode);
            assertEquals(List.of(AGENT, "李四", "张三"),
                    names(Robolectric.buildActivity(SearchActivity.class, pick).setup().get()));
        }

        // Removing every userpara row drops the signed-in record, and the list comes up empty
        // although userlist still holds both people.
        db().delete("userpara", null, null);
        assertEquals(List.of(), names(Robolectric.buildActivity(SearchActivity.class, find).setup().get()));
    }

    @Test
    public void addStoresTheServersNewUserUnderTheAgentAndCloses() throws Exception {
        // Kept as a controller so the list can be paused and resumed after the add and re-read
        // from the database.
        ActivityController<SearchActivity> list = Robolectric.buildActivity(SearchActivity.class,
                new Intent(ctx, SearchActivity.class).putExtra("1", "2")).setup();
        list.get().findViewById(R.id.btnadd).performClick();
        // Phone and name are new both to userlist and to the server, so none of the refusals of
        // the next test applies.
        UserAddActivity add = submit(follow(list.get(), UserAddActivity.class), "13800001111", "张三");
        // The first toast shows at once while the screen stays open; the request's result arrives
        // only after the looper is pumped.
        assertEquals("请稍候......", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // Pumps the main looper every 20 ms for up to 5 s, because the success toast and the
        // finish are delivered there.
        TestSupport.idleUntil(add::isFinishing, 5000);
        assertEquals("增加用户成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // The server chooses the testername, so it is read back from the single stored row and
        // then looked for in the server's user list for AGENT.
        String user = stored().get(0).split(" ")[0];
        assertEquals(List.of(user + " 13800001111 张三"), stored());
        // The gnua2users reply for UserName AGENT contains the new name, so the server filed the
        // user under the agent as well as storing it locally.
        assertTrue(server.answer("gnua2users", TestSupport.form("UserName", AGENT)).contains("\"UserName\":\"" + user + "\""));
        // Pausing and resuming rebuilds the list from the database, so the new person shows
        // without reopening the screen.
        list.pause().resume();
        assertEquals(List.of("张三"), names(list.get()));

        // After two binds with the same second argument, getBindInfo returns the later address.
        add.insertBindInfo("A4:C1:38:00:00:01", "1");
        add.insertBindInfo("A4:C1:38:00:00:02", "1");
        assertEquals("A4:C1:38:00:00:02", add.getBindInfo(add.blueHelper));
    }

    @Test
    public void addShowsEachRefusalAndStoresNothing() throws Exception {
        // 张三 exists only in userlist and 李四 only on the server, so the two duplicates are refused
        // in different places.
        store(AGENT, "ua1", "13800001111", "张三", "20240101120000");
        server.answer("ua2reguser", TestSupport.form("PROUserName", AGENT, "UserMobile", "13900002222", "UserTrname", "李四"));
        UserAddActivity add = Robolectric.buildActivity(UserAddActivity.class).setup().get();

        // Six digits are refused at once, with no need to pump the looper.
        submit(add, "138000", "王五");
        assertEquals("手机号码无效!", ShadowToast.getTextOfLatestToast());
        // A one-character name is refused.
        submit(add, "13700003333", "w");
        assertEquals("姓名不能少于2个字!", ShadowToast.getTextOfLatestToast());
        // A person already in userlist is refused before anything is sent.
        submit(add, "13800001111", "张三");
        assertEquals("此用户已存在!", ShadowToast.getTextOfLatestToast());
        // 李四 is unknown locally, so this refusal comes from the server's reply and has to be
        // waited for.
        submit(add, "13900002222", "李四");
        TestSupport.idleUntil(() -> "用户已存在!".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("用户已存在!", ShadowToast.getTextOfLatestToast());
        // With no networks and a null active network, the app sees no connection and refuses
        // before any request.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.clearAllNetworks();
        network.setActiveNetworkInfo(null);
        submit(add, "13700003333", "王五");
        assertEquals("请先连接网络!", ShadowToast.getTextOfLatestToast());

        // No refusal closes the screen, and userlist still holds only the row stored first.
        assertFalse(add.isFinishing());
        assertEquals(List.of("ua1 13800001111 张三"), stored());
    }

    @Test
    public void downloadFetchesEveryPageStoresEachPersonOnceAndCloses() throws Exception {
        // Twelve users on the server: i = 0 gives phone "13800001000", name 客户0 and address 路0, up
        // to i = 11 with "13800001011".
        for (int i = 0; i < 12; i++) {
            server.answer("ua2reguser", TestSupport.form("PROUserName", AGENT, "UserMobile", "1380000" + (1000 + i),
                    "UserTrname", "客户" + i, "Addrhead", "路" + i));
        }
        // MainMenu with extra "0" set to "1" starts UserlistActivity by itself; next only checks
        // that intent and does not run the activity.
        next(Robolectric.buildActivity(MainMenu.class, new Intent(ctx, MainMenu.class).putExtra("0", "1")).setup().get(),
                UserlistActivity.class);

        KehumenuActivity menu = Robolectric.buildActivity(KehumenuActivity.class).setup().get();
        menu.findViewById(R.id.layRep).performClick();
        ActivityController<UserlistActivity> download = Robolectric.buildActivity(UserlistActivity.class,
                next(menu, UserlistActivity.class)).setup();
        UserlistActivity activity = download.get();
        // Advances the looper clock 500 ms so delayed start-up work runs, then waits up to 15 s
        // for the download to finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.idleUntil(activity::isFinishing, 15000);
        // isFinishing only marks the request to close, so the controller runs pause, stop and
        // destroy before the checks.
        download.pause().stop().destroy();

        assertTrue(activity.isFinishing());
        assertEquals("下载完成!", ((TextView) activity.findViewById(R.id.textViewmsg)).getText().toString());
        List<String> rows = stored();
        // Exactly twelve rows, together with one contains check per user, means each person is
        // stored once and none is missing.
        assertEquals(12, rows.size());
        for (int i = 0; i < 12; i++) {
            // For i = 0 the expected row is "ua10001 13800001000 客户0"; the server numbers the
            // testernames from ua10001.
            assertTrue(rows.contains("ua" + (10001 + i) + " 1380000" + (1000 + i) + " 客户" + i));
        }
        assertEquals(12, names(activity).size());

        // With the signed-in record gone, a whole UserlistActivity lifecycle must still run
        // without throwing.
        db().delete("userpara", null, null);
        Robolectric.buildActivity(UserlistActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void downloadStaysFreeWhileTheServerIsSilentAndShowsItsFailure() throws Exception {
        // The silent server accepts each connection, closes it unanswered after 3 s, and repoints
        // isaw.server away from the server of setUp.
        ServerSocket silent = TestSupport.silentServer();
        ActivityController<UserlistActivity> download = Robolectric.buildActivity(UserlistActivity.class).setup();
        TextView caption = download.get().findViewById(R.id.textViewmsg);
        // Times 500 ms of looper idling in real milliseconds; a page request running on the main
        // thread would hold it until the 3 s hang-up and exceed 2000.
        long ms = TestSupport.millis(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)));
        assertTrue("the page request held the screen " + ms + " ms", ms < 2000);

        // Once the connection drops, the request fails and the caption shows the failure; the test
        // waits up to 10 s for that.
        TestSupport.idleUntil(() -> caption.getText().toString().equals("下载失败!"), 10000);
        assertEquals("下载失败!", caption.getText().toString());
        download.pause().stop().destroy();
        // Closing the socket makes accept throw, which ends the accepting thread.
        silent.close();
    }
}
