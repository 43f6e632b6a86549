/*
 * Displays the zjzx layout in a window without a title bar, and holds no state or other logic.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.zh.isawua.le.R;

public class ZjzxActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zjzx);

	}
}
