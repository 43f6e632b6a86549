/*
 * Lists contact rows from the SQLite table userlist whose ProxyName equals a login name read from
 * the userpara table. Text typed in the edit box narrows the list by phone or true name. A mode
 * string from the starting intent sets the caption, whether the add button shows, and what a
 * tapped row does: mode "1" hands the name and id to DeviceControlActivity and closes, mode "3"
 * opens ListdatatwoActivity, and mode "2" ignores taps. In modes "1" and "3" the login user is
 * listed as a row of its own, and the list is rebuilt after every text change and on resume.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zh.isawua.le.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends Activity {
	/**
	 * Key under which the caller passes the mode string; it is the text "1", the same as one of
	 * the mode values.
	 */
	public static final String EXTRAS_DATA_TYPE = "1";
	BlueOpenHelper blueHelper;
	EditText edtphone;
	ListView tableListView;
	TextView tvCaptions;
	/**
	 * Mode string: "1" and "3" make rows selectable and add the login user as a row, while "2"
	 * only lists; a null extra becomes "1" in onCreate.
	 */
	String mDataType = "0";
	/**
	 * Login name used as the ProxyName filter; it stays empty until getLogname finds a row, and
	 * both list methods retry the lookup while it is empty.
	 */
	private String mUserName = "";
    private ImageButton btnadd;
    private ImageButton btnfind;
    private Button btnReturn ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchuserview);
		Intent intent = getIntent();
		mDataType = intent.getStringExtra(EXTRAS_DATA_TYPE);

		// One helper for database "zhly_bledata" at version 2, shared by every query in this
		// screen.
		blueHelper = new BlueOpenHelper(this, "zhly_bledata", null, 2);
        btnadd = (ImageButton) findViewById(R.id.btnadd);
        btnfind = (ImageButton) findViewById(R.id.btnfind);
        btnReturn = (Button) findViewById(R.id.detButtonReturn);
		tableListView = (ListView) findViewById(R.id.detaillistView1);
		edtphone = (EditText) findViewById(R.id.editText1);
		tvCaptions = (TextView) findViewById(R.id.tvLabname);

        // Alpha 0 makes the button backgrounds fully transparent, so only the images show.
        findViewById(R.id.btnadd).getBackground().setAlpha(0);// 透明度0-255
        findViewById(R.id.btnfind).getBackground().setAlpha(0);// 透明度0-255

        btnadd.setVisibility(View.VISIBLE);
        btnadd.setOnClickListener(new View.OnClickListener() {//为其添加监听事件。
            @Override
            public void onClick(View v) {
              addData();
            }
        });

        btnReturn.setOnClickListener(new View.OnClickListener() {//为其添加监听事件。
            @Override
            public void onClick(View v) {
                finish();
            }
        });

		edtphone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed so that text made only of spaces shows the full list rather than running
				// a search.
				String tempName = edtphone.getText().toString();
				tempName = tempName.trim();
				if (tempName.length() == 0) {
					alldataList();// 查询所以数据
				} else {
					getdataList(tempName);// 查询指定数据
				}
			}
		});

		tableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Taps in mode "2" do nothing; the item is the map built by the list methods,
				// where usr_ud holds the tester name, or the login name for the login user's own
				// row.
				if (!mDataType.equals("2")) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> tmpmap = (HashMap<String, Object>) tableListView
							.getAdapter().getItem(arg2);
					if (tmpmap != null) {
						String strName = tmpmap.get("usr_name").toString();
						String tmpuid = tmpmap.get("usr_ud").toString();
						if (mDataType.equals("1")) {
							gotest(strName, tmpuid);
						} else if (mDataType.equals("3")) {
							querytest(strName, tmpuid);
						}
					}
				}
			}
		});

		// A missing extra is treated as mode "1"; this must come before the equals calls below,
		// which would throw on null.
		if (mDataType == null) {
			mDataType = "1";
		}
		if (mDataType.equals("2")) {
			tvCaptions.setText("查询用户");
		} else if (mDataType.equals("1")) {
			tvCaptions.setText("选择用户");
		} else if (mDataType.equals("3")) {
			tvCaptions.setText("选择用户");
            // Mode "3" hides the add button, and addData also refuses to open the add screen in
            // this mode.
            btnadd.setVisibility(View.GONE);
		}
		mUserName = getLogname(blueHelper);
		mUserName = mUserName.trim();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On return from another screen, such as the add screen, the list is reloaded only when no
		// filter is typed; otherwise the last search results stay shown.
		if (edtphone.getText().toString().trim().length() == 0) {
			alldataList();
		}
	}

	/**
	 * Opens UserAddActivity in every mode except "3".
	 */
	public void addData() {
		if (!mDataType.equals("3")) {
			Intent intent = new Intent(SearchActivity.this,
					UserAddActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Queries userlist for rows whose ProxyName is the login name and whose phone or true name
	 * contains the trimmed text, newest TimeStamp first, then replaces the list adapter.
	 */
	public void getdataList(String valdatas) {
		if (blueHelper != null) {
			SQLiteDatabase db = blueHelper.getWritableDatabase();
			if (mUserName.length() == 0) {
				mUserName = getLogname(blueHelper);
				mUserName = mUserName.trim();
				// getLogname closes the database, so it is opened again
				db = blueHelper.getWritableDatabase();
			}
			String strQName = mUserName;
			String tmpdatas = valdatas.trim();
			// Wraps the text for a contains match, e.g. "138" becomes "%138%" and matches phone
			// "13800001111"; the same pattern is bound to both placeholders.
			String likeArg = "%" + tmpdatas + "%";
			Cursor c = db.query("userlist", new String[] { "_id", "proxyname",
					"testername", "phonenumber", "truename", "usersex",
					"address", "timestamp", "remark" },
					" ProxyName = ? and (PhoneNumber like ? or TrueName like ?) ",
					new String[] { strQName, likeArg, likeArg }, null, null, " TimeStamp desc ");

			if (c.getCount() == 0) {
				c.close();
				db.close();
			}

			int findRc = c.getCount();
			int idIndex = c.getColumnIndex("_id");
			int ProxyNameIndex = c.getColumnIndex("proxyname");
			int TesterNameIndex = c.getColumnIndex("testername");
			int PhoneNumberIndex = c.getColumnIndex("phonenumber");
			int TrueNameIndex = c.getColumnIndex("truename");
			int TimeStampIndex = c.getColumnIndex("timestamp");
			int UserSexIndex = c.getColumnIndex("usersex");
			int AddressIndex = c.getColumnIndex("address");
			int ReMarkIndex = c.getColumnIndex("remark");

			ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>();
			try {
				// In selectable modes the login user is offered first when its name contains the
				// text, e.g. login "zhang" with text "an", with usr_ud set to the same name.
				if (mDataType.equals("1") || mDataType.equals("3")) {
					if (mUserName.contains(tmpdatas)) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("usr_name", mUserName);
						map.put("usr_phone", "");
						map.put("usr_addr", "");
						map.put("usr_ud", mUserName);
						lstdata.add(map);
					}
				}
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Integer.toString never gives null or empty text, so each row passes the
					// check below.
					String strID = Integer.toString(c.getInt(idIndex));
					String strProxyName = c.getString(ProxyNameIndex);
					String strTesterName = c.getString(TesterNameIndex);
					String strPhoneNumber = c.getString(PhoneNumberIndex);
					String strTrueName = c.getString(TrueNameIndex);
					String strTimeStamp = c.getString(TimeStampIndex);
					String strUserSex = c.getString(UserSexIndex);
					String strAddress = c.getString(AddressIndex);
					String strReMark = c.getString(ReMarkIndex);

					// The cursor moves on before the map is built, so the loop ends once the last
					// row has been read.
					c.moveToNext();
					if (strID != null && (strID.length() > 0)) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						// Only true name, phone and address are shown; the tester name is kept
						// under usr_ud for the tap handler.
						map.put("usr_name", strTrueName);
						map.put("usr_phone", strPhoneNumber);
						map.put("usr_addr", strAddress);
						map.put("usr_ud", strTesterName);
						lstdata.add(map);
					}

				}
				tableListView = (ListView) findViewById(R.id.detaillistView1);
				// The adapter binds the three keys to the three row views and also receives one
				// label array.
				TableAdapter adapter = new TableAdapter(this, lstdata,
						R.layout.searchuseritem, new String[] { "usr_name",
								"usr_phone", "usr_addr" }, new int[] {
								R.id.usr_name, R.id.usr_phone, R.id.usr_addr }, new String[]{"姓名","",""});
				tableListView.setAdapter(adapter);

			} catch (Exception ex) {
			}
			c.close();
		}

	}

	/**
	 * Same as getdataList without the text filter, so every userlist row for the login name is
	 * shown; in modes "1" and "3" the login user row is always added first.
	 */
	public void alldataList() {
		if (blueHelper != null) {
			SQLiteDatabase db = blueHelper.getWritableDatabase();
			if (mUserName.length() == 0) {
				mUserName = getLogname(blueHelper);
				mUserName = mUserName.trim();
				// getLogname closes the database, so it is opened again
				db = blueHelper.getWritableDatabase();
			}
			String strQName = mUserName;
			Cursor c = db.query("userlist", new String[] { "_id", "proxyname",
					"testername", "phonenumber", "truename", "usersex",
					"address", "timestamp", "remark" }, " ProxyName = ? ",
					new String[] { strQName }, null, null, " TimeStamp desc ");

			if (c.getCount() == 0) {
				c.close();
				db.close();
			}

			int findRc = c.getCount();
			int idIndex = c.getColumnIndex("_id");
			int ProxyNameIndex = c.getColumnIndex("proxyname");
			int TesterNameIndex = c.getColumnIndex("testername");
			int PhoneNumberIndex = c.getColumnIndex("phonenumber");
			int TrueNameIndex = c.getColumnIndex("truename");
			int TimeStampIndex = c.getColumnIndex("timestamp");
			int UserSexIndex = c.getColumnIndex("usersex");
			int AddressIndex = c.getColumnIndex("address");
			int ReMarkIndex = c.getColumnIndex("remark");

			ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>();
			try {
				if (mDataType.equals("1") || mDataType.equals("3")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("usr_name", mUserName);
					map.put("usr_phone", "");
					map.put("usr_addr", "");
					map.put("usr_ud", mUserName);
					lstdata.add(map);
				}
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String strID = Integer.toString(c.getInt(idIndex));
					String strProxyName = c.getString(ProxyNameIndex);
					String strTesterName = c.getString(TesterNameIndex);
					String strPhoneNumber = c.getString(PhoneNumberIndex);
					String strTrueName = c.getString(TrueNameIndex);
					String strTimeStamp = c.getString(TimeStampIndex);
					String strUserSex = c.getString(UserSexIndex);
					String strAddress = c.getString(AddressIndex);
					String strReMark = c.getString(ReMarkIndex);

					c.moveToNext();
					if (strID != null && (strID.length() > 0)) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("usr_name", strTrueName);
						map.put("usr_phone", strPhoneNumber);
						map.put("usr_addr", strAddress);
						map.put("usr_ud", strTesterName);
						lstdata.add(map);
					}

				}
				tableListView = (ListView) findViewById(R.id.detaillistView1);
				TableAdapter adapter = new TableAdapter(this, lstdata,
						R.layout.searchuseritem, new String[] { "usr_name",
								"usr_phone", "usr_addr" }, new int[] {
								R.id.usr_name, R.id.usr_phone, R.id.usr_addr }, new String[]{"姓名","",""});
				tableListView.setAdapter(adapter);
			} catch (Exception ex) {
			}
			c.close();
		}

	}

	/**
	 * Reads the first userpara row, by _id, whose ParaName is the fixed key, keeps its value only
	 * when its remark is "1", and passes the result through EndeCode.decode. The helper argument
	 * is only tested for null, and the query runs on blueHelper. The database is closed in both
	 * branches, which is why callers reopen it. It returns an empty string when the helper is null
	 * or no row matches.
	 */
	public String getLogname(BlueOpenHelper helper) {
		String resStr = "";
		if (helper != null) {
			String pname = "isalun";
			SQLiteDatabase db = blueHelper.getWritableDatabase();
			Cursor c = db.query("userpara", new String[] { "_id", "paraname",
					"paravalue", "remark" }, " ParaName = ? ",
					new String[] { pname }, null, null, "_id");
			if (c.getCount() == 0) {
				c.close();
				db.close();
			} else {
				int findRc = c.getCount();
				int idIndex = c.getColumnIndex("_id");
				int ParaValueIndex = c.getColumnIndex("paravalue");
				int reMarkIndex = c.getColumnIndex("remark");
				c.moveToFirst();
				int strid = c.getInt(idIndex);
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

	private void gotest(String valtester, String valUid) {

		// Joins the name and id with a comma into one extra, e.g. "Li,tester01", sent under
		// TEST_NAME; this screen then finishes, so going back skips it.
		String tmpStrName = valtester + "," + valUid;
		final Intent intent = new Intent(this, DeviceControlActivity.class);
		intent.putExtra("TEST_NAME", tmpStrName);
		startActivity(intent);
		finish();
	}

	private void querytest(String valtester, String valUid) {
		// Same comma-joined string, sent under the extra key "0"; this screen stays open beneath
		// the new one.
		String tmpStrName = valtester + "," + valUid;
		final Intent intent = new Intent(this, ListdatatwoActivity.class);
		intent.putExtra("0", tmpStrName);
		startActivity(intent);
	}
}
