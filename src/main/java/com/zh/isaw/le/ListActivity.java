/*
 * Shows one month of readings of a single measurement type as a table with one row per day, read
 * from the local SQLite table userdata. The type code and device address arrive as intent extras
 * and are passed on to the input, detail and chart screens. The shown month lives only in the date
 * TextView as "yyyy-MM" text, and the previous/next buttons, the date dialog and getdataList all
 * parse it back from there, so setDateText must keep that format. Each month change, and each
 * onResume, calls getdataList, which queries that month's rows, groups them by day and rebuilds
 * the header and the ListView adapter. The WeChat button sends a screenshot through SendtoWX using
 * the IWXAPI created in onCreate.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zh.isawua.le.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ListActivity extends Activity{
	/**
	 * Intent extra key, the string "1", under which the measurement type code travels between this
	 * screen and the ones it opens.
	 */
	public final static String EXTRAS_DATA_TYPE = "1";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	
	/**
	 * Type code from the intent; it picks the title in onCreate and, trimmed, is bound as
	 * DataTypeID in the query.
	 */
	String mDataType = "0";
	private String mDeviceAddress;
	
	private ImageButton btnReturn;
	private ImageButton btnAfterDay;
	private ImageButton btnPreDay;
	private TextView txtName;
	private TextView showDate;
	private ImageButton btnAdd;
	private TextView btnDate;
	private ImageButton btnChart;
	private ImageButton btnWeixin;
	private ImageButton btnList;
	 
	private DatePicker btndp; 
	
	/**
	 * Its adapter is replaced on every reload rather than updated in place.
	 */
	ListView tableListView;
	
	/**
	 * One helper shared by all reloads; getdataList returns at once if it is null.
	 */
	BlueOpenHelper blueHelper;
	
	/**
	 * Created in onCreate and used only by the WeChat button.
	 */
	private IWXAPI wxapi = null;
	private static final int THUMB_SIZE = 150;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);    	
        setContentView(R.layout.datalistview);
        
        Intent intent = getIntent();
        mDataType = intent.getStringExtra(EXTRAS_DATA_TYPE);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        
		// Registers with WeChat so the later SendtoWX call can share through this handle.
		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxapi.registerApp("YOUR_WX_APP_ID");
        
		// Alpha 0 makes each button's background drawable fully transparent, so only the button
		// image shows.
		this.findViewById(R.id.iButtonPre).getBackground().setAlpha(0);
		this.findViewById(R.id.iButtonAfter).getBackground().setAlpha(0);
		this.findViewById(R.id.iButtonLine).getBackground().setAlpha(0);
		this.findViewById(R.id.iButtonWeixin).getBackground().setAlpha(0);
		this.findViewById(R.id.iButtonAdd).getBackground().setAlpha(0);
		this.findViewById(R.id.iButtonReturn).getBackground().setAlpha(0);
		this.findViewById(R.id.iButtonList).getBackground().setAlpha(0);
		
		blueHelper = new BlueOpenHelper(this, "zhly_bledata",null,2);
		
		btnPreDay =		(ImageButton) findViewById(R.id.iButtonPre);
		btnAfterDay =	(ImageButton) findViewById(R.id.iButtonAfter);
		showDate =		(TextView) findViewById(R.id.txtViewDate);
		btnAdd =		(ImageButton) findViewById(R.id.iButtonAdd);
		btnReturn =		(ImageButton) findViewById(R.id.iButtonReturn);
		
		btnChart =		(ImageButton) findViewById(R.id.iButtonLine);
		btnWeixin =		(ImageButton) findViewById(R.id.iButtonWeixin);
		btnList =		(ImageButton) findViewById(R.id.iButtonList);
		txtName =		(TextView) findViewById(R.id.textViewName);
		
		// Title chosen by type code "1" to "4"; any other code leaves it blank.
		if (mDataType.equals("1")) {
			txtName.setText("血糖");
		}else if (mDataType.equals("2")) {
			txtName.setText("尿糖");
		}else if (mDataType.equals("3")) {
			txtName.setText("尿酸");
		}else if (mDataType.equals("4")) {
			txtName.setText("胆固醇");
		}else {
			txtName.setText("");
		}
			
		// Starts on the current month; Calendar.MONTH is 0-based, hence the +1 for the 1-based
		// text.
		Calendar c1 = Calendar.getInstance();
		int year = c1.get(Calendar.YEAR);
		int month = c1.get(Calendar.MONTH);
		
		setDateText(year,month + 1); 
		
		btnPreDay.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View arg0){
				Calendar c1 = Calendar.getInstance();
				int year = c1.get(Calendar.YEAR);
				int month = c1.get(Calendar.MONTH);
				int day = c1.get(Calendar.DAY_OF_MONTH);
				int HH = c1.get(Calendar.HOUR_OF_DAY);
				int mm = c1.get(Calendar.MINUTE);
				// Reads the month back from the label, e.g. "2024-03" gives year 2024 and month 3.
				String currDateStr = (String)showDate.getText();
				if(currDateStr != null && currDateStr.contains("-")){
					String[] tmpDateStr = currDateStr.split("-");
					if(tmpDateStr.length > 1){
						year = Integer.parseInt(tmpDateStr[0]);
						month = Integer.parseInt(tmpDateStr[1]);
					}
				}
				// Steps back one month, wrapping January to the previous December: "2024-01"
				// becomes "2023-12", then the list reloads for it.
				month --;
				if(month < 1){
					month = 12;
					year --;
				}
				setDateText(year,month);
				getdataList(blueHelper);
			}
		});

		btnAfterDay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				Calendar c1 = Calendar.getInstance();
				int year = c1.get(Calendar.YEAR);
				int month = c1.get(Calendar.MONTH);
				int day = c1.get(Calendar.DAY_OF_MONTH);
				int HH = c1.get(Calendar.HOUR_OF_DAY);
				int mm = c1.get(Calendar.MINUTE);
				String currDateStr = (String)showDate.getText();
				if(currDateStr != null && currDateStr.contains("-")){
					String[] tmpDateStr = currDateStr.split("-");
					if(tmpDateStr.length > 1){
						year = Integer.parseInt(tmpDateStr[0]);
						month = Integer.parseInt(tmpDateStr[1]);
					}
				}
				// Steps forward one month, wrapping December to January: "2023-12" becomes
				// "2024-01".
				month ++;
				if(month > 12){
					month = 1;
					year ++;
				}
				setDateText(year,month);
				getdataList(blueHelper);
			}
		});

		showDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				// 日期选择
		          Calendar c1 = Calendar.getInstance();
		          int year = c1.get(Calendar.YEAR);
		          int month = c1.get(Calendar.MONTH);
		          int day = c1.get(Calendar.DAY_OF_MONTH);
		          int HH = c1.get(Calendar.HOUR_OF_DAY);
		          int mm = c1.get(Calendar.MINUTE);
				  // Opens the dialog on the shown month; DatePickerDialog wants a 0-based month,
				  // hence month - 1, while the day is today's.
				  String currDateStr = (String)showDate.getText();
				  if(currDateStr != null && currDateStr.contains("-")){
					String[] tmpDateStr = currDateStr.split("-");
					if(tmpDateStr.length > 1){
						year = Integer.parseInt(tmpDateStr[0]);
						month = Integer.parseInt(tmpDateStr[1]);
					}
				  }
		          DatePickerDialog dpd = new DatePickerDialog(ListActivity.this, onDateSetListener, year, month - 1, day);
		          dpd.show();
			}
		});
		btnAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				// New entries appear on return because onResume reloads the list.
				startinput();
			}
		});		
		btnReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				finish();
			}
		});
		btnChart.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				dispLineChart();
			}
		});		
		btnWeixin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				SendtoWX sendWX = new SendtoWX();
				sendWX.sendScreenShot(ListActivity.this, wxapi);
			}
		});
		btnList.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				dispdataList();
			}
		});
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen comes to the front, including after InputActivity closes.
        getdataList(blueHelper);
    }
    
	/**
	 * Only year and month are kept; the picked day is ignored and the month goes back to 1-based.
	 */
	DatePickerDialog.OnDateSetListener onDateSetListener = 
	
	new DatePickerDialog.OnDateSetListener(){ 
		public void onDateSet(DatePicker view,int year,int monthOfYear,int dayOfMonth){
			setDateText(year,monthOfYear + 1);
			getdataList(blueHelper);
		} 
	}; 
        
    /**
     * Writes the "yyyy-MM" text every other method parses; (2024, 3) gives "2024-03", and %02d
     * adds nothing to a four-digit year.
     */
    private void setDateText(int year,int month){ 
    	String tHY = String.format("%02d",year), tHM = String.format("%02d",month);
    	String currDate = tHY +"-" +tHM ; 
    	showDate.setText(currDate);
    }
    
    /**
     * Fills the table with 31 generated rows, row i holding i*2 in txtdata1, 3, 5, 7 and i*5 in
     * txtdata2, 4, 6, so row 3 shows 6, 15, 6, 15, 6, 15, 6.
     */
    private void updatelist(){
		ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>(); 
		
		for(int i =1;i < 32;i++){
			HashMap<String, Object> map=new HashMap<String, Object>();
		    map.put("txtdate", String.valueOf(i));
			map.put("txtdata1", String.valueOf(i*2));
		    map.put("txtdata2", String.valueOf(i*5));
		    map.put("txtdata3", String.valueOf(i*2));
		    map.put("txtdata4", String.valueOf(i*5));
		    map.put("txtdata5", String.valueOf(i*2));
		    map.put("txtdata6", String.valueOf(i*5));
		    map.put("txtdata7", String.valueOf(i*2));
			lstdata.add(map);
		}
			
		//绑定适配器到ListItem
		LinearLayout layout = (LinearLayout)findViewById(R.id.title_layout);
		
		tableListView = (ListView)findViewById(R.id.detaillistView1);
		TableAdapter adapter = new TableAdapter(this,lstdata, 
				R.layout.datalistitem, 
				new String[]{"txtdate", "txtdata1","txtdata2","txtdata3","txtdata4","txtdata5","txtdata6","txtdata7"},
				new int[]{R.id.txtdate,R.id.txtdata1,R.id.txtdata2,R.id.txtdata3,R.id.txtdata4,R.id.txtdata5,R.id.txtdata6,R.id.txtdata7},
				new String[]{"日期","前","后","前","后","前","后","前"});
		
		tableListView.setAdapter(adapter);    
    }
    
    private void startinput(){
    	// activity InputActivity
		Intent intent = new Intent(this, InputActivity.class);
		// Passes on the same type and device address so the input screen works with the same type.
		intent.putExtra(EXTRAS_DATA_TYPE, mDataType);
		intent.putExtra(EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
		startActivity(intent);
    	
    }
    
    private void dispdataList(){
		String tmpDateText = (String)showDate.getText();
		Intent intent = new Intent(this, ListDetailActivity.class);
		intent.putExtra(EXTRAS_DATA_TYPE, mDataType);
		intent.putExtra(EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
		// The detail screen gets the shown month as its "yyyy-MM" text under DEVICE_DATE.
		intent.putExtra("DEVICE_DATE", tmpDateText);
		startActivity(intent);
    	
    }
    
    /**
     * Loads the shown month's records of the current type, at most 1000, and rebuilds the table
     * with one row per day, each reading placed in the column its timeType selects.
     */
    public void getdataList(BlueOpenHelper helper){
		// 建立数据库连接
    	if(helper == null) {
    		return;
    	}
		
		// Opened here and closed once the rows are copied, before the view is built.
		SQLiteDatabase db = helper.getWritableDatabase();

		String strDataType = mDataType.trim();
    	int year1,month1,day1,year2,month2,day2;
    	int isOne = 1;
		day1 = 0;
		Calendar c1 = Calendar.getInstance();
		year1 = c1.get(Calendar.YEAR);
		month1 = c1.get(Calendar.MONTH);
		String currDateStr = (String)showDate.getText();
		if(currDateStr != null && currDateStr.contains("-")){
			String[] tmpDateStr = currDateStr.split("-");
			if(tmpDateStr.length > 1){
				year1 = Integer.parseInt(tmpDateStr[0]);
				month1 = Integer.parseInt(tmpDateStr[1]);
			}
		}
		// The end bound is the next month, so "2024-12" gives start "202412" and end "202501".
		year2 = year1;
		month2 = month1+1;
		if(month2 > 12){
			year2 ++;
			month2 = 1;
		}
        String strQuerySt = Integer.toString(year1);
        // Pads the month to two digits, so 3 becomes "03" and the bound reads like "202403".
        if(month1 > 9){
        	strQuerySt += Integer.toString(month1);
        }else{
        	strQuerySt += "0" + Integer.toString(month1);
        }
        String strQueryEnd = Integer.toString(year2);
        if(month2 > 9){
        	strQueryEnd += Integer.toString(month2);
        }else{
        	strQueryEnd += "0" + Integer.toString(month2);
        } 
        	
		// Bind values in placeholder order: type, start of month, then the exclusive start of the
		// next month.
		String[] str = { strDataType, strQuerySt,strQueryEnd};
		// Ascending timestamp order keeps records of the same day adjacent, which the day grouping
		// below depends on.
		Cursor c = db.query("userdata", new String[] { "_id", "deviceid",
				"datatypeid", "datavalue", "units", "timestamp", "timeType",
				"dataSource", "sendState", "sendcount", "remark" },
				" DataTypeID = ? and TimeStamp >=? and TimeStamp <? ", str, null, null,
				" TimeStamp asc ");

		if (c.getCount() == 0) {
			c.close();
			db.close();
		}

		int dCount = c.getCount();
		// Caps the copy at 1000 records; any further rows are not shown.
		if (dCount > 1000) {
			dCount = 1000;
		}

		// One row per record, with the 11 columns in the order the loop below fills them.
		String[][] sDataList = new String[dCount][11];

		// 获得字段的序号，从0开始
		int idIndex = c.getColumnIndex("_id");
		int deviceIDIndex = c.getColumnIndex("deviceid");
		int dataTypeIDIndex = c.getColumnIndex("datatypeid");
		int dataValueIndex = c.getColumnIndex("datavalue");
		int unitsIndex = c.getColumnIndex("units");
		int timeStampIndex = c.getColumnIndex("timestamp");// yyyyMMddHHmmss
		int sendCountIndex = c.getColumnIndex("sendcount");
		int reMarkIndex = c.getColumnIndex("remark");
		int timeTypeIndex = c.getColumnIndex("timeType");
		int dataSourceIndex = c.getColumnIndex("dataSource");
		int sendStateIndex = c.getColumnIndex("sendState");

		int i = 0;
		c.moveToFirst();
		String strDataValue;
		String strTimeStamp;
		String strTimeType;
		while (!c.isAfterLast()) {
			int tmpId = c.getInt(idIndex);
			String strDeviceID = c.getString(deviceIDIndex);
			String strDataTypeID = c.getString(dataTypeIDIndex);
			strDataValue = c.getString(dataValueIndex);
			String strUnits = c.getString(unitsIndex);
			strTimeStamp = c.getString(timeStampIndex);
			String strSendCount = c.getString(sendCountIndex);
			String strReMark = c.getString(reMarkIndex);
			strTimeType = c.getString(timeTypeIndex);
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
			// Stops once dCount rows are copied, so i never passes the end of sDataList.
			if (i >= dCount) {
				break;
			}
			c.moveToNext();
		}

		c.close();
		db.close();
		// Any exception while grouping or binding stops the rebuild silently, with no message
		// shown.
		try{
			ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>();

			// The day row being built; it is added to lstdata only when a later record has a
			// different date, or at the last record.
			HashMap<String, Object> map=new HashMap<String, Object>();
			String strID,deviceId,dataTypeId,dataSource,sendState,strUnits,sendCount,strReMark,tmpDate;
			int tmpInt;
			for (i = 0; i < dCount; i++) {
				strID = sDataList[i][0];
				deviceId = sDataList[i][1];
				dataTypeId = sDataList[i][2];
				strDataValue = sDataList[i][3];
				strUnits= sDataList[i][4];
				strTimeStamp= sDataList[i][5];
				strTimeType= sDataList[i][6];
				dataSource= sDataList[i][7];
				sendState= sDataList[i][8];
				sendCount= sDataList[i][9];
				strReMark = sDataList[i][10];

				// Only 14-character stamps are grouped; other records add nothing except the final
				// flush.
				if(strTimeStamp != null && strTimeStamp.length() == 14){
					// Takes the two-digit day and drops a leading zero, so "05" shows as "5".
					tmpDate = strTimeStamp.substring(6, 8);// yyyyMMddHHmmss
					if (tmpDate.charAt(0) == '0') {// 如果有0，去掉0
						tmpDate = tmpDate.substring(1);
					}
					year2 = Integer.parseInt(strTimeStamp.substring(0,4));
					month2 = Integer.parseInt(strTimeStamp.substring(4,6));
					day2 = Integer.parseInt(tmpDate);
					// The first grouped record seeds the previous date, so no empty row is added
					// before it.
					if(isOne == 1){
						isOne = 2;
						year1 = year2;
						month1 = month2;
						day1 = day2;
					}
					
					if(strID != null && strID.length() > 0){
						tmpInt = Integer.parseInt(strID);
						// 日期变化时开始新的一行
						if(year1 != year2 || month1 != month2 || day1 != day2){
							lstdata.add(map);
							map = new HashMap<String, Object>();
						}
					    map.put("txtdate", tmpDate);
						// timeType "1" to "7" picks the column, any other value goes to column 1,
						// and a later record with the same day and type overwrites the earlier
						// one. E.g. 5th type 1 = 5.6, 5th type 2 = 7.8, 6th type 1 = 6.1 gives
						// rows "5" {5.6, 7.8} and "6" {6.1}.
						if (strTimeType.equals("1")) {
							map.put("txtdata1", strDataValue);
						} else if (strTimeType.equals("2")) {
							map.put("txtdata2", strDataValue);
						} else if (strTimeType.equals("3")) {
							map.put("txtdata3", strDataValue);
						} else if (strTimeType.equals("4")) {
							map.put("txtdata4", strDataValue);
						} else if (strTimeType.equals("5")) {
							map.put("txtdata5", strDataValue);
						} else if (strTimeType.equals("6")) {
							map.put("txtdata6", strDataValue);
						} else if (strTimeType.equals("7")) {
							map.put("txtdata7", strDataValue);
						} else {
							map.put("txtdata1", strDataValue);
						}
					}
					// Remembers this record's date for the next comparison.
					year1 = year2;
					month1 = month2;
					day1 = day2;
					// The last record flushes the open row, since no later date change will.
					if(i == dCount -1){
						lstdata.add(map);
					}
				}else{
					if(i == dCount -1){
						lstdata.add(map);
					}
				}
			}
			//绑定适配器到ListItem
			LinearLayout titleLayout = (LinearLayout)findViewById(R.id.title_layout);
			
			tableListView = (ListView)findViewById(R.id.detaillistView1);
			// Here the adapter gets three header labels, the date plus two labels, instead of one
			// label per column.
			TableAdapter adapter = new TableAdapter(this,lstdata, 
					R.layout.datalistitem, 
					new String[]{"txtdate", "txtdata1","txtdata2","txtdata3","txtdata4","txtdata5","txtdata6","txtdata7"},
					new int[]{R.id.txtdate,R.id.txtdata1,R.id.txtdata2,R.id.txtdata3,R.id.txtdata4,R.id.txtdata5,R.id.txtdata6,R.id.txtdata7},
					new String[]{"日期","餐前","餐后"});
			// Clears the old header first so repeated reloads do not stack header views.
			titleLayout.removeAllViews();
			titleLayout.addView(adapter.getTitleView());
			tableListView.setAdapter(adapter);  
		}catch(Exception e){
			
		}
    }
    
    public void dispLineChart(){
		// The chart screen gets the type and the shown month text.
		String tmpDate = showDate.getText().toString().trim();
		Intent intent = new Intent(this, DataChart.class);
		intent.putExtra(EXTRAS_DATA_TYPE, mDataType);
		intent.putExtra("", tmpDate);
		startActivity(intent);
    }
}
