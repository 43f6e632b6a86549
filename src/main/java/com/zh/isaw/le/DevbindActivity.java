/*
 * Lets the agent pick a nearby BLE device and make it the bound analyzer. A scan fills mDevList
 * through the scan callback until it times out, the screen pauses or a device is tapped. A tap
 * stops the scan and posts the login name and device address to the server. Only when the server
 * accepts is the address written into the first devbind row with remark "1", which getBindInfo
 * here and in DeviceControlActivity reads back. The login name is read once in onCreate, before
 * any bind.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zh.isawua.le.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Binds the analyzer: shows the bound one (the devbind row with remark "1"), scans for BLE devices
 * and, when the agent picks one and the server accepts it, keeps it as the bound analyzer.
 */
public class DevbindActivity extends Activity {
    // A scan stops by itself after this many milliseconds
    private static final long SCAN_PERIOD = 10000;

    BlueOpenHelper blueHelper;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    /**
     * True only while a scan started by startLeScan runs. It blocks a second start and makes
     * stopScan do nothing otherwise, so the delayed stop, onPause and bindDevice can all call
     * stopScan freely.
     */
    private boolean mScanning = false;

    private TextView mTextuName;
    private TextView mTextDevId;
    private Button buttonScan;
    private Button btnReturn;
    private ListView devListView;

    /**
     * Rows behind the list view. Each map holds dev_name and dev_addr: the keys the adapter shows
     * in the two item text views, and the keys addDevice and the item click read.
     */
    private ArrayList<HashMap<String, Object>> mDevList = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter mDevAdapter;

    private String mUserName = "";

    /**
     * The server base comes from the isaw.server system property, with a fixed fallback, and the
     * bind endpoint path is appended to it.
     */
    String urlBindPost = System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/userbinddevice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before any request, since the bind post is made on the main thread.
        closeStrictMode();
        setContentView(R.layout.devbindview);
        blueHelper = new BlueOpenHelper(this, "zhly_bledata", null, 2);
        mHandler = new Handler();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mTextuName = (TextView) this.findViewById(R.id.textuName);
        mTextDevId = (TextView) this.findViewById(R.id.textDevId);
        buttonScan = (Button) this.findViewById(R.id.ButtonScan);
        btnReturn = (Button) this.findViewById(R.id.Btnreturn);
        devListView = (ListView) this.findViewById(R.id.devlistview);

        mDevAdapter = new SimpleAdapter(this, mDevList, R.layout.listitem_device,
                new String[]{"dev_name", "dev_addr"}, new int[]{R.id.device_name, R.id.device_address});
        devListView.setAdapter(mDevAdapter);

        buttonScan.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanDevice();
            }
        });
        btnReturn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        devListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mDevList directly, because the adapter shows that list in
                // order.
                String tmpAddr = mDevList.get(position).get("dev_addr").toString();
                bindDevice(tmpAddr);
            }
        });

        // With no userpara row this is empty, and an empty UserName is then posted as is.
        mUserName = getLogname(blueHelper).trim();
        mTextuName.setText(mUserName);
        showBind();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends a running scan. The delayed stop that fires later then finds
        // mScanning false and does nothing.
        stopScan();
    }

    private void showBind() {
        String tmpDev = getBindInfo(blueHelper).trim();
        // The id is empty when there is no devbind row or when the first row's remark is not "1";
        // either way the unbound text is shown.
        if (tmpDev.length() == 0) {
            mTextDevId.setText("未绑定设备");
        } else {
            mTextDevId.setText(tmpDev);
        }
    }

    private void scanDevice() {
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "本机不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "请先打开蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mScanning) {
            return;
        }
        // Each scan starts from an empty list, so devices seen before appear again only if they
        // advertise again.
        mDevList.clear();
        mDevAdapter.notifyDataSetChanged();
        // Drops a stop posted by an earlier scan so it cannot cut this one short. The new stop
        // fires SCAN_PERIOD (10 s) later.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, SCAN_PERIOD);
        // If the scan fails to start, mScanning stays false, so the stop already posted finds
        // nothing to stop.
        mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
        if (mScanning) {
            buttonScan.setText("正在扫描...");
        } else {
            Toast.makeText(this, "扫描失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopScan() {
        if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            buttonScan.setText("扫描");
        }
    }

    // Scan results may come on another thread: the list is changed on the main thread
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device);
                }
            });
        }
    };

    private void addDevice(BluetoothDevice device) {
        String tmpAddr = device.getAddress();
        // Keeps one row per address. A device that advertises many times appears once, keeping the
        // name from its first report.
        for (int i = 0; i < mDevList.size(); i++) {
            if (tmpAddr.equals(mDevList.get(i).get("dev_addr"))) {
                return;
            }
        }
        String tmpName = device.getName();
        if (tmpName == null || tmpName.trim().length() == 0) {
            tmpName = "未知设备";
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("dev_name", tmpName);
        map.put("dev_addr", tmpAddr);
        mDevList.add(map);
        mDevAdapter.notifyDataSetChanged();
    }

    private void bindDevice(String valDevId) {
        // Scanning ends first, so the list stops changing while the request runs.
        stopScan();
        if (!isNetworkAvailable(DevbindActivity.this)) {
            Toast.makeText(this, "请先连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // The && runs the local write only after the server replied true. If that write then
        // fails, the failure toast shows even though the server accepted the pair.
        if (userBindPost(mUserName, valDevId) && insertBindInfo(valDevId, "1")) {
            showBind();
            Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "绑定失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts UserName and DeviceID as a UTF-8 form with 3000 ms connection and socket timeouts. The
     * result is true only for status 200 with a body containing "true". Any exception, such as a
     * timeout or an unreachable host, leaves it false.
     */
    private boolean userBindPost(String valUserName, String valDevId) {
        boolean flgSuccess = false;
        HttpPost httpPostRequest = new HttpPost(urlBindPost);
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("UserName", valUserName));
        httpParams.add(new BasicNameValuePair("DeviceID", valDevId));
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter("http.connection.timeout", 3000);
        client.getParams().setParameter("http.socket.timeout", 3000);
        try {
            httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
            HttpResponse httpResponse = client.execute(httpPostRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                if (strResult.contains("true")) {
                    flgSuccess = true;
                }
            }
        } catch (Exception e) {
        }
        return flgSuccess;
    }

    // Keeps the analyzer in the first devbind row: updated when there is one, else inserted
    public boolean insertBindInfo(String devMac, String reMark) {
        // A blank address is refused before the database is opened.
        String tmpMac = devMac.trim();
        if (tmpMac.length() == 0) {
            return false;
        }
        SQLiteDatabase db = blueHelper.getWritableDatabase();
        // Rows come ordered by _id, and only the first is rewritten, so once a row exists this
        // method never adds another.
        Cursor cursor = db.query("devbind", new String[]{"_id", "deviceid", "remark"}, null, null, null, null, "_id");
        ContentValues values = new ContentValues();
        values.put("deviceid", tmpMac);
        values.put("remark", reMark.trim());
        boolean result;
        if (cursor.getCount() == 0) {
            cursor.close();
            result = db.insert("devbind", "_id", values) != -1;
        } else {
            cursor.moveToFirst();
            int tmpId = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            // update returns the number of rows changed; the single _id read above gives 1 on
            // success.
            result = db.update("devbind", values, "_id=?", new String[]{tmpId + ""}) >= 1;
        }
        db.close();
        return result;
    }

    // Returns the device id of the first bound device if it is active
    public String getBindInfo(BlueOpenHelper bhelper) {
        String resStr = "";
        if (bhelper != null) {
            SQLiteDatabase db = bhelper.getWritableDatabase();
            // Only the oldest row by _id is read, the one insertBindInfo maintains. The remark "1"
            // marks it active.
            Cursor c = db.query("devbind", new String[]{"_id", "deviceid", "remark"}, null, null, null, null, "_id");
            if (c.getCount() == 0) {
                c.close();
                db.close();
            } else {
                int deviceIDIndex = c.getColumnIndex("deviceid");
                int reMarkIndex = c.getColumnIndex("remark");
                c.moveToFirst();
                String strDeviceID = c.getString(deviceIDIndex);
                String strReMark = c.getString(reMarkIndex).trim();
                if (strReMark.equals("1")) {
                    resStr = strDeviceID;
                }
                c.close();
                db.close();
            }
        }
        return resStr;
    }

    // Reads the stored, encoded login name; empty if none is active
    public String getLogname(BlueOpenHelper bhelper) {
        String resStr = "";
        if (bhelper != null) {
            // userpara holds name and value pairs, and the login name is kept under this paraname.
            String pname = "isalun";
            SQLiteDatabase db = bhelper.getWritableDatabase();
            Cursor c = db.query("userpara", new String[]{"_id", "paraname", "paravalue", "remark"},
                    " ParaName = ? ", new String[]{pname}, null, null, "_id");
            if (c.getCount() == 0) {
                c.close();
                db.close();
            } else {
                int ParaValueIndex = c.getColumnIndex("paravalue");
                int reMarkIndex = c.getColumnIndex("remark");
                c.moveToFirst();
                String strParaValue = c.getString(ParaValueIndex);
                String strReMark = c.getString(reMarkIndex).trim();
                if (strReMark.equals("1")) {
                    resStr = strParaValue;
                }
                c.close();
                db.close();
                // decode runs only when a row was found. It is applied to the chosen value, even
                // the empty string when the remark is not "1". With no row the empty string is
                // returned undecoded.
                resStr = EndeCode.decode(resStr);
            }
        }
        return resStr;
    }

    public boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // Returns true as soon as any network the system lists is CONNECTED. This tests link
            // state only, not whether the server answers.
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void closeStrictMode() {
        // Replaces the calling thread's StrictMode policy with one that detects every kind of
        // violation and only logs it. The HTTP post in this class runs on the main thread under
        // this policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);
    }
}
