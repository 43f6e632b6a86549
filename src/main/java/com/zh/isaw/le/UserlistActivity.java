/*
 * Downloads, page by page, the users tied to the logged-in account from a web API, saves new ones
 * into the local SQLite userlist table and shows the stored rows in a list. onCreate reads the
 * login name, starts a 500 ms timer that feeds msghandler, and fills the list. onResume once
 * starts getUserlist, whose worker thread posts a form request in getuserMsg and hands a good
 * reply to getUserList on the UI thread. getUserList stores the rows and sets stflg, which lets
 * the handler refresh the list, advance pageIndex and request the next page. mUserName and
 * pageIndex are also read on worker threads.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zh.isawua.le.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserlistActivity extends Activity {
	public static final String EXTRAS_DATA_TYPE = "1";

	ListView tableListView;
	TextView tvCaptions;
	String mDataType = "0";

	private String mUserName = "";
	/**
	 * Rows requested per page; also the divisor that turns the total count reported by the server
	 * into a page count in getUserList.
	 */
	private int pageSize = 10;
	/**
	 * 1-based page currently requested; read by the worker thread in getuserMsg and advanced only
	 * by the handler.
	 */
	private int pageIndex = 1;
	/**
	 * Page count derived from the server reply; stays 1 until a reply sets it.
	 */
	private int pagesum = 1;
	/**
	 * Set to 1 by getUserList after a page is stored; the handler then refreshes for three ticks
	 * before moving on, and resets it.
	 */
	private int stflg = 0;
	private int stcount = 0;
	private int oneflg = 0;
	/**
	 * Set to 1 when the handler reaches the last page; after three more ticks, counted in
	 * countokf, the activity finishes.
	 */
	private int dwokf = 0;
	private int countokf = 0;
	Timer timer;
	Handler msghandler;
	BlueOpenHelper blueHelper;
	/**
	 * The server base can be overridden through the isaw.server system property; the API path is
	 * appended to it.
	 */
	String urlgetuauserPost = System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/gnua2users";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before any database or network work, so StrictMode violations on this thread are
		// only logged.
		closeStrictMode();
		setContentView(R.layout.userlistview);
		blueHelper = new BlueOpenHelper(UserlistActivity.this, "zhly_bledata",
				null, 2);
		tableListView = (ListView) findViewById(R.id.detaillistView1);
		tvCaptions = (TextView) findViewById(R.id.textViewmsg);
		stflg = 0;
		stcount = 0;
		oneflg = 0;
		dwokf = 0;
		countokf = 0;
		tvCaptions.setText("正在下载，请稍候......");
		// Read once here; later methods reload it only while it is still empty.
		mUserName = getLogname(blueHelper);
		mUserName = mUserName.trim();
		// Created on the main thread, so messages sent from the Timer thread are handled on the
		// main thread, where views may be touched.
		msghandler = new Handler() {// 接收子线程的消息
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (stflg == 1) {
					// 更新界面

					alldataList();

					stcount++;

					// Three ticks of 500 ms give about 1.5 s of list refreshes after a page is
					// stored before the next request starts.
					if (stcount >= 3) {

						stflg = 0;
						stcount = 0;

						// Example: with pagesum 3, pages 1, 2 and 3 are fetched in turn; once
						// pageIndex reaches 3 the caption reports completion and dwokf is set.
						if (pageIndex >= pagesum) {
							pageIndex = pagesum;
							tvCaptions.setText("下载完成!");
							dwokf = 1;
						} else {
							pageIndex++;
						}

						// The HTTP call may not run on the main thread, so each page is fetched on
						// a new thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								getuserMsg(mUserName, pageIndex);
							}
						}).start();
					}
				} else {
					stcount = 0;
				}

				// Counts ticks after completion; from the third tick, about 1.5 s later, extAct
				// finishes the activity.
				if (dwokf == 1) {
					countokf++;
					if (countokf >= 3) {
						extAct();
					}
				} else {
					countokf = 0;
				}

				if (msg.what < 10) {
				}
			}

		};

		// msghandler must already be assigned here, because the timer task sends to it from its
		// first run 500 ms later.
		tasktime();

		// Shows the rows already stored locally before any download finishes.
		alldataList();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// oneflg keeps later resumes from starting a second download chain; the first request
		// starts 500 ms after the first resume.
		if (oneflg == 0) {
			oneflg = 1;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					getUserlist();
				}
			}, 500);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tick messages, so the handler no longer refreshes the list or requests pages
		// after the activity is gone.
		if (timer != null) { // 停止定时器
			timer.cancel();
			timer = null;
		}

	}

	/**
	 * Same as alldataList but also filters by substring: a term such as 138 matches any row of the
	 * current account whose PhoneNumber or TrueName contains 138.
	 */
	public void getdataList(String valdatas) {

		if (blueHelper != null) {
			SQLiteDatabase db = blueHelper.getWritableDatabase();

			String strQName = "";
			if (mUserName.length() == 0) {
				mUserName = getLogname(blueHelper);
				mUserName = mUserName.trim();
				// getLogname closes the database, so it is opened again
				db = blueHelper.getWritableDatabase();
			}
			strQName = mUserName;

			String tmpdatas = valdatas.trim();

			// The term is wrapped in % on both sides and bound as a parameter, so LIKE matches it
			// anywhere in the field.
			Cursor c = db.query("userlist", new String[] { "_id", "proxyname",
					"testername", "phonenumber", "truename", "usersex",
					"address", "timestamp", "remark" },
					" ProxyName = ? and (PhoneNumber like ? or TrueName like ?) ",
					new String[] { strQName, "%" + tmpdatas + "%",
							"%" + tmpdatas + "%" }, null, null,
					" TimeStamp desc ");

			if (c.getCount() == 0) {
				c.close();
				db.close();
			}
			int icount = c.getCount();

			int idIndex = c.getColumnIndex("_id");
			int ProxyNameIndex = c.getColumnIndex("proxyname");
			int TesterNameIndex = c.getColumnIndex("testername");
			int PhoneNumberIndex = c.getColumnIndex("phonenumber");
			int TrueNameIndex = c.getColumnIndex("truename");
			int TimeStampIndex = c.getColumnIndex("timestamp");
			int UserSexIndex = c.getColumnIndex("usersex");
			int AddressIndex = c.getColumnIndex("address");
			int ReMarkIndex = c.getColumnIndex("remark");

			String strID, strProxyName, strTesterName, strPhoneNumber, strTrueName, strTimeStamp, strUserSex, strAddress, strReMark;
			ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>();
			try {
				c.moveToFirst();

				while (!c.isAfterLast()) {
					strID = Integer.toString(c.getInt(idIndex));
					strProxyName = c.getString(ProxyNameIndex);
					strTesterName = c.getString(TesterNameIndex);
					strPhoneNumber = c.getString(PhoneNumberIndex);
					strTrueName = c.getString(TrueNameIndex);
					strTimeStamp = c.getString(TimeStampIndex);
					strUserSex = c.getString(UserSexIndex);
					strAddress = c.getString(AddressIndex);
					strReMark = c.getString(ReMarkIndex);
					if (strID != null && strID.length() > 0) {
						// Each row becomes a map keyed by the names the adapter binds; usr_ud is
						// stored but is not among the bound keys.
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("usr_name", strTrueName);
						map.put("usr_phone", strPhoneNumber);
						map.put("usr_addr", strAddress);
						map.put("usr_ud", strTesterName);

						lstdata.add(map);
					}
					c.moveToNext();

				}

				tableListView = (ListView) findViewById(R.id.detaillistView1);

				// The key array and the view-ID array are matched by position: usr_name goes to
				// R.id.usr_name, and so on.
				TableAdapter adapter = new TableAdapter(this, lstdata,
						R.layout.searchuseritem, new String[] { "usr_name",
								"usr_phone", "usr_addr" }, new int[] {
								R.id.usr_name, R.id.usr_phone, R.id.usr_addr },
						new String[] { "姓名", "", "" });
				tableListView.setAdapter(adapter);
			} catch (Exception e) {
			}

			c.close();

		}

	}

	/**
	 * Reloads every stored row whose ProxyName equals the logged-in name into the list; it runs at
	 * start and on each handler tick while a page is being shown.
	 */
	public void alldataList() {

		if (blueHelper != null) {
			SQLiteDatabase db = blueHelper.getWritableDatabase();

			String strQName = "";
			if (mUserName.length() == 0) {
				mUserName = getLogname(blueHelper);
				mUserName = mUserName.trim();
				// getLogname closes the database, so it is opened again
				db = blueHelper.getWritableDatabase();
			}
			strQName = mUserName;

			// TimeStamp holds 14-digit yyyyMMddHHmmss text, so descending string order is also
			// newest first.
			Cursor c = db.query("userlist", new String[] { "_id", "proxyname",
					"testername", "phonenumber", "truename", "usersex",
					"address", "timestamp", "remark" }, " ProxyName = ? ",
					new String[] { strQName }, null, null,
					" TimeStamp desc ");

			if (c.getCount() == 0) {
				c.close();
				db.close();
			}
			int icount = c.getCount();

			int idIndex = c.getColumnIndex("_id");
			int ProxyNameIndex = c.getColumnIndex("proxyname");
			int TesterNameIndex = c.getColumnIndex("testername");
			int PhoneNumberIndex = c.getColumnIndex("phonenumber");
			int TrueNameIndex = c.getColumnIndex("truename");
			int TimeStampIndex = c.getColumnIndex("timestamp");
			int UserSexIndex = c.getColumnIndex("usersex");
			int AddressIndex = c.getColumnIndex("address");
			int ReMarkIndex = c.getColumnIndex("remark");

			String strID, strProxyName, strTesterName, strPhoneNumber, strTrueName, strTimeStamp, strUserSex, strAddress, strReMark;
			ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>();
			try {
				c.moveToFirst();

				while (!c.isAfterLast()) {
					strID = Integer.toString(c.getInt(idIndex));
					strProxyName = c.getString(ProxyNameIndex);
					strTesterName = c.getString(TesterNameIndex);
					strPhoneNumber = c.getString(PhoneNumberIndex);
					strTrueName = c.getString(TrueNameIndex);
					strTimeStamp = c.getString(TimeStampIndex);
					strUserSex = c.getString(UserSexIndex);
					strAddress = c.getString(AddressIndex);
					strReMark = c.getString(ReMarkIndex);
					if (strID != null && strID.length() > 0) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("usr_name", strTrueName);
						map.put("usr_phone", strPhoneNumber);
						map.put("usr_addr", strAddress);
						map.put("usr_ud", strTesterName);

						lstdata.add(map);
					}
					c.moveToNext();

				}

				tableListView = (ListView) findViewById(R.id.detaillistView1);

				TableAdapter adapter = new TableAdapter(this, lstdata,
						R.layout.searchuseritem, new String[] { "usr_name",
								"usr_phone", "usr_addr" }, new int[] {
								R.id.usr_name, R.id.usr_phone, R.id.usr_addr },
						new String[] { "姓名", "", "" });
				tableListView.setAdapter(adapter);
			} catch (Exception e) {
			}

			c.close();

		}

	}

	/**
	 * 得到当前登录的用户名
	 * 
	 * @param helper
	 * @return Username
	 */
	public String getLogname(BlueOpenHelper helper) {
		// Parameter name looked up in userpara; only the first matching row by _id is read.
		String pname = "isalun";
		String Username = "";
		if (helper != null) {
			SQLiteDatabase db = blueHelper.getWritableDatabase();

			Cursor c = db.query("userpara", new String[] { "_id", "paraname",
					"paravalue", "remark" }, " ParaName = ? ",
					new String[] { pname }, null, null, "_id");

			if (c.getCount() == 0) {
				c.close();
				db.close();
			} else {
				int icount = c.getCount();

				int idIndex = c.getColumnIndex("_id");
				int ParaValueIndex = c.getColumnIndex("paravalue");
				int reMarkIndex = c.getColumnIndex("remark");
				String strParavalue, strreMark;
				c.moveToFirst();
				int tid = c.getInt(idIndex);
				strParavalue = c.getString(ParaValueIndex);
				strreMark = c.getString(reMarkIndex);
				strreMark = strreMark.trim();
				// The stored value counts as the login name only when remark, trimmed, is 1;
				// otherwise Username stays empty.
				if (strreMark.equals("1")) {
					Username = strParavalue;
				}
				c.close();
				db.close();
				// The value is passed through EndeCode.decode before it is returned; callers trim
				// the result.
				Username = EndeCode.decode(Username);

			}

		}

		return Username;
	}

	/**
	 * Fixed-width digits keep string order equal to time order, which the TimeStamp desc queries
	 * depend on; one stamp is shared by every row of a downloaded page.
	 */
	private String getDateStamp() {
		String tmpDateStr;
		Calendar c = Calendar.getInstance();
		Date nowDate = c.getTime();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		tmpDateStr = simpleDateFormat.format(nowDate);
		return tmpDateStr;
	}

	/**
	 * 保存用户，已存在的用户不重复保存
	 * 
	 * @param strArray
	 */
	public boolean insertUser(String[] strArray) {
		// strArray positions: 0 proxyname, 1 testername, 2 phonenumber, 3 truename, 4 usersex, 5
		// address, 6 timestamp, 7 remark. Returns true both when a duplicate is skipped and when
		// the insert succeeds, and false only when insert returns -1.
		boolean bres = true;
		SQLiteDatabase db = blueHelper.getWritableDatabase();
		long count;
		ContentValues values;
		String tmpName = strArray[1];
		String tmpTrName = strArray[3];
		String tmpPhone = strArray[2];
		String tmpProName = strArray[0];
		tmpName.trim();
		tmpTrName = tmpTrName.trim();
		tmpPhone = tmpPhone.trim();
		tmpProName = tmpProName.trim();

		// A user counts as already stored when true name, phone and proxy name all match after
		// trimming; the untrimmed array values are what get inserted.
		Cursor c = db.query("userlist", new String[] { "_id", "proxyname",
				"testername", "phonenumber", "truename", "usersex", "address",
				"timestamp", "remark" }, " TrueName = ? and PhoneNumber = ? and ProxyName = ? ",
				new String[] { tmpTrName, tmpPhone, tmpProName }, null, null,
				" TimeStamp desc ");

		int icount = c.getCount();
		if (icount > 0) {
			c.close();

		} else {
			c.close();

			values = new ContentValues();

			values.put("proxyname", strArray[0]);
			values.put("testername", strArray[1]);
			values.put("phonenumber", strArray[2]);
			values.put("truename", strArray[3]);
			values.put("usersex", strArray[4]);
			values.put("address", strArray[5]);
			values.put("timestamp", strArray[6]);
			values.put("remark", strArray[7]);

			// db.insert returns the new row id, or -1 on failure.
			count = db.insert("userlist", "_id", values);

			db.close();
			bres = true;
			if (count == -1) {
				Toast.makeText(this, "保存数据失败!", Toast.LENGTH_LONG).show();

				bres = false;
			}

		}
		return bres;

	}

	/**
	 * Starts the first page download on a worker thread; later pages are started by the handler.
	 */
	private void getUserlist() {
		if (mUserName.length() == 0) {
			mUserName = getLogname(blueHelper);
			mUserName = mUserName.trim();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				getuserMsg(mUserName, pageIndex);
			}
		}).start();
	}

	/**
	 * Runs on a worker thread and returns true only when the reply has status 200 and its body
	 * contains the text true; an empty name or no network returns false without sending a request.
	 */
	private boolean getuserMsg(String valUserName, int valPageno) {
		boolean bol = false;
		if (valUserName.length() == 0) {
			return bol;
		}

		if (!isNetworkAvailable(this)) {
			// Toasts must be shown from the UI thread, so the message is posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(UserlistActivity.this, "请先连接网络!", Toast.LENGTH_SHORT).show();
				}
			});
			return bol;
		}

		String tmpPW = "YOUR_PWD_CHK";
		HttpPost httpPostRequest = new HttpPost(urlgetuauserPost);

		// 设置服务器要求的发送方式为POST
		// Server parameter transfer

		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();

		// Form fields are sent as a UTF-8 url-encoded POST body: UserName, a fixed UserType,
		// PwdChk, PageSize and the requested PageNo.
		httpParams.add(new BasicNameValuePair("UserName", valUserName));
		httpParams.add(new BasicNameValuePair("UserType", "75"));
		httpParams.add(new BasicNameValuePair("PwdChk", tmpPW));

		httpParams.add(new BasicNameValuePair("PageSize", Integer
				.toString(pageSize)));
		httpParams.add(new BasicNameValuePair("PageNo", Integer
				.toString(valPageno)));

		HttpClient client = new DefaultHttpClient();
		// Connect and read each time out after 5000 ms; a timeout lands in the catch below.
		client.getParams().setParameter("http.connection.timeout", 5000); // 设置连接超时
		client.getParams().setParameter("http.socket.timeout", 5000);
		try {
			httpPostRequest
					.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
			HttpResponse httpResponse = client.execute(httpPostRequest);

			// 判断是否请求成功

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				final String result = EntityUtils.toString(httpResponse.getEntity());

				// A plain substring test gates parsing; the JSON result field is checked again in
				// getUserList.
				if (result.contains("true")) {
					// Parsing writes to the database, shows toasts and sets shared paging fields,
					// so it runs on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getUserList(result);
						}
					});

				}

				bol = result.contains("true");

			}
		} catch (Exception e) {
			// After a failure stflg is not set, so the handler does not request further pages.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tvCaptions.setText("下载失败!");
				}
			});
		}
		// Releases the client's connections whether or not the request succeeded.
		client.getConnectionManager().shutdown();
		return bol;
	}

	/**
	 * Expects a JSON object with a boolean result, a string msg holding the total record count,
	 * and an array data whose items carry UserName, Mobile, TrueName and Addr.
	 */
	public void getUserList(String valUsermsg) {
		String strStamp = "";
		if (mUserName.length() == 0) {
			mUserName = getLogname(blueHelper);
			mUserName = mUserName.trim();
		}
		strStamp = getDateStamp();
		try {

			JSONObject jsonObject = new JSONObject(valUsermsg);
			boolean succ = jsonObject.getBoolean("result");
			String msg = jsonObject.getString("msg");

			// data is read before result is checked, so a reply without it throws JSONException,
			// which is swallowed; stflg is still set below.
			JSONArray jsondata = jsonObject.getJSONArray("data");
			if (!succ) {
				Toast.makeText(this, "无数据.", Toast.LENGTH_SHORT).show();
				return;
			}
			if (msg != null && msg.length() > 0) {
				try {
					pagesum = Integer.parseInt(msg);
					if (pagesum < 1) {
						pagesum = 1;
					}
					// Ceiling division: msg 25 with pageSize 10 gives (25+9)/10 = 3 pages; msg 0
					// is raised to 1 and gives 1 page; a non-numeric msg gives 1.
					pagesum = (pagesum + pageSize - 1) / pageSize;
				} catch (Exception e) {
					pagesum = 1;
				}
			}

			for (int i = 0; i < jsondata.length(); i++) {
				JSONObject jsonObjectRow = jsondata.getJSONObject(i);
				String strUserName = jsonObjectRow.getString("UserName");
				String strMobile = jsonObjectRow.getString("Mobile");
				String strTrueName = jsonObjectRow.getString("TrueName");
				String strAddr = jsonObjectRow.getString("Addr");
				strUserName = strUserName.trim();
				strMobile = strMobile.trim();
				strTrueName = strTrueName.trim();
				strAddr = strAddr.trim();

				// Rows with an empty UserName are skipped; each kept row is saved under the
				// logged-in name as proxy name.
				if (strUserName.length() > 0) {

					String[] textBaseArray = new String[] { mUserName,
							strUserName, strMobile, strTrueName, "", strAddr,
							strStamp, "" };
					insertUser(textBaseArray);

				}

			}
		} catch (JSONException e) {
		}
		// Tells the handler that a page has been stored; not reached when result is false, because
		// that branch returns early.
		stflg = 1;

	}

	/**
	 * Schedules a task on a background Timer thread every 500 ms, starting after 500 ms; each run
	 * only posts a message, so all UI work stays in msghandler.
	 */
	public void tasktime() {

		timer = new Timer();
		timer.schedule(new TimerTask() {
			int i = 1;

			@Override
			public void run() {
				Log.i("timer", Thread.currentThread().getName());
				Message msg = new Message();
				msg.what = i;
				msghandler.sendMessage(msg);// 利用此消息刷新用户列表
			}
		}, 500, 500);// 0.5秒之后开始每隔0.5秒执行一遍run方法

	}

	/**
	 * Called by the handler on each tick once countokf has reached 3.
	 */
	private void extAct() {
		finish();
	}

	// 网络是否连通
	public boolean isNetworkAvailable(Activity activity) {
		// Returns true as soon as any network reported by the ConnectivityManager is CONNECTED;
		// returns false if the service is missing or none is connected.
		boolean bres = false;
		Context context = activity.getApplicationContext();
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return bres;
		} else {
			// 获取网络连接管理的对象
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if (info != null && info.length > 0) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						bres = true;
						return bres;
					}
				}
			}
		}

		return bres;
	}

	/**
	 * Replaces the calling thread's StrictMode policy with one that runs every check and only logs
	 * violations.
	 */
	public static void closeStrictMode() {
		/**
		 * 使用StrictMode，违规时只记录日志
		 */
		StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder();
		builder.detectAll();
		builder.penaltyLog();
		StrictMode.setThreadPolicy(builder.build());
	}
}
