/*
 * Drives the analyzer binding and measuring screens end to end under Robolectric. Each test starts
 * with a fresh ApiServer, signs in "lee" and enables the shadow Bluetooth adapter, then clicks
 * from MainMenu into DevbindActivity, or into SearchActivity and then DeviceControlActivity. The
 * analyzer is played by feeding LE scan results and GATT callbacks to the shadows. Results are
 * checked in three places: widget text, rows of the local "zhly_bledata" database read through
 * BlueOpenHelper, and the requests the server kept under each endpoint name.
 */
package com.zh.isaw.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;
import com.zh.isawua.le.R;

/** Binding the analyzer and measuring a person, the analyzer played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzerJobsTest {
    /**
     * The MAC address used for the scanned device, the devbind row and the GATT lookup; the stored
     * and uploaded DeviceID values are compared against it.
     */
    private static final String ADDR = "00:11:22:33:AA:BB";
    private ApiServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.signIn(ctx, "lee");
        // Scanning passes the adapter checks unless a test turns Bluetooth off, as
        // refusalsAreShown does before turning it back on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the intent that `from` last started, asserts it targets cls, and builds the activity
     * with that same intent so its extras arrive; if nothing was started, next is null and the
     * call throws.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /**
     * Drops every network and the active network info, so the app's connectivity check finds no
     * connection for the rest of the test.
     */
    private void noNetwork() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.clearAllNetworks();
        cm.setActiveNetworkInfo(null);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Joins each row's columns with "|" and ends each row with ";", so ADDR and "1" give
     * "00:11:22:33:AA:BB|1;"; an empty result gives "", and a SQL null comes out as "null".
     */
    private String rows(String sql) {
        SQLiteDatabase db = new BlueOpenHelper(ctx, "zhly_bledata", null, 2).getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * kv alternates column name and value, so an odd count throws at kv[i + 1]; all values are
     * stored as strings.
     */
    private static void insert(Context ctx, String table, String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put(kv[i], kv[i + 1]);
        }
        new BlueOpenHelper(ctx, "zhly_bledata", null, 2).getWritableDatabase().insert(table, null, v);
    }

    // Scan, and the analyzer is found twice
    private static ListView scanAndFind(DevbindActivity bind) {
        bind.findViewById(R.id.ButtonScan).performClick();
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance(ADDR);
        shadowOf(dev).setName("UA-Analyzer");
        // Takes the single LE scan callback the button click registered and plays the analyzer
        // through it.
        BluetoothAdapter.LeScanCallback cb = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // The same device reported twice with different signal strengths; the list is later
        // expected to hold one row, so repeats must not add entries.
        cb.onLeScan(dev, -60, new byte[0]);
        cb.onLeScan(dev, -58, new byte[0]);
        // Runs any work the callbacks posted to the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return bind.findViewById(R.id.devlistview);
    }

    @Test
    public void bindsThePickedAnalyzer() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.buttonmset).performClick();
        DevbindActivity bind = follow(menu, DevbindActivity.class);
        // Before binding, the screen shows the signed-in name and the unbound label.
        assertEquals("lee", text(bind, R.id.textuName));
        assertEquals("未绑定设备", text(bind, R.id.textDevId));

        ListView list = scanAndFind(bind);
        assertEquals(1, list.getAdapter().getCount());
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("UA-Analyzer " + ADDR, row.get("dev_name") + " " + row.get("dev_addr"));

        // Picking the row binds the device: the server keeps one userbinddevice request, devbind
        // gets ADDR with remark 1, the label shows ADDR and no scan callback is left registered.
        shadowOf(list).performItemClick(0);
        assertEquals("[{UserName=lee, DeviceID=" + ADDR + "}]", server.kept("userbinddevice").toString());
        assertEquals(ADDR + "|1;", rows("select deviceid, remark from devbind"));
        assertEquals(ADDR, text(bind, R.id.textDevId));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void refusalsAreShown() {
        // The supported flag is static on the shadow, so it is set back to true right after the
        // check to keep it from leaking into later steps.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(DevbindActivity.class).setup().get().findViewById(R.id.ButtonScan).performClick();
        assertEquals("本机不支持蓝牙", ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Robolectric.buildActivity(DevbindActivity.class).setup().get().findViewById(R.id.ButtonScan).performClick();
        assertEquals("请先打开蓝牙", ShadowToast.getTextOfLatestToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        ListView list = scanAndFind(Robolectric.buildActivity(DevbindActivity.class).setup().get());
        // Stopping the server after the scan makes the bind request fail, which shows the failure
        // toast.
        server.stop();
        shadowOf(list).performItemClick(0);
        assertEquals("绑定失败", ShadowToast.getTextOfLatestToast());

        // With no network the click is refused before any request; the last check confirms that
        // neither failed attempt left a devbind row.
        noNetwork();
        shadowOf(list).performItemClick(0);
        assertEquals("请先连接网络", ShadowToast.getTextOfLatestToast());
        assertEquals("", rows("select deviceid from devbind"));
    }

    @Test
    public void measureChecksNetworkAndBinding() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.buttonmtest).performClick();
        // With the network up but no device bound, the binding dialog appears.
        assertEquals("请先绑定蓝牙多参数分析仪", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        noNetwork();
        menu.findViewById(R.id.buttonmtest).performClick();
        // With neither network nor binding, the network message wins, so that check runs first.
        assertEquals("请先连接网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void measuresAPersonStoresAndUploadsOrQueues() throws Exception {
        // Seeds a bound analyzer and one person for "lee", so the menu opens the search list
        // instead of the binding dialog.
        insert(ctx, "devbind", "deviceid", ADDR, "remark", "1");
        insert(ctx, "userlist", "proxyname", "lee", "testername", "u10001", "phonenumber", "13800000001",
                "truename", "张三", "timestamp", "20240101000000");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.buttonmtest).performClick();
        SearchActivity search = follow(menu, SearchActivity.class);
        shadowOf((ListView) search.findViewById(R.id.detaillistView1)).performItemClick(1);
        DeviceControlActivity control = follow(search, DeviceControlActivity.class);
        assertEquals("张三", text(control, R.id.textViewLab));
        // The label says connecting until the GATT connection callback arrives.
        assertEquals("正在连接...", text(control, R.id.connection_state));

        // The analyzer: its data service, connected
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(DeviceControlActivity.UUID_DATA_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client-config descriptor lets the activity turn on notifications; the written bytes
        // are checked after connecting.
        ch.addDescriptor(new BluetoothGattDescriptor(DeviceControlActivity.UUID_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(DeviceControlActivity.UUID_DATA_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(ch);
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
        // The first GATT connection the activity opened to ADDR.
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // Triggers the connection callback; the activity then finds the added service and writes
        // ENABLE_NOTIFICATION_VALUE to the descriptor.
        shadowOf(gatt).notifyConnection(ADDR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已连接", text(control, R.id.connection_state));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // Pressing button_canhou before the reading goes with the timeType 2 seen in both the
        // stored row and the upload.
        control.findViewById(R.id.button_canhou).performClick();
        // Readings are "type,value" in ASCII. For "3,420", type 3 shows as 血尿酸 in μmol/L, is
        // stored with sendState 1 and remark u10001 (the person's testername), and is sent to
        // Transmitsua2 with ProUserName lee.
        notifyReading(gatt, ch, "3,420");
        assertEquals("血尿酸 420 μmol/L", text(control, R.id.textType) + " " + text(control, R.id.data_value));
        assertTrue(text(control, R.id.date_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(ADDR + "|3|420|μmol/L|2|1|1|0|u10001;",
                rows("select deviceid, datatypeid, datavalue, units, timeType, dataSource, sendState, sendcount, remark from userdata"));
        assertTrue(rows("select timestamp from userdata").matches("\\d{14};"));
        Map<String, String> sent = server.kept("Transmitsua2").get(0);
        assertEquals("u10001 lee " + ADDR + " 3 420 μmol/L 2 1", sent.get("UserName") + " " + sent.get("ProUserName") + " "
                + sent.get("DeviceID") + " " + sent.get("DataTypeID") + " " + sent.get("DataValue") + " "
                + sent.get("Units") + " " + sent.get("TimeType") + " " + sent.get("DataSource"));

        // An unknown type, a non-numeric value and a missing comma are each dropped, so userdata
        // still has one row.
        notifyReading(gatt, ch, "9,5");
        notifyReading(gatt, ch, "3,abc");
        notifyReading(gatt, ch, "420");
        assertEquals(1, rows("select _id from userdata").split(";").length);

        // With the server down, "7,2.5" is still shown in mmol/L and is queued in blesenddata with
        // sendcount 0; no second Transmitsua2 request is kept.
        server.stop();
        notifyReading(gatt, ch, "7,2.5");
        assertEquals("2.5 mmol/L", text(control, R.id.data_value));
        assertEquals(ADDR + "|7|2.5|mmol/L|2|1|0|u10001|lee;", rows("select deviceid, datatypeid, datavalue, units,"
                + " timeType, dataSource, sendcount, remark, proxyname from blesenddata"));
        assertEquals(1, server.kept("Transmitsua2").size());
    }

    // A notification arrives on a binder thread, as on a device
    private static void notifyReading(BluetoothGatt gatt, BluetoothGattCharacteristic ch, String text) throws Exception {
        byte[] value = text.getBytes(StandardCharsets.US_ASCII);
        ch.setValue(value);
        // The same bytes are set on ch and passed to the callback.
        Thread binder = new Thread(() -> shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, value));
        binder.start();
        // Joining before idling makes sure whatever the callback posted to the main looper is
        // there to run.
        binder.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
