/*
 * Connects to the analyzer address that DevbindActivity stored and turns each notification into a
 * shown, stored and uploaded reading. onCreate reads the names and the bound address, then connect
 * opens a direct GATT connection. The callback chain runs connection, service discovery, and then
 * the enabling of notifications on the data characteristic. Each notification's text is handed to
 * getData on the main thread, which checks it, stamps it with the current time, posts it, records
 * it in userdata with its upload state, and queues it in blesenddata when the post failed.
 * mTimeType, set by two buttons, goes with every reading.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zh.isawua.le.R;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Measures one person with the bound analyzer. TEST_NAME is "trueName,userName". Each notification
 * of the data characteristic is one reading in ASCII, "type,value": type "3" blood uric acid in
 * μmol/L, type "7" urine uric acid in mmol/L; any other text is ignored. A reading is shown, stored
 * in userdata and uploaded; a failed upload is queued in blesenddata.
 */
public class DeviceControlActivity extends Activity {
    /**
     * For the value "X,y", mTrueName is X and mTesterName is y.
     */
    public static final String EXTRAS_TEST_NAME = "TEST_NAME";

    public static final UUID UUID_DATA_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_DATA_CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications.
     */
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    BlueOpenHelper blueHelper;
    /**
     * Set by connect and released in onDestroy. It stays null when connect returned early, for
     * example because Bluetooth is off or no analyzer is bound.
     */
    private BluetoothGatt mBluetoothGatt;

    private TextView mTextName;
    private TextView mConnectionState;
    private TextView mTextType;
    private TextView mDataField;
    private TextView mDateTime;
    private Button buttonKongfu;
    private Button buttonCanhou;

    private String mTrueName = "";
    private String mTesterName = "";
    private String mUserName = "";
    private String mDeviceAddress = "";
    /**
     * "1" or "2", chosen by the two buttons. It is stored as timeType and posted as TimeType with
     * each reading.
     */
    private String mTimeType = "1";

    /**
     * Same base-URL rule as the bind screen, with the upload endpoint appended.
     */
    String urlPost = System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/Transmitsua2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before any request, since getData uploads on the main thread.
        closeStrictMode();
        setContentView(R.layout.gatt_services_characteristics);
        blueHelper = new BlueOpenHelper(this, "zhly_bledata", null, 2);

        Intent intent = getIntent();
        String tmpNames = intent.getStringExtra(EXTRAS_TEST_NAME);
        if (tmpNames != null) {
            String[] tmpArray = tmpNames.split(",");
            mTrueName = tmpArray[0];
            // With no comma both names get the whole text; any fields after the second are
            // dropped.
            mTesterName = tmpArray.length > 1 ? tmpArray[1] : tmpArray[0];
        }

        mTextName = (TextView) this.findViewById(R.id.textViewLab);
        mConnectionState = (TextView) this.findViewById(R.id.connection_state);
        mTextType = (TextView) this.findViewById(R.id.textType);
        mDataField = (TextView) this.findViewById(R.id.data_value);
        mDateTime = (TextView) this.findViewById(R.id.date_time);
        buttonKongfu = (Button) this.findViewById(R.id.button_kongfu);
        buttonCanhou = (Button) this.findViewById(R.id.button_canhou);

        buttonKongfu.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTimeType("1");
            }
        });
        buttonCanhou.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTimeType("2");
            }
        });

        mTextName.setText(mTrueName);
        // Each visit starts on slot "1", whatever was picked before.
        setTimeType("1");
        mUserName = getLogname(blueHelper).trim();
        // Both values are read before connect, which needs the address, and before any reading
        // arrives to be tagged with them.
        mDeviceAddress = getBindInfo(blueHelper).trim();
        connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBluetoothGatt != null) {
            // disconnect ends the link, and close frees the client so no further callbacks arrive.
            // Setting null stops a second release.
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    // The chosen slot is shown in blue
    private void setTimeType(String valType) {
        mTimeType = valType;
        // 0xFF1565C0 is an opaque ARGB blue; the slot not chosen turns black.
        buttonKongfu.setTextColor(valType.equals("1") ? 0xFF1565C0 : Color.BLACK);
        buttonCanhou.setTextColor(valType.equals("2") ? 0xFF1565C0 : Color.BLACK);
    }

    private void connect() {
        updateConnectionState("未连接");
        BluetoothAdapter tmpAdapter = BluetoothAdapter.getDefaultAdapter();
        if (tmpAdapter == null) {
            Toast.makeText(this, "本机不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!tmpAdapter.isEnabled()) {
            Toast.makeText(this, "请先打开蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty address means no devbind row, or a first row whose remark is not "1".
        if (mDeviceAddress.length() == 0) {
            Toast.makeText(this, "请先绑定蓝牙多参数分析仪", Toast.LENGTH_SHORT).show();
            return;
        }
        BluetoothDevice device = tmpAdapter.getRemoteDevice(mDeviceAddress);
        updateConnectionState("正在连接...");
        // With autoConnect false this is a direct connection attempt, and all results arrive
        // through mGattCallback.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
    }

    private void updateConnectionState(final String valState) {
        // Posted because the GATT callbacks call this from a binder thread, and views may only be
        // changed on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectionState.setText(valState);
            }
        });
    }

    // Gatt callbacks come on a binder thread: UI and database work goes to the main thread
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                updateConnectionState("已连接");
                // Discovery may start only once connected. Its result arrives in
                // onServicesDiscovered, which continues the setup.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect only updates the text. No reconnect is tried, and the GATT client
                // stays open until onDestroy.
                updateConnectionState("未连接");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each missing step ends the setup silently. The screen then shows connected but never
            // gets readings.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(UUID_DATA_SERVICE);
            if (service == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_DATA_CHARACTERISTIC);
            if (characteristic == null) {
                return;
            }
            // This only enables delivery on the phone; the descriptor write below is what makes
            // the device send.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!UUID_DATA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                return;
            }
            byte[] tmpBytes = characteristic.getValue();
            if (tmpBytes == null) {
                return;
            }
            // new String copies the bytes here, on the callback thread, so the posted runnable
            // keeps this notification's own text.
            final String tmpData = new String(tmpBytes, StandardCharsets.US_ASCII);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getData(tmpData);
                }
            });
        }
    };

    // One reading "type,value"; anything else is ignored
    private void getData(String valData) {
        // For "3,420\r\n" the trim and split give ["3","420"]. "3,420,1" splits into three parts
        // and is dropped.
        String[] tmpArray = valData.trim().split(",");
        if (tmpArray.length != 2) {
            return;
        }
        String strDataTypeID = tmpArray[0].trim();
        String strDataValue = tmpArray[1].trim();
        // Accepts "420" or "2.35". Rejects "-1", ".5", "5." and "1e3", so only plain unsigned
        // decimals go on.
        if (!strDataValue.matches("\\d+(\\.\\d+)?")) {
            return;
        }
        String strUnits;
        String strTypeName;
        if (strDataTypeID.equals("3")) {
            strUnits = "μmol/L";
            strTypeName = "血尿酸";
        } else if (strDataTypeID.equals("7")) {
            strUnits = "mmol/L";
            strTypeName = "尿尿酸";
        } else {
            return;
        }
        Date nowDate = Calendar.getInstance().getTime();
        // The 14-digit stamp is the form DataChart needs: it keeps only 14-character stamps, takes
        // the day from characters 6 to 8, and bounds months by yyyyMM text.
        String strTimeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(nowDate);
        mTextType.setText(strTypeName);
        mDataField.setText(strDataValue + " " + strUnits);
        mDateTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowDate));

        String strDataSource = "1";
        // The argument order sends mTesterName as UserName and the login mUserName as ProUserName.
        boolean upState = upLoadData(mDeviceAddress, strDataTypeID, strDataValue, strUnits, strTimeStamp,
                mTimeType, strDataSource, mTesterName, mUserName);
        // The array order follows insertData's indexes. sendState is "1" after a successful post
        // and "0" otherwise, sendcount starts at "0", and remark carries the tester name.
        boolean tmpRes = insertData(new String[]{mDeviceAddress, strDataTypeID, strDataValue, strUnits,
                strTimeStamp, mTimeType, strDataSource, upState ? "1" : "0", "0", mTesterName});
        if (!upState) {
            insertContact(new String[]{mDeviceAddress, strDataTypeID, strDataValue, strUnits, strTimeStamp,
                    mTimeType, strDataSource, "0", mTesterName, mUserName});
        }
        // The upload toast needs both steps to succeed. If the post succeeded but the local insert
        // failed, the save-failed toast shows.
        if (upState && tmpRes) {
            Toast.makeText(this, "数据上传成功！", Toast.LENGTH_SHORT).show();
        } else if (tmpRes) {
            Toast.makeText(this, "数据保存成功！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "数据保存失败！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes array items 0 to 9, in order, to deviceid, datatypeid, datavalue, units, timestamp,
     * timeType, dataSource, sendState, sendcount and remark, so the caller must pass ten items.
     * protocoltype is left unset. Returns whether insert gave a row id rather than -1.
     */
    public boolean insertData(String[] strArray) {
        SQLiteDatabase db = blueHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceid", strArray[0]);
        values.put("datatypeid", strArray[1]);
        values.put("datavalue", strArray[2]);
        values.put("units", strArray[3]);
        values.put("timestamp", strArray[4]);
        values.put("timeType", strArray[5]);
        values.put("dataSource", strArray[6]);
        values.put("sendState", strArray[7]);
        values.put("sendcount", strArray[8]);
        values.put("remark", strArray[9]);
        long count = db.insert("userdata", "_id", values);
        db.close();
        return count != -1;
    }

    // Queues a reading for MainMenu.sendInfo
    public boolean insertContact(String[] strArray) {
        // blesenddata has no sendState, so index 7 here is sendcount, 8 is remark and 9 is
        // proxyname, which is one place off from insertData.
        SQLiteDatabase db = blueHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceid", strArray[0]);
        values.put("datatypeid", strArray[1]);
        values.put("datavalue", strArray[2]);
        values.put("units", strArray[3]);
        values.put("timestamp", strArray[4]);
        values.put("timeType", strArray[5]);
        values.put("dataSource", strArray[6]);
        values.put("sendcount", strArray[7]);
        values.put("remark", strArray[8]);
        values.put("proxyname", strArray[9]);
        long count = db.insert("blesenddata", "_id", values);
        db.close();
        return count != -1;
    }

    private boolean upLoadData(String valDeviceID, String valTypeID, String valDataValue, String valUnits,
                               String valTimeStamp, String valTimeType, String valDataSource, String valUsername, String valProName) {
        boolean flgSuccess = false;
        // Without a connected network no post is tried, and the reading is then queued by getData.
        if (!isNetworkAvailable(this)) {
            return false;
        }
        HttpPost httpPostRequest = new HttpPost(urlPost);
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("DeviceID", valDeviceID));
        httpParams.add(new BasicNameValuePair("DataTypeID", valTypeID));
        httpParams.add(new BasicNameValuePair("DataValue", valDataValue));
        httpParams.add(new BasicNameValuePair("Units", valUnits));
        httpParams.add(new BasicNameValuePair("TimeStamp", valTimeStamp));
        httpParams.add(new BasicNameValuePair("TimeType", valTimeType));
        httpParams.add(new BasicNameValuePair("DataSource", valDataSource));
        httpParams.add(new BasicNameValuePair("UserName", valUsername));
        httpParams.add(new BasicNameValuePair("ProUserName", valProName));

        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter("http.connection.timeout", 3000);
        client.getParams().setParameter("http.socket.timeout", 3000);
        try {
            httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
            HttpResponse httpResponse = client.execute(httpPostRequest);
            // Success needs status 200 and a body containing "true". Any exception, including a
            // 3000 ms timeout, returns false.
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

    // Returns the device id of the first bound device if it is active
    public String getBindInfo(BlueOpenHelper bhelper) {
        String resStr = "";
        if (bhelper != null) {
            SQLiteDatabase db = bhelper.getWritableDatabase();
            // Reads only the oldest devbind row, the one DevbindActivity maintains.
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
                // As on the bind screen, decode runs only when a row was found, even on the empty
                // string when the remark is not "1".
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
            // Any CONNECTED network counts, whether or not the server can be reached.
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
        // Replaces the thread's policy with one that detects all violations and only logs them.
        // upLoadData runs on the main thread under it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);
    }
}
