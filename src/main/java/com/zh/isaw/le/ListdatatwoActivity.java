/*
 * Shows a table of uric acid readings from the local userdata table, reloaded on every resume.
 * onCreate reads the person filter from extra "0" and sets the title. onResume calls getdataList,
 * which queries readings of type "3" or "7" newest first and turns each row into a map of display
 * strings. For each row it looks up the person's true name through getTrueName on the same open
 * database, then builds a TableAdapter and replaces the title row.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zh.isawua.le.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stored uric acid readings (blood type "3", urine type "7"), newest first. Extra "0" is "" for
 * every person, or "trueName,userName" for one person, whose readings carry his user name in
 * remark.
 */
public class ListdatatwoActivity extends Activity {
	/**
	 * Both stay "" unless extra "0" holds a comma; an empty mTesterName means no ReMark filter and
	 * the generic title.
	 */
	private String mTrueName = "";
	private String mTesterName = "";

	private Button btnReturn;
	private TextView txtTitle;
	ListView tableListView;
	BlueOpenHelper blueHelper;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datatwoview);

		Intent intent = getIntent();
		String tmpName = intent.getStringExtra("0");
		// "trueName,userName": an empty or missing extra lists everybody's readings.
		if (tmpName != null && tmpName.contains(",")) {
			// split drops trailing empty strings, so "A," yields one element and mTesterName stays
			// "", listing everyone under the generic title, while ",u1" gives a blank true name
			// with tester "u1".
			String[] tmpNames = tmpName.split(",");
			mTrueName = tmpNames[0].trim();
			if (tmpNames.length > 1)
				mTesterName = tmpNames[1].trim();
		}

		blueHelper = new BlueOpenHelper(this, "zhly_bledata", null, 2);

		txtTitle = (TextView) findViewById(R.id.textView3);
		btnReturn = (Button) findViewById(R.id.detButtonReturn);

		if (mTesterName.length() == 0)
			txtTitle.setText("检测数据");
		else
			txtTitle.setText(mTrueName);

		btnReturn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the table each time the screen comes back
		// to the front.
		getdataList(blueHelper);
	}

	/**
	 * The true name of the person whose user name is valTester (userlist testername). A name not
	 * in the list, such as the agent's own, comes back as it is.
	 */
	public String getTrueName(SQLiteDatabase db, String valTester) {
		String resStr = valTester;
		if (valTester == null)
			return "";
		// Only the first match by _id counts, and a blank truename also falls back to valTester.
		Cursor c = db.query("userlist", new String[] { "_id", "truename" },
				" TesterName = ? ", new String[] { valTester }, null, null, "_id");
		if (c.moveToFirst()) {
			String strTrueName = c.getString(c.getColumnIndex("truename"));
			if (strTrueName != null && strTrueName.trim().length() > 0)
				resStr = strTrueName.trim();
		}
		c.close();
		return resStr;
	}

	public void getdataList(BlueOpenHelper openhelper) {
		if (openhelper == null)
			return;

		// The database is closed only after the loop, because getTrueName runs one more query on
		// it for every reading.
		SQLiteDatabase db = openhelper.getWritableDatabase();

		String strWhere = " (DataTypeID = ? or DataTypeID = ?) ";
		String[] strArgs = new String[] { "3", "7" };
		// The remark column holds the person's user name, so this narrows the list to the person
		// named in extra "0".
		if (mTesterName.length() > 0) {
			strWhere += " and ReMark = ? ";
			strArgs = new String[] { "3", "7", mTesterName };
		}

		Cursor c = db.query("userdata", new String[] { "_id", "datatypeid", "datavalue",
				"units", "timestamp", "timeType", "remark" }, strWhere, strArgs, null, null,
				" TimeStamp desc ");

		int dataTypeIDIndex = c.getColumnIndex("datatypeid");
		int dataValueIndex = c.getColumnIndex("datavalue");
		int unitsIndex = c.getColumnIndex("units");
		int timeStampIndex = c.getColumnIndex("timestamp");
		int timeTypeIndex = c.getColumnIndex("timeType");
		int reMarkIndex = c.getColumnIndex("remark");

		ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>();

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			String strDataTypeID = c.getString(dataTypeIDIndex);
			String strDataValue = c.getString(dataValueIndex);
			String strUnits = c.getString(unitsIndex);
			String strTimeStamp = c.getString(timeStampIndex);
			String strTimeType = c.getString(timeTypeIndex);
			String strReMark = c.getString(reMarkIndex);

			strDataTypeID = strDataTypeID == null ? "" : strDataTypeID.trim();
			// Value and units are joined by a space: a missing value with units "μmol/L" gives "
			// μmol/L", and both missing give a single space.
			String strView = (strDataValue == null ? "" : strDataValue.trim()) + " "
					+ (strUnits == null ? "" : strUnits.trim());

			// Time types "1" and "2" are the fasting and after-meal slots.
			String strTimeView = "";
			if ("1".equals(strTimeType))
				strTimeView = "空腹";
			else if ("2".equals(strTimeType))
				strTimeView = "餐后";

			// yyyyMMddHHmmss shows as "yyyy-MM-dd HH:mm"; other stamps as they are.
			String strTime = strTimeStamp == null ? "" : strTimeStamp;
			// Only the seconds are dropped: characters 0–4, 4–6, 6–8, 8–10 and 10–12 become year,
			// month, day, hour and minute.
			if (strTime.length() == 14)
				strTime = strTime.substring(0, 4) + "-" + strTime.substring(4, 6) + "-"
						+ strTime.substring(6, 8) + " " + strTime.substring(8, 10) + ":"
						+ strTime.substring(10, 12);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("det_txttimeb", strTime);
			map.put("det_txtcanqb", strTimeView);
			// Each reading fills exactly one of the two value columns, blood readings (type "3")
			// the first and urine readings (type "7") the second, with the other left blank.
			map.put("det_txtbua", strDataTypeID.equals("3") ? strView : "");
			map.put("det_txtuua", strDataTypeID.equals("7") ? strView : "");
			map.put("det_txttrname", getTrueName(db, strReMark));
			lstdata.add(map);
		}
		c.close();
		db.close();

		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.detailtitle_layout);
		tableListView = (ListView) findViewById(R.id.detaillistView1);

		TableAdapter adapter = new TableAdapter(this, lstdata, R.layout.datatwoitem,
				new String[] { "det_txttimeb", "det_txtcanqb", "det_txtbua", "det_txtuua", "det_txttrname" },
				new int[] { R.id.det_txttimeb, R.id.det_txtcanqb, R.id.det_txtbua, R.id.det_txtuua, R.id.det_txttrname },
				new String[] { "时间", "时段", "血尿酸", "尿尿酸", "姓名" });

		// Clearing first keeps repeated resumes from stacking one title row on another.
		titleLayout.removeAllViews();
		titleLayout.addView(adapter.getTitleView());
		tableListView.setAdapter(adapter);
	}
}
