package com.zh.isaw.le;

import android.app.Activity;

public class DataChart extends Activity {
}
