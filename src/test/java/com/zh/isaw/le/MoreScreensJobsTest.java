/*
 * Exercises the remaining screens against a fresh ApiServer for each test: the menu's consultation
 * page, MoreActivity's grid, InputActivity's manual entry, ListExportActivity's monthly export and
 * device upload, and ListActivity's WeChat share. Readings are seeded straight into userdata of
 * "zhly_bledata" by store and read back through rows, alongside the requests server.kept returns
 * per endpoint. Uploads finish after the click returns, so tests wait with TestSupport.idleUntil
 * for the closing toast, and confirm presses each dialog's positive button. tearDown stops the
 * server and deletes the export file if a test wrote one.
 */
package com.zh.isaw.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import apistub.ApiServer;
import com.zh.isawua.le.R;

/** The consultation page, uric acid grid, manual entry, export and WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensJobsTest {
    /**
     * Initialized per test instance, because JUnit creates a new instance for each test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ApiServer server;
    /**
     * Set only by the export test, so that tearDown deletes the file it wrote.
     */
    private File exportFile;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        if (exportFile != null) {
            exportFile.delete();
        }
    }

    @Test
    public void mainMenuOpensTheExpertConsultationPage() {
        TestSupport.signIn(ctx, "agent1");
        Activity menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.buttonmjszj).performClick();

        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ZjzxActivity.class.getName(), next.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(ZjzxActivity.class, next).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // Exactly one view on the page carries the consultation title text.
        page.getWindow().getDecorView().findViewsWithText(found, "专家咨询", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void gridOpensTheDetailListOfTheClickedType() {
        Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        GridView grid = more.findViewById(R.id.gridView1);
        // The third cell has an empty label and starts nothing; the others pass their type code as
        // the "1" extra.
        String[] labels = {"血尿酸", "尿尿酸", ""};
        String[] types = {"3", "7", null};
        for (int i = 0; i < 3; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(labels[i], ((TextView) cell.findViewById(R.id.itemtext101)).getText().toString());
            // Passes position i and id i, the way a tap on cell i would.
            grid.performItemClick(cell, i, i);
            Intent next = shadowOf(more).getNextStartedActivity();
            if (types[i] == null) {
                assertNull(next);
            } else {
                assertEquals(ListDetailActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(types[i], next.getStringExtra("1"));
            }
        }
    }

    @Test
    public void inputStoresAndUploadsAReading() throws Exception {
        InputActivity input = buildInput();
        ((EditText) input.findViewById(R.id.edtTextVal)).setText("420");
        input.findViewById(R.id.btnSave).performClick();
        // No toast right after the click: the upload result arrives later, which is why the next
        // line waits up to 5000 ms.
        assertNull(ShadowToast.getTextOfLatestToast());

        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals("数据上传成功！", ShadowToast.getTextOfLatestToast());
        // The reading is stored with the type 3 from the intent extra, and a successful upload
        // leaves nothing queued in blesenddata.
        assertEquals("420 μmol/L 3", rows("userdata").get(0));
        List<Map<String, String>> sent = server.kept("Transmits");
        assertEquals(1, sent.size());
        assertEquals("420", sent.get(0).get("DataValue"));
        assertEquals("μmol/L", sent.get(0).get("Units"));
        assertTrue(rows("blesenddata").isEmpty());
    }

    @Test
    public void inputRefusesEmptyValueAndFutureDateAndAsksBeforeAHighValue() {
        InputActivity input = buildInput();
        // An empty field and a lone "." are rejected with different toasts.
        input.findViewById(R.id.btnSave).performClick();
        assertEquals("请输入检测值!", ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.edtTextVal)).setText(".");
        input.findViewById(R.id.btnSave).performClick();
        assertEquals("输入的检测值不正确!", ShadowToast.getTextOfLatestToast());

        TextView date = input.findViewById(R.id.inputTextViewDate);
        String today = date.getText().toString();
        // The date defaults to today, and moving it past today is refused, leaving the text
        // unchanged.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()), today);
        input.findViewById(R.id.inputButtonAfter).performClick();
        assertEquals("检测日期不能超过当前日期!", ShadowToast.getTextOfLatestToast());
        assertEquals(today, date.getText().toString());

        ((EditText) input.findViewById(R.id.edtTextVal)).setText("1200");
        input.findViewById(R.id.btnSave).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您输入的检测值偏高,继续保存吗?", shadowOf(dialog).getMessage().toString());
        assertTrue(rows("userdata").isEmpty());
        confirm(dialog);
        assertEquals("1200 μmol/L 3", rows("userdata").get(0));
    }

    @Test
    public void inputQueuesTheReadingWhenTheServerIsDown() throws Exception {
        // The server is stopped before the save, so the reading is kept locally, queued in
        // blesenddata, and a save toast replaces the upload toast.
        server.stop();
        InputActivity input = buildInput();
        ((EditText) input.findViewById(R.id.edtTextVal)).setText("420");
        input.findViewById(R.id.btnSave).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);

        assertEquals("数据保存成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("420 μmol/L 3", rows("userdata").get(0));
        assertEquals("420 μmol/L 3", rows("blesenddata").get(0));
    }

    @Test
    public void exportWritesTheMonthAndUploadSendsEachDevice() throws Exception {
        // day1 is the 1st of this month at 08:30:00; day2 is 25 hours later, the 2nd at 09:30:00;
        // lastMonth is day1 moved back one month.
        Calendar day1 = Calendar.getInstance();
        day1.set(Calendar.DAY_OF_MONTH, 1);
        day1.set(Calendar.HOUR_OF_DAY, 8);
        day1.set(Calendar.MINUTE, 30);
        day1.set(Calendar.SECOND, 0);
        Calendar day2 = (Calendar) day1.clone();
        day2.add(Calendar.HOUR_OF_DAY, 25);
        Calendar lastMonth = (Calendar) day1.clone();
        lastMonth.add(Calendar.MONTH, -1);
        store("AA01", "3", "420", day1);
        store("BB02", "3", "380", day2);
        store("AA01", "3", "500", lastMonth);
        store("AA01", "7", "3.2", day2);
        // A CC03 row with a bare "2025" timestamp and no value, units or remark, used to see how
        // export and upload handle incomplete rows.
        SQLiteDatabase db = new BlueOpenHelper(ctx, "zhly_bledata", null, 2).getWritableDatabase();
        ContentValues noRemark = new ContentValues();
        noRemark.put("deviceid", "CC03");
        noRemark.put("datatypeid", "3");
        noRemark.put("timestamp", "2025");
        db.insert("userdata", "_id", noRemark);
        db.close();

        Activity export = Robolectric.buildActivity(ListExportActivity.class).setup().get();
        // The month list shows only this month's type-3 rows: AA01 420 and BB02 380. The
        // last-month row, the type-7 row and the CC03 row are left out.
        export.findViewById(R.id.button_ns).performClick();
        ListView list = export.findViewById(R.id.explistView1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, ((ViewGroup) export.findViewById(R.id.exptitle_layout)).getChildCount());
        // Row 1 is BB02 (day2), so rows are listed earliest first.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("380", ((TextView) row.findViewById(R.id.exp_txtdataval)).getText().toString());
        assertEquals("BB02", ((TextView) row.findViewById(R.id.exp_txtmacval)).getText().toString());

        export.findViewById(R.id.expButtonAdd).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("数据导出成功!", ShadowToast.getTextOfLatestToast());
        // The file name carries day1's year and month, for example 202401 for January 2024.
        exportFile = new File("/mnt/sdcard/appdata/尿酸测试数据"
                + new SimpleDateFormat("yyyyMM").format(day1.getTime()) + ".txt");
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The file has a title line, a tab-separated header, then one CRLF-ended line per listed
        // row, each starting with an apostrophe before the formatted time.
        assertEquals("尿酸" + day1.get(Calendar.YEAR) + "年" + (day1.get(Calendar.MONTH) + 1) + "月测试数据\r\n"
                + "测试时间\t测试值\t计量单位\t测试项目\t设备mac\r\n"
                + "'" + shown.format(day1.getTime()) + "\t420\tμmol/L\t尿酸\tAA01\r\n"
                + "'" + shown.format(day2.getTime()) + "\t380\tμmol/L\t尿酸\tBB02\r\n",
                new String(Files.readAllBytes(exportFile.toPath())));

        export.findViewById(R.id.expButtonUpl).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // Gives the upload's posted steps 100 ms of looper time before polling for the end toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.idleUntil(() -> "数据上传结束!".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("数据上传结束!", ShadowToast.getTextOfLatestToast());
        // One insdev request per distinct device across all of userdata, other months and types
        // included: AA01, BB02, CC03.
        List<Map<String, String>> devices = server.kept("insdev");
        assertEquals(3, devices.size());
        assertEquals("AA01", devices.get(0).get("DeviceID"));
        // AA01's rows are day1, lastMonth and day2 (type 7); the latest, day2, is sent as its
        // DeviceRegDate.
        assertEquals(shown.format(day2.getTime()), devices.get(0).get("DeviceRegDate"));
        assertEquals("BB02", devices.get(1).get("DeviceID"));
        // CC03 goes out with an empty order id and registration date.
        assertEquals("CC03||", devices.get(2).get("DeviceID") + "|" + devices.get(2).get("DeviceOrderID")
                + "|" + devices.get(2).get("DeviceRegDate"));

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        export.findViewById(R.id.expButtonUpl).performClick();
        assertEquals("请先连接网络!", ShadowToast.getTextOfLatestToast());
        // Without a network the upload is refused before any request, so the kept count stays at
        // 3.
        assertEquals(3, server.kept("insdev").size());
    }

    @Test
    public void uploadLeavesTheScreenFreeWhileTheServerIsSilent() throws Exception {
        // Opened before the upload and closed only after the failure toast, so the request stays
        // open the whole time the screen is timed.
        ServerSocket silent = TestSupport.silentServer();
        store("AA01", "3", "420", Calendar.getInstance());
        Activity export = Robolectric.buildActivity(ListExportActivity.class).setup().get();
        export.findViewById(R.id.expButtonUpl).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Times the confirm plus 100 ms of looper time; under 2000 ms means the pending request
        // did not hold the main thread.
        long ms = TestSupport.millis(() -> {
            confirm(dialog);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        });
        assertTrue("the upload held the screen " + ms + " ms", ms < 2000);

        // The failure toast is given up to 10 seconds to appear.
        TestSupport.idleUntil(() -> "数据上传失败!".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("数据上传失败!", ShadowToast.getTextOfLatestToast());
        silent.close();
    }

    @Test
    public void shareSendsTheMonthTableScreenshotToWeChat() {
        Intent intent = new Intent(ctx, ListActivity.class).putExtra("1", "3");
        Activity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        list.findViewById(R.id.iButtonWeixin).performClick();

        // Reads the activity's private wxapi field; its lastReq is the last request handed to it.
        WXAPIFactory.StandInApi api = ReflectionHelpers.getField(list, "wxapi");
        SendMessageToWX.Req req = (SendMessageToWX.Req) api.lastReq;
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        Bitmap shot = BitmapFactory.decodeByteArray(image, 0, image.length);
        View window = list.getWindow().getDecorView();
        assertTrue(window.getWidth() > 1);
        // The shared image is the whole window at full size, checked against a width above 1 so an
        // empty view cannot pass.
        assertEquals(window.getWidth(), shot.getWidth());
        assertEquals(window.getHeight(), shot.getHeight());
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The thumbnail is scaled to 150 by 150 whatever the window size.
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }

    /** Clicks the dialog's 确认 button; the dialog hands the click to its listener through the looper. */
    private static void confirm(AlertDialog dialog) {
        // Checking the label first makes a wrong or missing dialog fail here rather than at a
        // later assertion.
        assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InputActivity buildInput() {
        // Extra "1" set to "3" selects the uric acid type that the stored rows show.
        Intent intent = new Intent(ctx, InputActivity.class).putExtra("1", "3");
        return Robolectric.buildActivity(InputActivity.class, intent).setup().get();
    }

    /**
     * Writes one sent reading; the time is stored as yyyyMMddHHmmss, so day1 in January 2024 would
     * be "20240101083000", and units follow the type: μmol/L for "3", else mmol/L.
     */
    private void store(String device, String type, String value, Calendar time) {
        SQLiteDatabase db = new BlueOpenHelper(ctx, "zhly_bledata", null, 2).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceid", device);
        values.put("datatypeid", type);
        values.put("datavalue", value);
        values.put("units", type.equals("3") ? "μmol/L" : "mmol/L");
        values.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(time.getTime()));
        values.put("timeType", "0");
        values.put("dataSource", "1");
        values.put("sendState", "1");
        values.put("sendcount", "0");
        values.put("remark", "");
        db.insert("userdata", "_id", values);
        db.close();
    }

    /** "value units type" of each row of a readings table. */
    private List<String> rows(String table) {
        SQLiteDatabase db = new BlueOpenHelper(ctx, "zhly_bledata", null, 2).getReadableDatabase();
        // Ordered by _id, so index 0 is the earliest insert; the table name is spliced into the
        // SQL.
        Cursor c = db.rawQuery("select datavalue, units, datatypeid from " + table + " order by _id", null);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            out.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }
        c.close();
        db.close();
        return out;
    }
}
