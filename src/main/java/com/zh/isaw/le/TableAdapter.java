package com.zh.isaw.le;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter for the list screens' tables that also makes the table's title row.
 */
public class TableAdapter extends SimpleAdapter {
	private Context mContext;
	private String[] mTitles;

	public TableAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, String[] titles) {
		super(context, data, resource, from, to);
		mContext = context;
		mTitles = titles;
	}

	// One row with a cell for each title, in the order given.
	public View getTitleView() {
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (String title : mTitles) {
			TextView cell = new TextView(mContext);
			cell.setText(title);
			cell.setGravity(Gravity.CENTER);
			cell.setTextColor(0xFF0D47A1);
			row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		return row;
	}
}
