package com.zh.isaw.le;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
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
	private int mResource;
	private int[] mTo;

	public TableAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, String[] titles) {
		super(context, data, resource, from, to);
		mContext = context;
		mTitles = titles;
		mResource = resource;
		mTo = to;
	}

	// The title row in the rows' own layout: titles[i] in view to[i], views past the titles blank.
	public View getTitleView() {
		View row = LayoutInflater.from(mContext).inflate(mResource, null);
		for (int i = 0; i < mTo.length; i++) {
			((TextView) row.findViewById(mTo[i])).setText(i < mTitles.length ? mTitles[i] : "");
		}
		return row;
	}
}
