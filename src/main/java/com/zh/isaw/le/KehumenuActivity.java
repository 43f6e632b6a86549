/*
 * Shows a customer menu screen whose tiles open a search screen in two modes, open a user list
 * when a network is connected, or log out. Logging out and reading the login both go through one
 * "userpara" row in a local SQLite database, keyed by the parameter name "isalun", that holds a
 * stored value and a "remark" flag. updateLogname inserts or overwrites that row, and getLogname
 * reads it back, returning the value only while the flag is "1". Network status comes from
 * checking every network the ConnectivityManager reports, and dialogs give the user messages and
 * ask for confirmation.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zh.isawua.le.R;

public class KehumenuActivity extends Activity {

    private LinearLayout btnData;
    private LinearLayout btnLog;
    private LinearLayout btnReport;
    private LinearLayout btnTestdata;
    private TextView mtextViewlog;
    private Button buttonRet;

    /**
     * Shared by getLogname, updateLogname and islogin. It is only assigned in onCreate, so those
     * methods must not run before onCreate.
     */
    BlueOpenHelper blueHelper;
    private int LanguageTypes = 1;
    String mUserName = "";
    String urludPost = System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/sftudinf";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Installs a thread policy that detects every violation but only logs it, so disk reads on
        // the main thread, such as the userpara queries, do not stop the app.
        closeStrictMode();
        setContentView(R.layout.kehumenu);

        // Opens the database "zhly_bledata" at schema version 2. It is created before the click
        // listeners are set, so every database call a click starts has a helper to use.
        blueHelper = new BlueOpenHelper(this, "zhly_bledata", null, 2);

        btnData = (LinearLayout) findViewById(R.id.laydata);
        btnLog = (LinearLayout) findViewById(R.id.laylog);
        btnReport = (LinearLayout) findViewById(R.id.layRep);
        btnTestdata = (LinearLayout) findViewById(R.id.laytestdata);
        mtextViewlog=(TextView)findViewById(R.id.textViewlog);
        buttonRet =(Button)findViewById(R.id.iBtnreturn);


        btnData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                querydata();
            }
        });
        btnLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logoutDia();


            }
        });
        btnTestdata.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                querytestdata();

            }
        });
        btnReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                godown();
            }
        });



        buttonRet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


    }

    protected void onResume() {

        super.onResume();
    }




    protected void onPause() {


        super.onPause();
    }
    private void querydata() {
        Intent ht = new Intent(KehumenuActivity.this, SearchActivity.class);
        // The value under key "1" is the only thing that tells the two search entries apart: "2"
        // here and "3" in querytestdata.
        ht.putExtra("1", "2");
        startActivity(ht);
    }
    private void querytestdata() {

        Intent ht = new Intent(KehumenuActivity.this, SearchActivity.class);
        ht.putExtra("1", "3");
        startActivity(ht);
    }
    /**
     * Writes the value "000000" with remark "0", so getLogname returns "" from then on, and then
     * closes this screen.
     */
    private void userLogout() {
        updateLogname("000000","0");
        finish();


    }
    /**
     * The user list opens only when isNetworkAvailable finds a connected network. Otherwise a
     * message dialog is shown and nothing is started.
     */
    private void godown() {

        if (isNetworkAvailable(this) == false) {
            showText("请先连接网络");
        } else {

            Intent it = new Intent(KehumenuActivity.this, UserlistActivity.class);
            startActivity(it);
        }

    }

    /**
     * True when EndeCode.decode turns the stored login value into a non-empty string. After a
     * logout getLogname yields "", so the result depends on what decode returns for "".
     */
    private boolean islogin() {
        String tmpName = getLogname(blueHelper);
        String decodedName = EndeCode.decode(tmpName);
        if (decodedName.length() > 0) {
            return true;
        } else {
            return false;
        }

    }
    /**
     * Reads the first "isalun" row by _id. It returns paravalue only when the trimmed remark is
     * "1", and "" when no row exists or the remark is anything else. For example, the row
     * ("isalun", "000000", "0") yields "".
     */
    public String getLogname(BlueOpenHelper bleHelper) {
        String resStr = "";
        if (bleHelper != null) {
            String pname = "isalun";
            SQLiteDatabase dbReader = blueHelper.getWritableDatabase();
            Cursor c = dbReader.query("userpara",
                    new String[]{"_id", "paraname","paravalue","remark"},
                    " ParaName = ? ",
                    new String[]{pname}, null, null, "_id");
            // Both the cursor and the database are closed on each branch before returning.
            if (c.getCount() == 0) {
                c.close();
                dbReader.close();

            } else {

                int count = c.getCount();
                int idIndex = c.getColumnIndex("_id");

                int ParaValueIndex = c.getColumnIndex("paravalue");
                int reMarkIndex = c.getColumnIndex("remark");

                c.moveToFirst();

                int id = c.getInt(idIndex);
                String strParaValue = c.getString(ParaValueIndex);
                String strReMark = c.getString(reMarkIndex).trim();

                if (strReMark.equals("1")) {
                    resStr = strParaValue;

                } else if (strReMark.equals("0")) {
                    resStr = "";
                }

                c.close();
                dbReader.close();

            }

        }
        return resStr;
    }
    /**
     * Updates the single "isalun" row, or inserts it if it is missing. It returns true when a row
     * was written.
     */
    public boolean updateLogname(String valName,String reMark) {
        boolean result;
        int count;
        int idIndex;
        String[] textArray = new String[4];
        String pname = "isalun";

        SQLiteDatabase dbWriter = blueHelper.getWritableDatabase();
        ContentValues cv;
        Cursor c = dbWriter.query("userpara",
                new String[]{"_id", "paraname","paravalue","remark"},
                " ParaName = ? ",
                new String[]{pname}, null, null, "_id");
        // No row exists yet, so a new one is inserted with the given value and remark.
        if (c.getCount() == 0) {
            c.close();
            cv = new ContentValues();

            cv.put("paraname", pname);
            cv.put("paravalue", valName);
            cv.put("remark", reMark);

            // Passing "_id" as the null-column hack lets the insert proceed even if the values
            // were empty. The insert returns -1 on failure, which becomes false.
            long tmpInt = dbWriter.insert("userpara", "_id", cv);
            dbWriter.close();
            if (tmpInt != -1) {
                result = true;
            } else {
                result = false;
            }

        } else {
            idIndex = c.getColumnIndex("_id");

            c.moveToFirst();
            int tmpID = c.getInt(idIndex);


            // The indices follow the projection order _id, paraname, paravalue, remark. Only
            // paraname is reused, so the row keeps its existing name.
            textArray[0] = c.getString(0);
            textArray[1] = c.getString(1);
            textArray[2] = c.getString(2);
            textArray[3] = c.getString(3);

            c.close();

            cv = new ContentValues();
            cv.put("paraname", textArray[1]);
            cv.put("paravalue", valName);
            cv.put("remark", reMark);
            // Only the first matching row, found by its _id, is changed. Any further "isalun" rows
            // stay as they are, and getLogname also reads only the first one.
            count = dbWriter.update("userpara", cv, "_id" + "=?", new String[]{tmpID+""});
            dbWriter.close();
            if (count >= 1) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }
    /**
     * Asks for confirmation first. Cancel only closes the dialog, while confirm closes it and then
     * runs userLogout, which stores the logged-out state and finishes the activity.
     */
    private void logoutDia()
    {
        String tmpStr0;
        String tmpStr1;
        String tmpStr2;
        String tmpStr3;
        tmpStr1 = "您确认要退出登录吗?";
        tmpStr2 = "确定";
        tmpStr3 = "取消";
        tmpStr0 = "系统提示";

        AlertDialog fdialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(tmpStr0)
                .setMessage(tmpStr1).setNegativeButton(tmpStr3, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(tmpStr2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        userLogout();
                    }
                }).create();
        fdialog.show();
    }
    /**
     * Goes through every network the manager reports and returns true as soon as any one is
     * CONNECTED. It returns false when there is no manager, the list is null or empty, or no
     * network is connected.
     */
    public boolean isNetworkAvailable(Activity act) {
        Context context = act.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取网络连接管理的对象
            NetworkInfo[] networkinfo = connectivityManager
                    .getAllNetworkInfo();

            if (networkinfo != null && networkinfo.length > 0) {
                for (int i = 0; i < networkinfo.length; i++) {
                    // 判断当前网络状态是否为连接状态
                    if (networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A one-button message dialog. Its button only dismisses it, so the caller's flow simply stops
     * there.
     */
    private void showText(String valMsg) {


        //系统提示
        AlertDialog dialog = new AlertDialog.Builder(KehumenuActivity.this)
                .setIcon(android.R.drawable.ic_dialog_info).setTitle("系统提示")
                .setMessage(valMsg).setPositiveButton("返回", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();


    }
    public static void closeStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    }


}
