/*
 * Main menu screen: it wires its buttons to other screens and reads a stored login and a bound
 * device from a local database through BlueOpenHelper. On each resume it reads the login name.
 * Without one it switches to the login screen and finishes. Otherwise it starts, once per activity
 * instance, a background upload of cached readings from the blesenddata table and, a second later,
 * a version check against an HTTP server. Uploaded rows are deleted only when the server's reply
 * contains "true". The version check hands the server's JSON back to the UI thread, which may show
 * an update prompt that leads to UpdMainActivity.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zh.isawua.le.R;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends Activity {
    /**
     * Intent extra key read in onCreate. The value "1" makes the screen open the user list right
     * away, and a missing value is treated as "0".
     */
    public static final String EXTRAS_NAME_ADDRESS = "0";

    private static int bindState = 0;

    /**
     * Codes returned by getNetWorkType. That method returns -1 instead when the network is
     * connected but its type name is neither WIFI nor MOBILE.
     */
    private static final int NETWORKTYPE_WIFI = 0;
    private static final int NETWORKTYPE_4G = 1;
    private static final int NETWORKTYPE_2G = 2;
    private static final int NETWORKTYPE_NONE = 3;
    private Button buttonfind;
    private Button buttonjszj;
    private Button buttonjkzn;
    private Button buttonznxx;
    private Button buttontest;
    private Button buttonset;

    private TextView mTextuname;

    private String mDeviceAddress;
    private LinearLayout mLaytx1;
    private LinearLayout mLaytx2;


    /**
     * Value of the EXTRAS_NAME_ADDRESS extra, normalised to "0" when absent; only "1" changes
     * behaviour.
     */
    private String mNameAddress;

    private String mUserName = "";

    /**
     * Window in milliseconds for the second Back press: a second press within ten seconds of the
     * toast closes the screen.
     */
    private long waitTime = 10000;
    /**
     * Time of the last Back press that showed the exit toast. Because it starts at 0, the first
     * press always falls outside the window, since the current epoch time is far larger than
     * 10000.
     */
    private long touchTime = 0;
    /**
     * Once-per-instance guards for onResume: onefrt covers the upload thread and onerun the update
     * check. Both are reset to 0 in onCreate, so a recreated activity runs each of them again.
     */
    private int onefrt = 0;
    private int onerun = 0;

    /**
     * Update prompt currently on screen, kept so that updatedia can dismiss an earlier prompt
     * before building a new one.
     */
    AlertDialog fdialog = null;
    /**
     * Selects the language of the exit toast in onKeyDown: 1 gives the Chinese text, any other
     * value the English one.
     */
    int LanguageTypes = 1;
    protected static MessageDigest messagedigest = null;

    /**
     * Helper created in onCreate. Every table read and delete in this class goes through it, and
     * each method opens and closes its own connection.
     */
    BlueOpenHelper blueHelper;

    /**
     * Each endpoint appends its path to a base taken from the isaw.server system property, falling
     * back to the built-in default when the property is unset. urludPost serves the version check
     * and urlPost the reading upload.
     */
    String urlBindPost = System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/userbinddevice";
    String urludPost = System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/sftudinf";
    String urlPost = System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/Transmitsua2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        closeStrictMode();
        setContentView(R.layout.maintop);
        Intent intent1 = getIntent();
        mNameAddress = intent1.getStringExtra(MainMenu.EXTRAS_NAME_ADDRESS);
        // Created once per activity with the database name shown and version 2; every data method
        // below receives or uses this helper.
        blueHelper = new BlueOpenHelper(this, "zhly_bledata", null, 2);

        buttontest = (Button) this.findViewById(R.id.buttonmtest);
        buttonfind = (Button) this.findViewById(R.id.buttonmfind);
        buttonznxx = (Button) this.findViewById(R.id.buttonmznxx);
        buttonset = (Button) this.findViewById(R.id.buttonmset);

        buttonjszj = (Button) this.findViewById(R.id.buttonmjszj);
        buttonjkzn = (Button) this.findViewById(R.id.buttonmjkzn);
        mLaytx1 = (LinearLayout) this.findViewById(R.id.laytx1);
        mLaytx2 = (LinearLayout) this.findViewById(R.id.laytx2);
        mTextuname = (TextView) this.findViewById(R.id.textViewuser);
        // Both layouts are forced visible, whatever their default in the layout file.
        mLaytx1.setVisibility(View.VISIBLE);
        mLaytx2.setVisibility(View.VISIBLE);
        // Test button: it needs a network connection and a bound device before SearchActivity
        // opens; otherwise a dialog explains what is missing.
        buttontest.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkItem("");
            }
        });
        buttonfind.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                findData("");
            }
        });
        buttonznxx.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                kehumenu();
            }
        });
        buttonset.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                devbind();
            }
        });
        buttonjszj.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                zjzx();
            }
        });
        buttonjkzn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mLaytx1.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Reset the once-only guards so that this instance's first onResume starts both the upload
        // and the update check.
        onefrt = 0;
        onerun = 0;
        mTextuname.setText("");
        // A missing extra becomes "0". Only "1" calls godown, and godown itself does nothing when
        // offline.
        if (mNameAddress == null) {
            mNameAddress = "0";
        }
        if (mNameAddress.equals("1")) {
            godown();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored name comes back already decoded and is trimmed here; an empty result means no
        // active login.
        String tmpName = getLogname(blueHelper);
        tmpName = tmpName.trim();
        mTextuname.setText(tmpName);
        if (tmpName.length() > 0) {
            // The upload runs on a plain thread because sendInfo does database and HTTP work. The
            // guard keeps later resumes from starting a second upload.
            if (onefrt == 0) {
                onefrt = 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendInfo(blueHelper);
                    }
                }).start();
            }
            // The update check runs 1000 ms after the first resume that has a user; updapp then
            // starts its own thread for the request.
            if (onerun == 0) {
                onerun = 1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updapp();
                    }
                }, 1000);
            }
        } else {
            // No logged-in user: go to the login screen
            new Handler().postDelayed(new Runnable() {
                // Posted with a 10 ms delay rather than called directly, so the switch to the
                // login screen, which finishes this activity, happens after onResume returns.
                @Override
                public void run() {
                    userLogin();
                }
            }, 10);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Back must be pressed twice within waitTime to exit
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the Back press. All other keys and actions fall through to the
        // default handling.
        boolean continueToDefaultBackHandler = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            long currentTime = System.currentTimeMillis();
            // Example: a first press at time T shows the toast and stores T. A press at T+3000 is
            // under 10000, so the screen finishes. A press at T+12000 shows the toast again and
            // starts a new window.
            if ((currentTime - touchTime) >= waitTime) {
                if (LanguageTypes == 1) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Press again to exit the program.", Toast.LENGTH_SHORT).show();
                }
                touchTime = currentTime;
            } else {
                finish();
            }
        } else {
            continueToDefaultBackHandler = super.onKeyDown(keyCode, event);
        }
        return continueToDefaultBackHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 returning code 1001 carries a user name in the "result" extra, which is
        // kept in mUserName.
        if (requestCode == 1000 && resultCode == 1001) {
            String result_value = data.getStringExtra("result");
            mUserName = result_value;
        }
        // Request 1 with RESULT_OK shows the returned "result" text as a toast.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String tmpStr = data.getStringExtra("result");
                    Toast.makeText(MainMenu.this, tmpStr, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * mType is not read. The checks run in order: network first, then a bound device from the
     * devbind table. Each failure shows its own dialog and stops there.
     */
    private void checkItem(String mType) {
        String bsinfo = "";
        if (!isNetworkAvailable(MainMenu.this)) {
            showText("请先连接网络");

        } else {
            bsinfo = getBindInfo(blueHelper);
            bsinfo = bsinfo.trim();
            // A bound device id that trims to empty counts as not bound.
            if (bsinfo.length() == 0) {
                showText("请先绑定蓝牙多参数分析仪");
            } else {
                // SearchActivity receives the extra key "1" with the value "1".
                Intent intent = new Intent(MainMenu.this, SearchActivity.class);
                intent.putExtra("1", "1");
                startActivity(intent);
            }
        }
    }

    /**
     * mType is not read. Opens the data list with an empty "0" extra and the current
     * mDeviceAddress under DEVICE_ADDRESS.
     */
    private void findData(String mType) {
        Intent intent = new Intent(MainMenu.this, ListdatatwoActivity.class);
        intent.putExtra("0", "");
        intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
        startActivity(intent);
    }

    private void devbind() {
        Intent intent = new Intent(MainMenu.this, DevbindActivity.class);
        startActivity(intent);
    }

    private void userset() {
        Toast.makeText(this, "开发中，敬请等待!", Toast.LENGTH_SHORT).show();
    }

    public void useSet() {
    }

    private void querydata() {
    }

    /**
     * Returns "" when no network is connected or when the Wi-Fi lookup throws; otherwise it
     * returns whatever WifiInfo reports.
     */
    private String getMacAddress() {
        String macstr = "";
        if (isNetworkAvailable(MainMenu.this)) {
            try {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                macstr = wifiInfo.getMacAddress();
            } catch (Exception e) {
            }
        }
        return macstr;
    }

    /**
     * Opens the login screen with DEVICE_ADDRESS set to "1", then finishes this menu so that Back
     * from the login screen does not return here.
     */
    private void userLogin() {
        Intent intent = new Intent(MainMenu.this, UserLoginActivity.class);
        intent.putExtra("DEVICE_ADDRESS", "1");
        startActivity(intent);
        finish();
    }

    private void kehumenu() {
        Intent intent = new Intent(MainMenu.this, KehumenuActivity.class);
        startActivity(intent);
    }


    private void showMenu() {
    }


    /**
     * Opens the system Wi-Fi settings; the Bluetooth counterpart below opens the Bluetooth
     * settings.
     */
    public void sysSet() {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }


    public void bluetoothSet() {
        startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * True as soon as any entry from getAllNetworkInfo is CONNECTED, whatever its type. False when
     * there is no ConnectivityManager or no entries.
     */
    public boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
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


    // Deletes up to 100 cached records from blesenddata
    public void initdataInfo(BlueOpenHelper bhelper) {
        // Rows are copied into an array, and the cursor and database are closed, before any
        // delete. Each deleteContact call, which opens and closes its own connection, therefore
        // runs with this one already closed.
        if (bhelper != null) {
            SQLiteDatabase db = bhelper.getWritableDatabase();
            Cursor c = db.query("blesenddata",
                    new String[]{"_id", "deviceid", "datatypeid", "datavalue", "units", "timestamp", "sendcount",
                            "remark"},
                    null, null, null, null, "_id");
            if (c.getCount() != 0) {
                int dCount = c.getCount();
                // Cap example: with 250 rows, only the 100 with the lowest _id values are copied,
                // and the loop below breaks when i reaches dCount.
                if (dCount > 100) {
                    dCount = 100;
                }
                // Each array row mirrors one cursor row in _id order. Column 0 holds the id as
                // text for the delete pass.
                String sDataList[][] = new String[dCount][8];

                int idIndex = c.getColumnIndex("_id");
                int deviceIDIndex = c.getColumnIndex("deviceid");
                int dataTypeIDIndex = c.getColumnIndex("datatypeid");
                int dataValueIndex = c.getColumnIndex("datavalue");
                int unitsIndex = c.getColumnIndex("units");
                int timeStampIndex = c.getColumnIndex("timestamp");
                int sendCountIndex = c.getColumnIndex("sendcount");
                int reMarkIndex = c.getColumnIndex("remark");

                int i = 0;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int tmpId = c.getInt(idIndex);
                    String strDeviceID = c.getString(deviceIDIndex);
                    String strDataTypeID = c.getString(dataTypeIDIndex);
                    String strDataValue = c.getString(dataValueIndex);
                    String strUnits = c.getString(unitsIndex);
                    String strTimeStamp = c.getString(timeStampIndex);
                    String strSendCount = c.getString(sendCountIndex);
                    String strReMark = c.getString(reMarkIndex);

                    sDataList[i][0] = Integer.toString(tmpId);
                    sDataList[i][1] = strDeviceID;
                    sDataList[i][2] = strDataTypeID;
                    sDataList[i][3] = strDataValue;
                    sDataList[i][4] = strUnits;
                    sDataList[i][5] = strTimeStamp;
                    sDataList[i][6] = strSendCount;
                    sDataList[i][7] = strReMark;

                    i++;
                    if (i >= dCount) {
                        break;
                    }
                    c.moveToNext();

                }
                c.close();
                db.close();
                // A failure on any row silently ends the remaining deletes; rows already deleted
                // stay deleted.
                try {
                    for (int j = 0; j < dCount; j++) {
                        String strID = sDataList[j][0];
                        String strDeviceID = sDataList[j][1];
                        String strDataTypeID = sDataList[j][2];
                        String strDataValue = sDataList[j][3];
                        String strUnits = sDataList[j][4];
                        String strTimeStamp = sDataList[j][5];
                        String strSendCount = sDataList[j][6];
                        String strReMark = sDataList[j][7];

                        // Rows whose id text is null or empty are skipped rather than deleted.
                        if (strID != null) {
                            if (strID.length() > 0) {
                                int tmpId = Integer.parseInt(strID);
                                deleteContact(tmpId);
                            }
                        }

                    }
                } catch (Exception ex) {
                }
            } else {
                c.close();
                db.close();
            }
        }
    }

    /**
     * Deletes one blesenddata row by _id using its own writable connection. Both the bulk delete
     * and the upload loop call it, the upload loop from a background thread.
     */
    public void deleteContact(int id) {
        SQLiteDatabase db = blueHelper.getWritableDatabase();
        db.delete("blesenddata", "_id=?", new String[]{id + "",});
        db.close();
    }

    /**
     * Current local time as a 24-hour "yyyy-MM-dd HH:mm:ss" string.
     */
    private String getnowTime() {
        Calendar c = Calendar.getInstance();
        Date nowDate = c.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String tmpDateStr = simpleDateFormat.format(nowDate);
        return tmpDateStr;

    }

    /**
     * Returns 1 when the first parsed time is later, -1 when it is earlier, and 0 when they are
     * equal or either string fails to parse; on a parse failure the stack trace is printed.
     */
    private int comparedate(String strdate1, String strdate2) {
        int tmpFlag = 0;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        try {
            Date dt1 = df.parse(strdate1);
            Date dt2 = df.parse(strdate2);
            if (dt1.getTime() > dt2.getTime()) {
                tmpFlag = 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                tmpFlag = -1;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return tmpFlag;

    }

    private void chkItem(String valType, String valCode) {
    }



    /**
     * Works like isNetworkAvailable but counts only entries whose type name contains "WIFI" or
     * "wifi", in exactly those two spellings, and that are CONNECTED.
     */
    public boolean isWifiAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getTypeName().contains("WIFI") || networkInfo[i].getTypeName().contains("wifi")) {
                        if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void custset() {
    }

    // Reads the stored, encoded login name; empty if none is active
    public String getLogname(BlueOpenHelper bhelper) {
        // Looks up the userpara row named isalun and uses only the first row. Its value is taken
        // only when remark trims to "1". When a row exists, the chosen value goes through
        // EndeCode.decode; with no row, the empty result is returned without that call.
        String resStr = "";
        if (bhelper != null) {
            String pname = "isalun";
            SQLiteDatabase db = blueHelper.getWritableDatabase();
            Cursor c = db.query("userpara", new String[]{"_id", "paraname", "paravalue", "remark"},
                    " ParaName = ? ", new String[]{pname}, null, null, "_id");

            if (c.getCount() == 0) {
                c.close();
                db.close();
            } else {
                int dCount = c.getCount();
                int idIndex = c.getColumnIndex("_id");
                int ParaValueIndex = c.getColumnIndex("paravalue");
                int reMarkIndex = c.getColumnIndex("remark");

                c.moveToFirst();
                int tmpId = c.getInt(idIndex);
                String strParaValue = c.getString(ParaValueIndex);
                String strReMark = c.getString(reMarkIndex).trim();

                if (strReMark.equals("1")) {
                    resStr = strParaValue;
                }
                c.close();
                db.close();
                resStr = EndeCode.decode(resStr);
            }
        }
        return resStr;
    }

    // Returns the device id of the first bound device if it is active
    public String getBindInfo(BlueOpenHelper bhelper) {
        String resStr = "";
        if (bhelper != null) {
            // Rows are ordered by _id and the loop breaks after one pass, so only the oldest
            // devbind row is checked. A remark other than "1" there gives an empty result even if
            // a later row is marked active.
            SQLiteDatabase db = bhelper.getWritableDatabase();
            Cursor c = db.query("devbind", new String[]{"_id", "deviceid", "remark"}, null, null, null, null, "_id");

            if (c.getCount() == 0) {
                c.close();
                db.close();
            } else {
                int idIndex = c.getColumnIndex("_id");
                int deviceIDIndex = c.getColumnIndex("deviceid");
                int reMarkIndex = c.getColumnIndex("remark");

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int tmpId = c.getInt(idIndex);
                    String strDeviceID = c.getString(deviceIDIndex);
                    String strReMark = c.getString(reMarkIndex).trim();
                    if (strReMark.equals("1")) {
                        resStr = strDeviceID;
                    }
                    break;
                }
                c.close();
                db.close();
            }
        }
        return resStr;
    }

    /**
     * Info dialog with a single button that only dismisses it; checkItem uses it for its
     * precondition messages.
     */
    private void showText(String valMsg) {
        AlertDialog Dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("系统提示")
                .setMessage(valMsg)
                .setPositiveButton("返回", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        Dialog.show();
    }

    /**
     * Installs, for the calling thread, a policy that detects every violation with logging as its
     * only penalty, replacing the previous thread policy.
     */
    public static void closeStrictMode() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll()
                .penaltyLog()
                .build();

        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Opens a shop page through the custom URI scheme shown when the package checked below is
     * installed. When the package is missing, or the launch throws, it shows the same Chinese
     * toast.
     */
    private void goshop() {
        try {
            String url2 = "taobao://shop.example/?spm=a230r.7195193.1997079397.2.3jk2eg";
            if (isAppInstalled(MainMenu.this, "com.taobao.taobao")) {

                Intent intent2 = new Intent();
                intent2.setAction("android.intent.action.VIEW");
                Uri uri = Uri.parse(url2);
                intent2.setData(uri);
                startActivity(intent2);

            } else {
                Toast.makeText(MainMenu.this, "请确认是否安装了淘宝客户端.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {

            Toast.makeText(MainMenu.this, "请确认是否安装了淘宝客户端.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * The argument is a package name. getPackageInfo throws NameNotFoundException when the package
     * is absent, and that maps to false.
     */
    private boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Reads this app's package info by its fixed package id and returns 0 on
     * NameNotFoundException; getVersionName below does the same and returns "" instead.
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo("com.zh.isawua.le", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    private String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo("com.zh.isawua.le", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getNetWorkType(Context context) {
        int mNetWorkType = -1;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String type = networkInfo.getTypeName();
            if (type.equalsIgnoreCase("WIFI")) {
                mNetWorkType = NETWORKTYPE_WIFI;
            } else if (type.equalsIgnoreCase("MOBILE")) {
                mNetWorkType = isFastMobileNetwork(context) ? NETWORKTYPE_4G : NETWORKTYPE_2G;
            }
        } else {
            mNetWorkType = NETWORKTYPE_NONE;
        }
        return mNetWorkType;
    }

    /**
     * Only LTE counts as fast; every other mobile network type, including 3G ones, returns false.
     */
    private static boolean isFastMobileNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;

    }

    // Uploads up to 10 cached records and deletes each one the server accepts
    public void sendInfo(BlueOpenHelper bhelper) {
        // Runs on the thread started from onResume. With no helper or no network, nothing is read
        // or sent.
        if (bhelper == null) {
            return;
        }
        if (!isNetworkAvailable(MainMenu.this)) {
            return;
        }
        SQLiteDatabase db = bhelper.getWritableDatabase();
        Cursor c = db.query("blesenddata",
                new String[]{"_id", "deviceid", "datatypeid", "datavalue", "units", "timestamp", "timeType",
                        "dataSource", "sendcount", "remark", "proxyname"},
                null, null, null, null, "_id");
        if (c.getCount() == 0) {
            c.close();
            db.close();
            return;
        }
        // Worked example: 25 cached rows give a dCount of 10. The 10 rows with the lowest _id
        // values are sent, and the other 15 wait until sendInfo runs again, which here happens
        // once per activity instance.
        int dCount = c.getCount();
        if (dCount > 10) {
            dCount = 10;
        }
        String sDataList[][] = new String[dCount][11];

        int idIndex = c.getColumnIndex("_id");
        int deviceIDIndex = c.getColumnIndex("deviceid");
        int dataTypeIDIndex = c.getColumnIndex("datatypeid");
        int dataValueIndex = c.getColumnIndex("datavalue");
        int unitsIndex = c.getColumnIndex("units");
        int timeStampIndex = c.getColumnIndex("timestamp");
        int timeTypeIndex = c.getColumnIndex("timeType");
        int dataSourceIndex = c.getColumnIndex("dataSource");

        int sendCountIndex = c.getColumnIndex("sendcount");
        int reMarkIndex = c.getColumnIndex("remark");
        int proxyNameIndex = c.getColumnIndex("proxyname");

        int i = 0;
        c.moveToFirst();
        while (!c.isAfterLast()) {
            int tmpId = c.getInt(idIndex);
            String strDeviceID = c.getString(deviceIDIndex);
            String strDataTypeID = c.getString(dataTypeIDIndex);
            String strDataValue = c.getString(dataValueIndex);
            String strUnits = c.getString(unitsIndex);
            String strTimeStamp = c.getString(timeStampIndex);
            String strSendCount = c.getString(sendCountIndex);
            String strReMark = c.getString(reMarkIndex);
            String strProxyName = c.getString(proxyNameIndex);
            String strTimeType = c.getString(timeTypeIndex);
            String strDataSource = c.getString(dataSourceIndex);
            // Defaults: a null dataSource is sent as "0", and a null proxyname falls back to the
            // remark value, which is also sent as UserName.
            if (strDataSource == null) {
                strDataSource = "0";
            }

            if (strProxyName == null) {
                strProxyName = strReMark;
            }

            sDataList[i][0] = Integer.toString(tmpId);
            sDataList[i][1] = strDeviceID;
            sDataList[i][2] = strDataTypeID;
            sDataList[i][3] = strDataValue;
            sDataList[i][4] = strUnits;
            sDataList[i][5] = strTimeStamp;
            sDataList[i][6] = strTimeType;
            sDataList[i][7] = strDataSource;
            sDataList[i][8] = strSendCount;
            sDataList[i][9] = strReMark;
            sDataList[i][10] = strProxyName;
            i++;
            if (i >= 10) {
                break;
            }
            c.moveToNext();

        }
        // The cursor and database are closed before any HTTP work, so no connection stays open
        // during the uploads; deleteContact opens its own.
        c.close();
        db.close();
        // Rows are sent one at a time in _id order. A failed upload keeps its row for a later
        // pass, while an exception silently ends the current pass.
        try {
            for (int j = 0; j < dCount; j++) {
                String strID = sDataList[j][0];
                String strDeviceID = sDataList[j][1];
                String strDataTypeID = sDataList[j][2];
                String strDataValue = sDataList[j][3];
                String strUnits = sDataList[j][4];
                String strTimeStamp = sDataList[j][5];
                String strTimeType = sDataList[j][6];
                String strDataSource = sDataList[j][7];
                String strSendCount = sDataList[j][8];
                String strReMark = sDataList[j][9];
                String strProxyName = sDataList[j][10];

                // Rows whose id text is null or empty are neither sent nor deleted.
                if (strID != null) {
                    if (strID.length() > 0) {
                        int tmpId = Integer.parseInt(strID);
                        boolean upState = upLoadData(strDeviceID, strDataTypeID, strDataValue, strUnits,
                                strTimeStamp, strTimeType, strDataSource, strReMark, strProxyName);
                        if (upState) {
                            deleteContact(tmpId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Posts one reading as a UTF-8 form to urlPost with 3000 ms connect and read timeouts. Success
     * means HTTP 200 and a body that contains the text "true" anywhere; any exception yields
     * false. Once the client exists, its connection manager is shut down before returning.
     */
    private boolean upLoadData(String valDeviceID, String valTypeID, String valDataValue, String valUnits,
                               String valTimeStamp, String valTimeType, String valDataSource, String valUsername, String valProName) {
        boolean flgSuccess = false;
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
        // The remark value travels as UserName and the proxy name as ProUserName.
        httpParams.add(new BasicNameValuePair("UserName", valUsername));
        httpParams.add(new BasicNameValuePair("ProUserName", valProName));

        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter("http.connection.timeout", 3000);
        client.getParams().setParameter("http.socket.timeout", 3000);

        try {
            httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
            HttpResponse httpResponse = client.execute(httpPostRequest);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                if (strResult.contains("true")) {
                    flgSuccess = true;
                }
            }
        } catch (Exception e) {
        }
        client.getConnectionManager().shutdown();
        return flgSuccess;
    }

    private void zjzx() {
        Intent intent = new Intent(MainMenu.this, ZjzxActivity.class);
        startActivity(intent);
    }

    /**
     * The version code and name are read on the calling thread and captured for the worker thread.
     * The product type and device serial passed along are fixed strings.
     */
    private void updapp() {
        if (isNetworkAvailable(MainMenu.this)) {
            String strVercode = Integer.toString(getVersionCode(MainMenu.this));
            String strVerName = getVersionName(MainMenu.this);
            String strDev = "yszxt2018sc";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    usersoftupd("UA001A2TFQCGL", strVercode, strVerName, strDev);
                }
            }).start();

        }

    }


    /**
     * Posts the product type and version to urludPost with 3000 ms timeouts. On HTTP 200 the body
     * is handed to the UI thread; other status codes and exceptions are dropped without any
     * message.
     */
    private boolean usersoftupd(String valType, String valCode, String valName, String valDevno) {
        boolean flgSuccess = false;
        if (!isNetworkAvailable(MainMenu.this)) {
            return flgSuccess;
        }
        HttpPost httpPostRequest = new HttpPost(urludPost);
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("ProductType", valType));
        httpParams.add(new BasicNameValuePair("VerCode", valCode));
        httpParams.add(new BasicNameValuePair("VerName", valName));
        httpParams.add(new BasicNameValuePair("DevSerino", valDevno));
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter("http.connection.timeout", 3000);
        client.getParams().setParameter("http.socket.timeout", 3000);

        try {
            httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
            HttpResponse httpResponse = client.execute(httpPostRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                final String strResult = EntityUtils.toString(httpResponse.getEntity());

                // The prompt has to be built on the UI thread. The isFinishing check keeps a
                // dialog from being shown on an activity that is closing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            getudfiles(strResult);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
        client.getConnectionManager().shutdown();
        return flgSuccess;
    }

    // Offers an update when the server answers with total "1" and a file list
    private void getudfiles(String valudmsg) {
        // The reply must contain a boolean result plus msg, data and total. Invalid JSON or a
        // missing key counts as failure, and nothing happens.
        Boolean flgsucces = false;
        String strMsg = "";
        String strPfiles = "";
        String strfgCode = "";
        try {
            JSONObject jsonObj = new JSONObject(valudmsg);
            flgsucces = jsonObj.getBoolean("result");
            strMsg = jsonObj.getString("msg");
            strPfiles = jsonObj.getString("data");
            strfgCode = jsonObj.getString("total");

        } catch (JSONException e1) {
            flgsucces = false;
        } catch (Exception e) {
            flgsucces = false;
        }
        if (!flgsucces) {
            return;
        }
        // A total of "2" ends without a prompt. A total of "1" with a non-empty data string opens
        // the update dialog. Any other total does nothing.
        if (strfgCode.equals("2")) {
            return;
        }

        if (strfgCode.equals("1")) {
            if (strPfiles.length() > 0) {
                updatedia(strPfiles);
            }
        }
    }

    /**
     * Passes the server's file list to UpdMainActivity under the extpathfiles key.
     */
    private void startUpd(String valpathName) {
        Intent intent = new Intent(MainMenu.this, UpdMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("extpathfiles", valpathName);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Any earlier prompt is dismissed first so that only one is ever shown. "Yes" dismisses the
     * dialog and starts the update screen with the captured paths; "no" only dismisses it.
     */
    private void updatedia(String valpaths) {
        if (fdialog != null) {
            fdialog.dismiss();
            fdialog = null;
        }
        String tmpStr1 = "检测到新版本, 是否更新?";
        String tmpStr2 = "是";
        String tmpStr3 = "否";
        String tmpStr0 = "更新提示";
        final String tmpPaths = valpaths;
        fdialog = new AlertDialog.Builder(this).

                        setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(tmpStr0)
                .setMessage(tmpStr1)
                .setNegativeButton(tmpStr3, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(tmpStr2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startUpd(tmpPaths);
                    }
                })
                .create();
        fdialog.show();

    }

    /**
     * Opens an app store web page for this package in whatever app handles ACTION_VIEW for that
     * link.
     */
    private void tengxunupdate() {

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=com.zh.isawua.le");
        intent.setData(content_url);
        startActivity(intent);

    }

    /**
     * Called from onCreate when the extra is "1". When offline, the screen simply stays on the
     * menu.
     */
    private void godown() {
        if (isNetworkAvailable(MainMenu.this)) {
            Intent intent = new Intent(MainMenu.this, UserlistActivity.class);
            startActivity(intent);
        }
    }

}
