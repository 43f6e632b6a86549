/*
 * Shows one type's readings for one month as a line chart, read from the userdata table of the
 * local SQLite database. onCreate reads the type and month from the intent, puts a ChartView into
 * the layout and loads the data, and the previous and next buttons step the month and reload. The
 * shown month is kept only as the text of showDate: setDateText writes it, getShownMonth parses it
 * back, and getdataList turns it into query bounds, fills ChartView's points and asks for a
 * redraw.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zh.isawua.le.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Line chart of one month's readings of one type. The type arrives under extra key "1" and the
 * month as "yyyy-MM" under extra key "". The shown month is kept in showDate, as on the list
 * screens.
 */
public class DataChart extends Activity {
	/**
	 * Also the DataTypeID query argument; "0" matches none of the names in onCreate, so the title
	 * stays blank.
	 */
	String mDataType = "0";

	private Button btnPre;
	private Button btnAfter;
	private Button btnReturn;
	private TextView showDate;
	private TextView txtName;
	ChartView chartView;
	BlueOpenHelper blueHelper;

	/**
	 * Draws the points (day of month, value) in order, joined by a line: days 1 to 31 across,
	 * 0 to the largest value up.
	 */
	static class ChartView extends View {
		ArrayList<float[]> points = new ArrayList<float[]>();
		private Paint paint = new Paint();

		public ChartView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(3);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float left = 40, top = 20;
			float right = getWidth() - 20, bottom = getHeight() - 40;
			// Margins leave room for the axes; a view smaller than the margins, such as one of
			// size 0 before layout, draws nothing.
			if (right <= left || bottom <= top)
				return;

			paint.setColor(Color.GRAY);
			canvas.drawLine(left, bottom, right, bottom, paint);
			canvas.drawLine(left, top, left, bottom, paint);

			float maxValue = 0;
			for (float[] p : points)
				maxValue = Math.max(maxValue, p[1]);
			// With no points, or only values of 0 or less, the scale falls back to 1, so the
			// division below is never by zero.
			if (maxValue <= 0)
				maxValue = 1;

			paint.setColor(Color.BLUE);
			float lastX = 0, lastY = 0;
			for (int i = 0; i < points.size(); i++) {
				// Maps day 1 to left and day 31 to right; day 16 gives left + (right - left) * 15
				// / 30, the midpoint.
				float x = left + (right - left) * (points.get(i)[0] - 1) / 30;
				// The largest value lands on top and 0 on bottom; with a maximum of 8, a value of
				// 4 sits halfway.
				float y = bottom - (bottom - top) * points.get(i)[1] / maxValue;
				// Points are joined in list order, which is timestamp order, so several readings
				// on one day stack at the same x.
				if (i > 0)
					canvas.drawLine(lastX, lastY, x, y, paint);
				canvas.drawCircle(x, y, 5, paint);
				lastX = x;
				lastY = y;
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_chart);

		Intent intent = getIntent();
		mDataType = intent.getStringExtra("1");
		String mDeviceDate = intent.getStringExtra("");
		if (mDataType == null)
			mDataType = "0";

		blueHelper = new BlueOpenHelper(this, "zhly_bledata", null, 2);

		btnPre = (Button) findViewById(R.id.chrButtonPre);
		btnAfter = (Button) findViewById(R.id.chrButtonAfter);
		btnReturn = (Button) findViewById(R.id.chrButtonReturn);
		showDate = (TextView) findViewById(R.id.chrTextViewDate);
		txtName = (TextView) findViewById(R.id.chrTextName);

		// The type names of ListDetailActivity.
		if (mDataType.equals("1"))
			txtName.setText("血糖");
		else if (mDataType.equals("2"))
			txtName.setText("尿糖");
		else if (mDataType.equals("3"))
			txtName.setText("UA血尿酸");
		else if (mDataType.equals("4"))
			txtName.setText("胆固醇");
		else if (mDataType.equals("7"))
			txtName.setText("UUA尿尿酸");
		else
			txtName.setText("");

		// Without a month the current one is shown; Calendar.MONTH is zero-based.
		if (mDeviceDate == null || !mDeviceDate.contains("-")) {
			Calendar c1 = Calendar.getInstance();
			setDateText(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1);
		} else
			showDate.setText(mDeviceDate);

		// getdataList fills this view's points, so the view must exist before the first load at
		// the end of onCreate.
		chartView = new ChartView(this);
		LinearLayout chartLayout = (LinearLayout) findViewById(R.id.chartv1);
		chartLayout.addView(chartView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		btnPre.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int[] ym = getShownMonth();
				// A month below 1 wraps to 12 of the year before.
				ym[1] -= 1;
				if (ym[1] < 1) {
					ym[1] = 12;
					ym[0] -= 1;
				}
				// The text is set before reloading because getdataList reads the month back from
				// showDate.
				setDateText(ym[0], ym[1]);
				getdataList(blueHelper);
			}
		});

		btnAfter.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int[] ym = getShownMonth();
				ym[1] += 1;
				if (ym[1] > 12) {
					ym[1] = 1;
					ym[0] += 1;
				}
				setDateText(ym[0], ym[1]);
				getdataList(blueHelper);
			}
		});

		btnReturn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		getdataList(blueHelper);
	}

	private void setDateText(int year, int month) {
		// %02d only pads to at least two digits, so a four-digit year is written unchanged and
		// month 3 becomes "03".
		showDate.setText(String.format("%02d", year) + "-" + String.format("%02d", month));
	}

	/** Year and month (1 to 12) of the shown "yyyy-MM" text. */
	private int[] getShownMonth() {
		String[] tmpDateStr = showDate.getText().toString().split("-");
		// The text must start with two numbers separated by "-", or parseInt throws; any parts
		// after the second are ignored.
		return new int[] { Integer.parseInt(tmpDateStr[0].trim()), Integer.parseInt(tmpDateStr[1].trim()) };
	}

	/** Loads the shown month's readings of mDataType, oldest first, into the chart. */
	public void getdataList(BlueOpenHelper openhelper) {
		if (openhelper == null)
			return;

		int[] ym = getShownMonth();
		int year2 = ym[0];
		// The end bound is the first month after the shown one; for month 12 it becomes month 1 of
		// the next year.
		int month2 = ym[1] + 1;
		if (month2 > 12) {
			month2 = 1;
			year2 += 1;
		}
		// yyyyMM bounds compared as text with the yyyyMMddHHmmss stamps, as ListDetailActivity does.
		String strQuerySt = String.format("%04d%02d", ym[0], ym[1]);
		// A stamp such as yyyy12dd... sorts at or above "yyyy12", because the shorter prefix sorts
		// first, and below the next month's bound.
		String strQueryEnd = String.format("%04d%02d", year2, month2);

		SQLiteDatabase db = openhelper.getWritableDatabase();
		Cursor c = db.query("userdata", new String[] { "_id", "datavalue", "timestamp" },
				" DataTypeID = ? and TimeStamp >=? and TimeStamp <? ",
				new String[] { mDataType.trim(), strQuerySt, strQueryEnd }, null, null, " TimeStamp asc ");

		int dataValueIndex = c.getColumnIndex("datavalue");
		int timeStampIndex = c.getColumnIndex("timestamp");

		// Cleared first so that stepping to another month replaces the points instead of adding to
		// them.
		chartView.points.clear();
		// An empty cursor adds nothing, so only the axes are drawn.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			String strDataValue = c.getString(dataValueIndex);
			String strTimeStamp = c.getString(timeStampIndex);
			// Only 14-character stamps with a number for a value are plotted.
			if (strTimeStamp == null || strTimeStamp.length() != 14 || strDataValue == null)
				continue;
			try {
				// Characters 6 and 7 of yyyyMMddHHmmss are the day, so a stamp with "15" there is
				// plotted at x = 15.
				float day = Integer.parseInt(strTimeStamp.substring(6, 8));
				chartView.points.add(new float[] { day, Float.parseFloat(strDataValue.trim()) });
			} catch (NumberFormatException e) {
			}
		}
		c.close();
		db.close();
		// Asks for a redraw; onDraw then reads the new points.
		chartView.invalidate();
	}
}
