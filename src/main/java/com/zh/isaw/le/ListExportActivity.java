/*
 * Shows one month of stored measurements of a chosen type as a table, writes that month to a
 * tab-separated text file, and posts one record per device to a server. The month exists only as
 * the "yyyy-MM" text of showDate: setDateText writes it, and getdataList, dataOut and createdir
 * each parse it back. A month change therefore has to update that text before the list reloads.
 * mDataType holds the DataTypeID filter and is set by the four type buttons. Each database read
 * opens a database through a BlueOpenHelper and closes it afterwards; the upload runs on a worker
 * thread and reports its result through runOnUiThread.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zh.isawua.le.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
 * Screen for browsing, exporting and uploading rows of the userdata table; the handlers wired in
 * onCreate are the only entry points to the export and upload paths.
 */
public class ListExportActivity extends Activity {

	private ImageButton btnReturn;
	private ImageButton btnPreDay;
	private ImageButton btnAfterDay;
	private Button btnXT;
	private Button btnNT;
	private Button btnNS;
	private Button btnDGC;
	private ImageButton btnAdd;
	private ImageButton btnUpl;
	private TextView btnDate;
	private TextView showDate;
	private DatePicker btndp;
	/**
	 * Helper for the zhly_bledata database at version 2, created in onCreate and passed to the
	 * list and export methods, which check it for null before use.
	 */
	BlueOpenHelper blueHelper;

	private static final int THUMB_SIZE = 150;
	/**
	 * Serves both as the intent extra key for the data type and, in onCreate, as the starting
	 * value of mDataType, so the screen opens on type "1".
	 */
	public final static String EXTRAS_DATA_TYPE = "1";
	public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public final static String EXTRAS_DEVICE_DATE = "DEVICE_DATE";
	ListView tableListView;

	/**
	 * Opened over file by dataOut; file must already have been set by createdir.
	 */
	FileOutputStream fos;
	/**
	 * Built by createdir from the shown month and type; dataOut overwrites it.
	 */
	File file;
	File dir;
	FileInputStream fis;
	ByteArrayOutputStream baos;
	/**
	 * Upload endpoint: the isaw.server system property when it is set, otherwise the default base,
	 * with /Api/insdev appended.
	 */
	String urlsendPost = System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/insdev";

	/**
	 * Type filter passed to the DataTypeID query; the type buttons set it to "1" through "4".
	 */
	String mDataType = "0";
	/**
	 * Month text from the launching intent. When present it replaces the current month as the
	 * first shown value, so it must be "yyyy-MM" or contain no dash for the later parsing to work.
	 */
	private String mDeviceDate = "";

	/**
	 * Read from the intent and passed on only by startinput.
	 */
	private String mDeviceAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Replaces the thread policy so that violations on the main thread are only logged.
		closeStrictMode();
		setContentView(R.layout.dataexportview);
		final Intent intent = getIntent();
		// Starts on type "1" whatever the intent carries; no extra is read for the type.
		mDataType = ListExportActivity.EXTRAS_DATA_TYPE;
		mDeviceAddress = intent.getStringExtra(ListExportActivity.EXTRAS_DEVICE_ADDRESS);
		mDeviceDate = intent.getStringExtra(ListExportActivity.EXTRAS_DEVICE_DATE);

		// Creates the WeChat API handle and registers the app id with it; the handle is kept in
		// the wxapi field declared at the end of the class.
		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxapi.registerApp("YOUR_WECHAT_APP_ID");


		// Alpha 0 makes these button backgrounds fully transparent, so only their images show.
		findViewById(R.id.expButtonPre).getBackground().setAlpha(0);
		findViewById(R.id.expButtonAfter).getBackground().setAlpha(0);
		findViewById(R.id.expButtonAdd).getBackground().setAlpha(0);
		findViewById(R.id.expButtonReturn).getBackground().setAlpha(0);

		findViewById(R.id.expButtonUpl).getBackground().setAlpha(0);

		blueHelper = new BlueOpenHelper(this, "zhly_bledata", null, 2);

		btnPreDay = (ImageButton) findViewById(R.id.expButtonPre);
		btnAfterDay = (ImageButton) findViewById(R.id.expButtonAfter);
		showDate = (TextView) findViewById(R.id.exptxtDate);
		btnAdd = (ImageButton) findViewById(R.id.expButtonAdd);
		btnReturn = (ImageButton) findViewById(R.id.expButtonReturn);
		btnUpl = (ImageButton) findViewById(R.id.expButtonUpl);

		btnXT = (Button) findViewById(R.id.button_xt);
		btnNT = (Button) findViewById(R.id.button_nt);
		btnNS = (Button) findViewById(R.id.button_ns);
		btnDGC = (Button) findViewById(R.id.button_dgc);

		// Calendar.MONTH is zero-based, hence month+1 in the fallback below: in March it is 2 and
		// the text becomes "year-03".
		Calendar c1 = Calendar.getInstance();
		int year = c1.get(Calendar.YEAR);
		int month = c1.get(Calendar.MONTH);

		// An intent month wins over the current month for the first display.
		if(mDeviceDate != null && mDeviceDate.length() != 0){
			showDate.setText(mDeviceDate);
		}else{
			setDateText(year,month+1);
		}


		// Steps back one month. The shown "yyyy-MM" text is the source; the Calendar values are
		// used only when it has no dash.
		btnPreDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				// The cast holds because onCreate and setDateText both set the text from a String.
				String currDateStr = (String) showDate.getText();
				if(currDateStr != null && currDateStr.contains("-")){
					String[] tmpDateStr = currDateStr.split("-");
	                if(tmpDateStr.length > 1){
						year = Integer.parseInt(tmpDateStr[0]);
						month = Integer.parseInt(tmpDateStr[1]);
	                }
				}
				// Wraps after the decrement: "Y-01" gives month 0, which becomes year Y-1 and
				// month 12.
				month = month - 1;
				if(month < 1){
					year = year - 1;
					month = 12;
				}
				setDateText(year,month);
				getdataList(blueHelper);
			}
		});
		// Steps forward one month by the same parsing as the previous-month button.
		btnAfterDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);

				String currDateStr = (String) showDate.getText();
				if(currDateStr != null && currDateStr.contains("-")){
					String[] tmpDateStr = currDateStr.split("-");
	                if(tmpDateStr.length > 1){
						year = Integer.parseInt(tmpDateStr[0]);
						month = Integer.parseInt(tmpDateStr[1]);
	                }
				}
				// Wraps after the increment: "Y-12" gives month 13, which becomes year Y+1 and
				// month 1.
				month = month + 1;
				if(month > 12){
					year = year + 1;
					month = 1;
				}
				setDateText(year,month);
				getdataList(blueHelper);
			}
		});
		// Opens a date picker seeded with the shown month and today's day of month.
		showDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);

				String currDateStr = (String) showDate.getText();
				if(currDateStr != null && currDateStr.contains("-")){
					String[] tmpDateStr = currDateStr.split("-");
	                if(tmpDateStr.length > 1){
						year = Integer.parseInt(tmpDateStr[0]);
						month = Integer.parseInt(tmpDateStr[1]);
	                }
				}
				// DatePickerDialog takes a zero-based month, so the parsed 1-based month is
				// lowered by one.
				DatePickerDialog dpd = new DatePickerDialog(ListExportActivity.this,
						onDateSetListener, year, month-1, day);
			    dpd.show();//显示DatePickerDialog组件
			}
		});
		// Asks for confirmation and then exports the shown month and type to a file.
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startExport();
			}
		});
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		// Checks connectivity, asks for confirmation, then uploads one record per device.
		btnUpl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startSend();
			}
		});

		// Each type button stores its type code, highlights itself and reloads the list for the
		// shown month.
		btnXT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mDataType = "1";
				setButtonstate();
				getdataList(blueHelper);
			}
		});
		btnNT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mDataType = "2";
				setButtonstate();
				getdataList(blueHelper);
			}
		});
		btnNS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mDataType = "3";
				setButtonstate();
				getdataList(blueHelper);
			}
		});
		btnDGC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mDataType = "4";
				setButtonstate();
				getdataList(blueHelper);
			}
		});

	}

	/**
	 * Reloads the list every time the screen comes to the foreground, including the first time
	 * after onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getdataList(blueHelper);
	}

	/**
	 * Builds the "yyyy-MM" text that every parser in this class splits on the dash. %02d pads
	 * months below 10: (Y, 3) gives "Y-03".
	 */
	private void setDateText(int year,int month) {

		String tmpText = new StringBuilder()
		.append(String.format("%02d", year))
		.append("-")
		.append(String.format("%02d", month)).toString();
		showDate.setText(tmpText);
	}

	/**
	 * The picker's month is zero-based, so one is added; the chosen day is not used.
	 */
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			setDateText(year,monthOfYear+1);
			getdataList(blueHelper);
		}
	};

	/**
	 * Static, so it sets the policy of whichever thread calls it; detectAll turns on every check
	 * the platform offers.
	 */
	public static void closeStrictMode() {
		StrictMode
				.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
	}
	/**
	 * The button for the current type gets a white background and the other three get the selector
	 * drawable. Any other value of mDataType changes nothing.
	 */
	private void setButtonstate() {
		if (mDataType == "1") {
			btnNT.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnNS.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnDGC.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnXT.setBackgroundColor(Color.WHITE);
		}
		if (mDataType == "2") {
			btnXT.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnNS.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnDGC.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnNT.setBackgroundColor(Color.WHITE);
		}
		if (mDataType == "3") {
			btnNT.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnXT.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnDGC.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnNS.setBackgroundColor(Color.WHITE);
		}
		if (mDataType == "4") {
			btnNT.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnNS.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnXT.setBackgroundDrawable(getResources().getDrawable(R.layout.selector));
			btnDGC.setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Fills the table with 31 rows, in which row i shows i, i*2 and i*5 (row 3 shows 3, 6, 15),
	 * bound through the same item layout as getdataList.
	 */
	private void updatelist() {
		ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>();
		for (int i = 1; i < 32; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("exp_txtdate",String.valueOf(i));
			map.put("exp_txttime",String.valueOf(i * 2));
			map.put("exp_txtdataval",String.valueOf(i * 5));
			lstdata.add(map);

		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.exptitle_layout);
		tableListView = (ListView) findViewById(R.id.explistView1);
		TableAdapter adapter = new TableAdapter(this, lstdata, R.layout.dataexportitem,
				new String[] { "exp_txtdate","exp_txttime","exp_txtdataval","exp_txtdataunit","exp_txtmacval","exp_txtdataitem" }, new int[] { R.id.exp_txtdate,
						R.id.exp_txttime,R.id.exp_txtdataval,R.id.exp_txtdataunit,R.id.exp_txtmacval,R.id.exp_txtdataitem },
						new String[] { "日期","前","后" });
		tableListView.setAdapter(adapter);

	}

	/**
	 * Opens InputActivity with the current type and the device address from the launching intent.
	 */
	private void startinput() {
		Intent input = new Intent(this, InputActivity.class);
		{
			input.putExtra(EXTRAS_DATA_TYPE, mDataType);
			input.putExtra(EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
			startActivity(input);
		}
	}

	/**
	 * Loads the shown month's rows of the current type into the table. It derives a six-digit
	 * start prefix for the month and one for the next month, queries TimeStamp between them in
	 * ascending order, and caps the result at 1000 rows.
	 */
	public void getdataList(BlueOpenHelper helper)

	{

		if (helper != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			String strDataType = mDataType.trim();
			String strQuerySt = "";
			String strQueryEnd = "";
			

			Calendar c1 = Calendar.getInstance();
			int year1 = c1.get(Calendar.YEAR);
			int month1 = c1.get(Calendar.MONTH);

			// Year and month come from the shown text; the Calendar values above apply only when
			// it has no dash.
			String currDateStr = (String) showDate.getText();
			if(currDateStr != null && currDateStr.contains("-")){
				String[] tmpDateStr = currDateStr.split("-");
                if(tmpDateStr.length > 1){
 					year1 = Integer.parseInt(tmpDateStr[0]);
					month1 = Integer.parseInt(tmpDateStr[1]);
                }
			}
			// The upper bound is the following month, rolling into the next year after December.
			int year2 = year1;
			int month2 = month1 + 1;
			if(month2 > 12){
				month2 = 1;
				year2 = year2 + 1;
			}
			// Months below 10 get a leading zero: month 3 gives "Y03", and month 12 gives upper
			// bound "(Y+1)01".
			strQuerySt = Integer.toString(year1);
			if (month1>9){
				strQuerySt =strQuerySt + Integer.toString(month1);
			}
			else{
				strQuerySt = strQuerySt+"0" +Integer.toString(month1);
			}
			strQueryEnd = Integer.toString(year2);
			if (month2>9){
				strQueryEnd =strQueryEnd + Integer.toString(month2);
			}
			else{
				strQueryEnd = strQueryEnd+"0" +Integer.toString(month2);
			}

			


			// The selection uses bound parameters for the type and both month bounds.
			Cursor c = db.query("userdata",
					new String[] { "_id", "deviceid", "datatypeid", "datavalue", "units", "timestamp",
							"timeType", "dataSource", "sendState", "sendcount", "remark" },
					" DataTypeID = ? and TimeStamp >=? and TimeStamp <? ",
					new String[] { strDataType, strQuerySt, strQueryEnd },
					null, null, " TimeStamp asc ");
			if (c.getCount() == 0) {
				c.close();
				db.close();
			}
			// Only the first 1000 rows of the month reach the table.
			int dCount = c.getCount();
			if (dCount > 1000) {
				dCount = 1000;
			}
			// One row per record, with 11 columns in a fixed order (0 id, 1 device, 2 type, 3
			// value, 4 unit, 5 stamp, 6 time type, 7 source, 8 send state, 9 send count, 10
			// remark); the display loop reads the columns by these positions.
			String[][] sDataList = new String[dCount][11];
			int idIndex = c.getColumnIndex("_id");
			int deviceIDIndex = c.getColumnIndex("deviceid");
			int dataTypeIDIndex = c.getColumnIndex("datatypeid");
			int dataValueIndex = c.getColumnIndex("datavalue");
			int unitsIndex = c.getColumnIndex("units");
			int timeStampIndex = c.getColumnIndex("timestamp");
			int sendCountIndex = c.getColumnIndex("sendcount");
			int reMarkIndex = c.getColumnIndex("remark");
			int timeTypeIndex = c.getColumnIndex("timeType");
			int dataSourceIndex = c.getColumnIndex("dataSource");
			int sendStateIndex = c.getColumnIndex("sendState");
			int i = 0;

			c.moveToFirst();
			while (c.isAfterLast() == false) {
				int tmpId = c.getInt(idIndex);
				String strDeviceID = c.getString(deviceIDIndex);
				String strDataTypeID = c.getString(dataTypeIDIndex);
				String strDataValue = c.getString(dataValueIndex);
				String strUnits = c.getString(unitsIndex);
				String strTimeStamp = c.getString(timeStampIndex);
				String strSendCount = c.getString(sendCountIndex);
				String strReMark = c.getString(reMarkIndex);
				String strTimeType = c.getString(timeTypeIndex);
				String stDataSourcer = c.getString(dataSourceIndex);
				String strSendState = c.getString(sendStateIndex);
				sDataList[i][0] = Integer.toString(tmpId);
				sDataList[i][1] = strDeviceID;
				sDataList[i][2] = strDataTypeID;
				sDataList[i][3] = strDataValue;
				sDataList[i][4] = strUnits;
				sDataList[i][5] = strTimeStamp;
				sDataList[i][6] = strTimeType;
				sDataList[i][7] = stDataSourcer;
				sDataList[i][8] = strSendState;
				sDataList[i][9] = strSendCount;
				sDataList[i][10] = strReMark;
				i++;
				// stop once the capped number of rows has been read
				if (i < dCount) {
					c.moveToNext();
				} else {
					break;
				}
			}
			c.close();
			db.close();

			// An exception anywhere in this block is caught, and the refresh ends at that point.
			try {

				ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>();

				for (int j = 0; j < dCount; j++) {
					String strID = sDataList[j][0];
					String strDeviceID = sDataList[j][1];
					String strDataTypeID = sDataList[j][2];
					String strDataValue = sDataList[j][3];
					String strUnits = sDataList[j][4];
					String strTimeStamp = sDataList[j][5];
					String strTimeType = sDataList[j][6];
					String stDataSourcer = sDataList[j][7];
					String strSendState = sDataList[j][8];
					String strSendCount = sDataList[j][9];
					String strReMark = sDataList[j][10];
					String strDay = "";
					String strTime = "";
					// A 14-character stamp is read as yyyyMMddHHmmss. Day "05" is shown as "5",
					// and hour "14" with minute "30" gives "14:30". Any other length leaves day
					// and time blank, and non-digits throw into the catch below.
					if (strTimeStamp != null && strTimeStamp.length() == 14) {
						strDay = strTimeStamp.substring(6, 8);
						if (strDay.charAt(0) == '0') {
							strDay = strDay.substring(1);
						}
						int tmpyear = Integer.parseInt(strTimeStamp.substring(0, 4));
						int tmpmonth = Integer.parseInt(strTimeStamp.substring(4, 6));
						int tmpday = Integer.parseInt(strDay);
						strTime = strTimeStamp.substring(8, 10);
						int tmphour = Integer.parseInt(strTime);
						String strminute = strTimeStamp.substring(10, 12);
						strTime = strTime + ":" + strminute;
						int tmpminute = Integer.parseInt(strminute);
					}

					if (strID != null && strID.length() > 0) {
						int tmpId = Integer.parseInt(strID);
						strDataTypeID = strDataTypeID.trim();
						String strItemName = "";
						// Maps type codes 1 to 4 to their item names; any other code is shown as
						// it is.
						if (strDataTypeID.equals("1")) {
							strItemName = "血糖";
						} else if (strDataTypeID.equals("2")) {
							strItemName = "尿糖";
						} else if (strDataTypeID.equals("3")) {
							strItemName = "尿酸";
						} else if (strDataTypeID.equals("4")) {
							strItemName = "胆固醇";
						} else {
							strItemName = strDataTypeID;
						}
						// These keys must match the key array given to TableAdapter below.
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("exp_txtdate",strDay);
						map.put("exp_txttime",strTime);
						map.put("exp_txtdataval",strDataValue);
						map.put("exp_txtdataunit",strUnits);
						map.put("exp_txtdataitem", strItemName);
						map.put("exp_txtmacval", strDeviceID);

						lstdata.add(map);

					}

				}

				LinearLayout titleLayout = (LinearLayout) findViewById(R.id.exptitle_layout);
				tableListView = (ListView) findViewById(R.id.explistView1);
				// Each key fills the view id at the same position; the last array gives the
				// heading texts for getTitleView.
				TableAdapter adapter = new TableAdapter(this, lstdata,
						R.layout.dataexportitem, new String[] { "exp_txtdate",
								"exp_txttime", "exp_txtdataval",
								"exp_txtdataunit", "exp_txtmacval",
								"exp_txtdataitem" }, new int[] { R.id.exp_txtdate,
								R.id.exp_txttime, R.id.exp_txtdataval,
								R.id.exp_txtdataunit, R.id.exp_txtmacval,
								R.id.exp_txtdataitem }, new String[] { "日期","时间","数值","mac"});

				// Replaces the header instead of adding to it, so repeated reloads do not stack
				// title rows.
				titleLayout.removeAllViews();
				titleLayout.addView(adapter.getTitleView());
				tableListView.setAdapter(adapter);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts DataChart with the type under EXTRAS_DATA_TYPE and the shown month under an empty
	 * key, which the chart screen must read with the same key.
	 */
	public void dispLineChart() {

		String tmpDate = showDate.getText().toString().trim();

		Intent inputchart = new Intent(this, DataChart.class);
		inputchart.putExtra(EXTRAS_DATA_TYPE, mDataType);
		inputchart.putExtra("", tmpDate);
		startActivity(inputchart);
	}

	private void startExport() {
		exportDialog();
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap. Only the confirm button runs
	 * dataOut, on the UI thread.
	 */
	private void exportDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("将选择的测试数据导出到文件中，继续吗?")
				.setCancelable(false)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dataOut(blueHelper);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Writes all rows of the shown month and type to the file from createdir, using the same month
	 * bounds as getdataList but without the 1000-row cap.
	 */
	public void dataOut(BlueOpenHelper helper)

	{

		if (helper != null) {
			Toast.makeText(this, "正在导出数据, 请稍候......", Toast.LENGTH_SHORT).show();
			SQLiteDatabase db = helper.getWritableDatabase();
			String strDataType = mDataType.trim();
			String strQuerySt = "";
			String strQueryEnd = "";
			

			Calendar c1 = Calendar.getInstance();
			int year1 = c1.get(Calendar.YEAR);
			int month1 = c1.get(Calendar.MONTH);

			String currDateStr = (String) showDate.getText();
			if(currDateStr != null && currDateStr.contains("-")){
				String[] tmpDateStr = currDateStr.split("-");
                if(tmpDateStr.length > 1){
 					year1 = Integer.parseInt(tmpDateStr[0]);
					month1 = Integer.parseInt(tmpDateStr[1]);
                }
			}
			int year2 = year1;
			int month2 = month1 + 1;
			if(month2 > 12){
				month2 = 1;
				year2 = year2 + 1;
			}
			strQuerySt = Integer.toString(year1);
			if (month1>9){
				strQuerySt =strQuerySt + Integer.toString(month1);
			}
			else{
				strQuerySt = strQuerySt+"0" +Integer.toString(month1);
			}
			strQueryEnd = Integer.toString(year2);
			if (month2>9){
				strQueryEnd =strQueryEnd + Integer.toString(month2);
			}
			else{
				strQueryEnd = strQueryEnd+"0" +Integer.toString(month2);
			}
			
			Cursor c = db.query("userdata",
					new String[] { "_id", "deviceid", "datatypeid", "datavalue", "units", "timestamp",
							"timeType", "dataSource", "sendState", "sendcount", "remark" },
					" DataTypeID = ? and TimeStamp >=? and TimeStamp <? ",
					new String[] { strDataType, strQuerySt, strQueryEnd },
					null, null, " TimeStamp asc ");
			// With no rows nothing is written and no file is created, even though the progress
			// toast has already appeared.
			if (c.getCount() == 0) {
				c.close();
				db.close();
				return;
			}
			int dCount = c.getCount();
			if (dCount < 1) {
				return;
			} else {
				//导出数据到文件
				createdir();

				// createdir has run just above; it sets file, which the stream below opens.
				String[][] sDataList = new String[dCount][11];
				int idIndex = c.getColumnIndex("_id");
				int deviceIDIndex = c.getColumnIndex("deviceid");
				int dataTypeIDIndex = c.getColumnIndex("datatypeid");
				int dataValueIndex = c.getColumnIndex("datavalue");
				int unitsIndex = c.getColumnIndex("units");
				int timeStampIndex = c.getColumnIndex("timestamp");
				int sendCountIndex = c.getColumnIndex("sendcount");
				int reMarkIndex = c.getColumnIndex("remark");
				int timeTypeIndex = c.getColumnIndex("timeType");
				int dataSourceIndex = c.getColumnIndex("dataSource");
				int sendStateIndex = c.getColumnIndex("sendState");

				// The header line's item name comes from the selected type, not from the rows.
				String strItemName = "";
				if (mDataType.equals("1")) {
					strItemName = "血糖";
				} else if (mDataType.equals("2")) {
					strItemName = "尿糖";
				} else if (mDataType.equals("3")) {
					strItemName = "尿酸";
				} else if (mDataType.equals("4")) {
					strItemName = "胆固醇";
				} else {
					strItemName = "";
				}
				try {

					// Append is false, so an export for the same type and month replaces the
					// earlier file.
					fos = new FileOutputStream(file, false);
					// The month is written without padding (month 3 gives "3"); getBytes uses the
					// platform default charset.
					String tmpstr = strItemName+ Integer.toString(year1) + "年"+ Integer.toString(month1) + "月测试数据" + "\r\n";
					fos.write(tmpstr.getBytes());
					// Column headings, tab-separated and ended with CRLF, in the order of the data
					// lines below.
					tmpstr = "测试时间\t测试值\t计量单位\t测试项目\t设备mac" + "\r\n";
					fos.write(tmpstr.getBytes());

					c.moveToFirst();
					while (c.isAfterLast() == false) {
						int tmpId = c.getInt(idIndex);
						String strDeviceID = c.getString(deviceIDIndex);
						String strDataTypeID = c.getString(dataTypeIDIndex);
						String strDataValue = c.getString(dataValueIndex);
						String strUnits = c.getString(unitsIndex);
						String strTimeStamp = c.getString(timeStampIndex);
						String strSendCount = c.getString(sendCountIndex);
						String strReMark = c.getString(reMarkIndex);
						String strTimeType = c.getString(timeTypeIndex);
						String stDataSourcer = c.getString(dataSourceIndex);
						String strSendState = c.getString(sendStateIndex);
						// Stamps that are not 14 characters are written as they are; a null stamp
						// becomes the text "null" in the concatenation.
						String strTime = strTimeStamp;
						
						if (strTimeStamp != null && strTimeStamp.length() == 14) {
							strTime = strTimeStamp.substring(0, 4) + "-"
									+ strTimeStamp.substring(4, 6) + "-"
									+ strTimeStamp.substring(6, 8) + " "
									+ strTimeStamp.substring(8, 10) + ":"
									+ strTimeStamp.substring(10, 12) + ":"
									+ strTimeStamp.substring(12, 14);
						}
						
						strDataTypeID = strDataTypeID.trim();
						if (strDataTypeID.equals("1")) {
							strItemName = "血糖";
						} else if (strDataTypeID.equals("2")) {
							strItemName = "尿糖";
						} else if (strDataTypeID.equals("3")) {
							strItemName = "尿酸";
						} else if (strDataTypeID.equals("4")) {
							strItemName = "胆固醇";
						} else {
							strItemName = strDataTypeID;
						}

						// Each line starts with an apostrophe before the time, followed by the
						// value, unit, item name and device id, separated by tabs.
						String tmpstr1 = "'"+strTime+ "\t" + strDataValue + "\t" + strUnits + "\t"
								+ strItemName + "\t" + strDeviceID + "\r\n";
						fos.write(tmpstr1.getBytes());

						c.moveToNext();
					}
					fos.close();
					c.close();
					db.close();
					Toast.makeText(this, "数据导出成功!", Toast.LENGTH_SHORT).show();
					return;

				} catch (Exception e) {
					c.close();
					db.close();

					e.printStackTrace();
					Toast.makeText(this, "数据导出失败!", Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	/**
	 * Sets dir and file for dataOut. The file name joins the item name, the "测试数据" label and the
	 * shown year and month: type 1 with "Y-03" gives a name ending in "Y03.txt" under
	 * /mnt/sdcard/appdata.
	 */
	private void createdir(){
		String tmpfilename;
		// the storage state is queried but not acted upon
		Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		Calendar tmpcc = Calendar.getInstance();
		int tmpyear = tmpcc.get(Calendar.YEAR);
		int tmpmonth = tmpcc.get(Calendar.MONTH);
		int day = tmpcc.get(Calendar.DAY_OF_MONTH);
		int tmphour = tmpcc.get(Calendar.HOUR_OF_DAY);
		int tmpminute = tmpcc.get(Calendar.MINUTE);
		int tmpsecond = tmpcc.get(Calendar.SECOND);
		// The fallback month is made 1-based here to match the parsed text.
		tmpmonth++;
		String currDateStr = (String) showDate.getText();
		if(currDateStr != null && currDateStr.contains("-")){
			String[] tmpDateStr = currDateStr.split("-");
            if(tmpDateStr.length > 1){
				tmpyear = Integer.parseInt(tmpDateStr[0]);
				tmpmonth = Integer.parseInt(tmpDateStr[1]);
            }
		}
		String strItemName = "";
		if (mDataType.equals("1")) {
			strItemName = "血糖";
		} else if (mDataType.equals("2")) {
			strItemName = "尿糖";
		} else if (mDataType.equals("3")) {
			strItemName = "尿酸";
		} else if (mDataType.equals("4")) {
			strItemName = "胆固醇";
		} else {
			strItemName = "";
		}
		tmpfilename ="//"+ strItemName + "测试数据"
				+ String.format("%02d", tmpyear)
				+ String.format("%02d", tmpmonth)
				+ ".txt";
		// Creates the directory and any missing parents only when it is absent; the file itself
		// appears when dataOut opens its stream.
		dir = new File("/mnt/sdcard/appdata");
		file = new File(dir.toString() + tmpfilename);
		if (!dir.exists()) {
			dir.mkdirs();
		}

	}

	/**
	 * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED. A missing
	 * service or an empty list gives false.
	 */
	public boolean isNetworkAvailable(Activity activity)
	{
		Context context = activity.getApplicationContext();
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）  
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null)
		{
			return false;
		}
		else 
		{
			// 获取NetworkInfo对象  
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

			if (networkInfo != null && networkInfo.length > 0) 
			{
				for (int i = 0; i < networkInfo.length; i++) {
					// 判断当前网络状态是否为连接状态  
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) 
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private void startSend() {
		sendDialog();
	}

	/**
	 * Checks connectivity before showing the dialog; senddata checks again because the dialog can
	 * stay open while the connection changes.
	 */
	private void sendDialog() {
		if (!isNetworkAvailable(this)) {
			Toast.makeText(this, "请先连接网络!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (blueHelper != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("将设备序列号等数据上传到服务器中，继续吗?")
					.setCancelable(false)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							senddata(blueHelper);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Must be called on the UI thread because it shows a toast before starting the worker.
	 */
	public void senddata(BlueOpenHelper helper) {
		if (!isNetworkAvailable(this)) {
			Toast.makeText(this, "请先连接网络!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (helper != null) {
			Toast.makeText(this, "正在上传数据, 请稍候......", Toast.LENGTH_SHORT).show();
			// The upload runs on a worker thread, so the screen stays free while the server answers.
			// It reads through a helper of its own, so closing its database leaves the screen's open.
			new Thread(new Runnable() {
				@Override
				public void run() {
					senddataone(new BlueOpenHelper(ListExportActivity.this, "zhly_bledata", null, 2));
				}
			}).start();
		}
	}

	/**
	 * Runs on the worker thread and reads every row ordered by DeviceID and then newest TimeStamp
	 * first. Because of this order, the first row of each device is its newest, and only that row
	 * is posted. Rows A-new, A-old and B give two posts, for A-new and B.
	 */
	public void senddataone(BlueOpenHelper helper)

	{
		if (helper != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			// Every post sends the same device name, an empty operator id and an empty order id
			// when the remark cannot be decoded.
			String strDeviceName = "血糖仪";
			String strDeviceOrderID = "";
			String strDeviceRegDate = "";
			String strOperID = "";
			String lstDeviceID = "";
			// Becomes true if at least one post succeeds; the final toast depends only on this.
			boolean sendok = false;  
			// "_id>0" selects every row with a positive id.
			Cursor c = db.query("userdata",
					new String[] { "_id", "deviceid", "datatypeid", "datavalue", "units", "timestamp",
							"timeType", "dataSource", "sendState", "sendcount", "remark" },
					"_id>?",
					new String[] { "0" },
					null, null,
					" DeviceID asc,TimeStamp desc ");
			if (c.getCount() == 0) {
				c.close();
				db.close();
			} else {
				int dCount = c.getCount();
				if (dCount >= 1) {
					int idIndex = c.getColumnIndex("_id");
					int deviceIDIndex = c.getColumnIndex("deviceid");
					int timeStampIndex = c.getColumnIndex("timestamp");
					int reMarkIndex = c.getColumnIndex("remark");
					try {

						c.moveToFirst();
						while (c.isAfterLast() == false) {
							int tmpId = c.getInt(idIndex);
							String strDeviceID = c.getString(deviceIDIndex);
							String strTimeStamp = c.getString(timeStampIndex);
							String strReMark = c.getString(reMarkIndex);
							// The order id is rebuilt for every row, including rows that are
							// skipped as duplicates below.
							strDeviceOrderID = "";
							String tmpStr1 = "";
							// 65 is 'A', the base for turning the month into a letter.
							char achar = 65;
							int imonth;
							// The remark is read as two hex digits per character. An odd length
							// or no remark sets the count to 0, so nothing is decoded and the
							// order ID stays empty.
							int idLen = strReMark == null ? 0 : strReMark.length();

							if (idLen > 0) {
								if (idLen % 2 == 1) {
									idLen = 0;
								} else {
									idLen = idLen / 2;
								}
							}
							// the remark holds hex-encoded characters; bytes 5 and 6 form a month number
							String monthStr = "";
							// Pair j is parsed as hex. Pairs 5 and 6 are collected as month
							// digits, and every other pair is appended as a character.
							for (int j = 0; j < idLen; j++) {
								try {
									tmpStr1 = strReMark.substring(j * 2, j * 2 + 2);
									int tmphex = Integer.valueOf(tmpStr1, 16);
									char tmpc = (char) tmphex;
									// Two hex digits are always below 0x100, so this only drops
									// values up to 0x14.
									if ((tmpc > 0x0014) && (tmpc < 0x100)) {
										if (j == 5 || j == 6) {
											monthStr = monthStr + String.format("%c", tmpc);
											if (j == 6) {
												// Month digits "03" give 3 + 65 - 1 = 67, the letter
												// 'C'; "12" gives 'L'.
												imonth =Integer.parseInt(monthStr)+achar-1;
												strDeviceOrderID = strDeviceOrderID
												+ String.format("%c", imonth);
											}
										} else {
											strDeviceOrderID = strDeviceOrderID + String.format("%c", tmpc);
										}
									}
								} catch (Exception e) {
									// A pair that is not hex, or month digits that are not a
									// number, clear the order id and stop decoding.
									strDeviceOrderID = "";
									break;
								}
							}
							if (strDeviceID.equals(lstDeviceID)) { //相同的设备ID号不重复上传
							} else {
								// A 14-digit stamp becomes "yyyy-MM-dd HH:mm:ss". Any other value is
								// sent as an empty date.
								strDeviceRegDate = "";
								if (strTimeStamp != null && strTimeStamp.length() == 14) {
								strDeviceRegDate = strTimeStamp.substring(0, 4) + "-"
										+ strTimeStamp.substring(4, 6) + "-"
										+ strTimeStamp.substring(6, 8) + " "
										+ strTimeStamp.substring(8, 10) + ":"
										+ strTimeStamp.substring(10, 12) + ":"
										+ strTimeStamp.substring(12, 14);
								}
								// Only dates that parse with this pattern are sent.
								// SimpleDateFormat is lenient by default, so a value such as month
								// 13 still parses; the empty string fails and stays empty.
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								try {
									java.util.Date regDay = df.parse(strDeviceRegDate);
								} catch (ParseException pe) {
									strDeviceRegDate = "";
								}
								// Each post blocks this worker thread until the server answers or
								// a timeout is reached.
								boolean tmpok = upLoadDevData(strDeviceID, strDeviceName,
										strDeviceOrderID, strDeviceRegDate, strOperID);

								if (tmpok) {
									sendok = true;
								}

							}
							// Recorded after each row, so the next row is compared with its
							// predecessor in the sorted order.
							lstDeviceID = strDeviceID;
							c.moveToNext();
						}
						c.close();
						db.close();
						// Copied to a final local so the UI-thread runnable can read it.
						final boolean sent = sendok;
						// Toasts have to be shown from the UI thread, not from this worker.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
						if (sent == true){
							Toast.makeText(ListExportActivity.this, "数据上传结束!", Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(ListExportActivity.this, "数据上传失败!", Toast.LENGTH_SHORT).show();
						}
							}
						});
						return;

					} catch (Exception e) {
						c.close();
						db.close();

						e.printStackTrace();
					}
				}

			}
		}
	}

	/**
	 * Posts the five values as a UTF-8 form with 5000 ms connect and read timeouts. The result is
	 * true only for status 200 with a body containing "true" after line breaks are removed. Any
	 * exception gives false.
	 */
	private boolean upLoadDevData(String valDeviceID, String valDeviceName,
			String valDeviceOrderID, String valDeviceRegDate, String valOperID) {
		boolean r = false;
		HttpPost httpPostRequest = new HttpPost(urlsendPost);
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("DeviceID", valDeviceID));
		httpParams.add(new BasicNameValuePair("DeviceName", valDeviceName));
		httpParams.add(new BasicNameValuePair("DeviceOrderID", valDeviceOrderID));
		httpParams.add(new BasicNameValuePair("DeviceRegDate", valDeviceRegDate));
		httpParams.add(new BasicNameValuePair("OperID", valOperID));
		String strResult = "";
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", 5000);
		client.getParams().setParameter("http.socket.timeout", 5000);
		try {
			httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
			HttpResponse httpResponse = client.execute(httpPostRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 返回值
				strResult = EntityUtils.toString(httpResponse.getEntity());
				String mData = strResult.replaceAll("\r\n|\n\r|\r|\n", "");
				if (mData.contains("true")) {
					r = true;
				} else {
					r = false;

				}
			} else {
				r = false;
			}
		} catch (Exception e1) {
			r = false;
		}
		// A new client is created and shut down for each device, so no connection is reused
		// between posts.
		client.getConnectionManager().shutdown();
		return r;
	}

	/**
	 * Set and registered in onCreate.
	 */
	private IWXAPI wxapi;

}
