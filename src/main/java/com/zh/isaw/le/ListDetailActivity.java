/*
 * Shows one month of stored readings for a single measurement type as a table, and lets the user
 * step to another month, pick one, or open a chart. onCreate reads the type, device address and
 * optional month from the launching intent, labels the screen and wires the buttons. onResume and
 * every month change call getdataList, which parses the "yyyy-MM" text in the date view, queries
 * the userdata table for that month and rebinds the list. The date view's text is the shared
 * state: each handler reads year and month back from it instead of keeping them in fields, so it
 * must stay in year-dash-month form. convertValue_ch replaces out-of-range values with Lo or Hi
 * before they are displayed.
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
import android.widget.Button;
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

public class ListDetailActivity extends Activity  {
	/**
	 * Intent extra key for the measurement type; the code below uses the same literal "1" when it
	 * reads and sends that extra.
	 */
	public static final String EXTRAS_DATA_TYPE = "1";

	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static final String EXTRAS_DEVICE_DATE = "DEVICE_DATE";
	/**
	 * Measurement type code taken from the intent; only "3" and "7" get a unit label and range
	 * clamping, and every other code shows its values unchanged.
	 */
	String mDataType = "0";
	private String mDeviceAddress;
	private String mDeviceDate = "";

	private ImageButton btnPreDay;
	private ImageButton btnAfterDay;
	private Button btnReturn;
	private Button btnChart;
	private TextView btnDate;
	private TextView showDate;
	private TextView txtName;
	private TextView textUnit;
	private DatePicker btndp;
	ListView tableListView;
	private IWXAPI wxapi;
	private static final int THUMB_SIZE = 150;
	/**
	 * Created in onCreate with schema version 2 and reused for each reload; getdataList opens and
	 * closes a database connection on every call.
	 */
	BlueOpenHelper blueHelper;

	/**
	 * Returns valText unchanged unless the type is "3" or "7" and the value lies at or beyond that
	 * type's limits, in which case it returns "Lo" or "Hi".
	 */
	public String convertValue_ch(String valText,String valType)
	{
		String tmpResult=valText;
		Double d_val=0.0;
		Integer i_val=0;
		
        // A parse failure or a null type ends in the empty catch, so the raw text is shown; for
        // example, "5.2" with type "3" fails parseInt and stays "5.2".
        try{
        	if (valType.equals("3"))
        	{
        		// With type "3", "80" gives Lo, "1200" gives Hi and "300" stays "300".
        		i_val=Integer.parseInt(valText);
        		if (i_val<=89)
        			tmpResult="Lo";
        		else if (i_val>=1189)
        			tmpResult="Hi";
        	}
        	else
        	{
        	   // Other types are parsed as decimals, but only type "7" is clamped: "0.4" gives Lo,
        	   // "12" gives Hi and "6.1" stays as it is.
        	   d_val=Double.parseDouble(valText);
        	   if (valType.equals("7"))
	           {
        		   if (d_val<=0.5)
            			tmpResult="Lo";
            		else if (d_val>=12)
            			tmpResult="Hi";
	           }
        	}
        	
        }catch(Exception e)
        {
        	
        }
		
		
		return tmpResult;
	}
	
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener(){

		@Override
		public void onDateSet(DatePicker datePicker, int y, int m, int d) {
			// The picker reports a zero-based month, so m + 1 restores the calendar month; picking
			// March gives m = 2 and the text "yyyy-03", and the list then reloads.
			setDateText(y, m + 1);
			getdataList(blueHelper);
		}
		
	};	

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		//requestWindowFeature是指定一个扩展的特性的Activity的窗口，这个feature一定要放在setContentView或者addContentView之前
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datadetailview);
		
		Intent intent = getIntent();
		// mDeviceDate, if given, is shown in place of the current month and must be in
		// year-dash-month form for the handlers and getdataList to parse it.
		mDataType = intent.getStringExtra("1");
		mDeviceAddress=intent.getStringExtra("DEVICE_ADDRESS");
		mDeviceDate=intent.getStringExtra("DEVICE_DATE");
		
		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxapi.registerApp("YOUR_WECHAT_APP_ID");
		//设置前后翻页按钮背景为透明色
		findViewById(R.id.detButtonPre).getBackground().setAlpha(0);
		findViewById(R.id.detButtonAfter).getBackground().setAlpha(0);
		
        blueHelper = new BlueOpenHelper(this, "zhly_bledata", null, 2);
		 
        //获取组件资源
		btnPreDay=(ImageButton)findViewById(R.id.detButtonPre);
		btnAfterDay=(ImageButton)findViewById(R.id.detButtonAfter);
		showDate=(TextView)findViewById(R.id.dettxtDate);
		btnReturn=(Button)findViewById(R.id.detButtonReturn);
		btnChart=(Button)findViewById(R.id.detButtonChart);

		
		txtName=(TextView)findViewById(R.id.detailtxtName);
		textUnit=(TextView)findViewById(R.id.dettextViewunit);
		
       // Chooses the title and unit label from the type; only types 3 and 7 show a unit.
       if (mDataType.equals("1"))
       {
		   textUnit.setText("  ");
   		   txtName.setText("血糖");
   	   }
       else if (mDataType.equals("2"))
       {
   		   textUnit.setText("  ");
   		   txtName.setText("尿糖");
   	   }
       else if (mDataType.equals("3"))
       {
   		   textUnit.setText("  IU: μmol/L");
   		   txtName.setText("UA血尿酸");
   	   }
       else if (mDataType.equals("4"))
       {
   		   textUnit.setText("  ");
   		   txtName.setText("胆固醇");
   	   }
       else if (mDataType.equals("7"))
       {
   		   textUnit.setText("  IU: mmol/L");
   		   txtName.setText("UUA尿尿酸");
   	   }
       else
       {
    	   textUnit.setText("  ");
	       txtName.setText("");
       }
        
		Calendar c1 = Calendar.getInstance();
		int year = c1.get(Calendar.YEAR);
		int month = c1.get(Calendar.MONTH);
		
		// Calendar.MONTH is zero-based, hence the + 1: in May it returns 4 and the text becomes
		// "yyyy-05".
		if (mDeviceDate==null||mDeviceDate.length()==0)
		  setDateText(year, month + 1);
		else
		  showDate.setText(mDeviceDate);
		
		// Steps back one month from the month shown, wrapping January to December of the previous
		// year ("2019-01" becomes "2018-12"), then reloads the list.
		btnPreDay.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {				
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day=c.get(Calendar.DATE);
				int hour=c.get(Calendar.HOUR_OF_DAY);
				int minute=c.get(Calendar.MINUTE);
				
				//yyyy-mm
			    String currDateStr=(String) showDate.getText();
			    if (currDateStr!=null &&currDateStr.contains("-"))
			    {
			    	String[] tmpDateStr=currDateStr.split("-");
			    	if (tmpDateStr.length>1)
			    	{
			    		year=Integer.parseInt(tmpDateStr[0]);
			    		month=Integer.parseInt(tmpDateStr[1]);
			    	}
			    }
				month-=1;
				
				if (month < 1) {
					month = 12;
					year-=1;
				}
				setDateText(year, month);
				getdataList(blueHelper);
			}
		});
		
		// Steps forward one month from the month shown, wrapping December to January of the next
		// year ("2019-12" becomes "2020-01"), then reloads the list.
		btnAfterDay.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {				
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day=c.get(Calendar.DATE);
				int hour=c.get(Calendar.HOUR_OF_DAY);
				int minute=c.get(Calendar.MINUTE);
				
				//yyyy-mm
			    String currDateStr=(String) showDate.getText();
			    if (currDateStr!=null &&currDateStr.contains("-"))
			    {
			    	String[] tmpDateStr=currDateStr.split("-");
			    	if (tmpDateStr.length>1)
			    	{
			    		year=Integer.parseInt(tmpDateStr[0]);
			    		month=Integer.parseInt(tmpDateStr[1]);
			    	}
			    }
				month+=1;
				
				if (month > 12) {
					month = 1;
					year+=1;
				} 
				setDateText(year, month);
				getdataList(blueHelper);
			}
		});
		
		// Opens a date picker preset to the shown year and month and to today's day of the month;
		// onDateSetListener then writes the chosen month and reloads.
		showDate.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {				
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day=c.get(Calendar.DATE);
				int hour=c.get(Calendar.HOUR_OF_DAY);
				int minute=c.get(Calendar.MINUTE);
				
				//yyyy-mm
			    String currDateStr=(String) showDate.getText();
			    if (currDateStr!=null &&currDateStr.contains("-"))
			    {
			    	String[] tmpDateStr=currDateStr.split("-");
			    	if (tmpDateStr.length>1)
			    	{
			    		year=Integer.parseInt(tmpDateStr[0]);
			    		month=Integer.parseInt(tmpDateStr[1]);
			    	}
			    }
			    
 			    // DatePickerDialog expects a zero-based month, so the parsed calendar month is
 			    // reduced by one.
 			    DatePickerDialog dpd = new DatePickerDialog(ListDetailActivity.this, onDateSetListener, year, month-1, day);
			    dpd.show();
			}
		});
		
		btnReturn.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {				
				finish();
			}
		});
		
		btnChart.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {					
				dispLineChart();				
			}
		});
		
	}
	
	/**
	 * Runs each time the screen comes to the front. This performs the first load after onCreate
	 * and refreshes the list after returning from another screen.
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		
		getdataList(blueHelper);
	}
	
	private void setDateText(int year, int month) {
		// %02d pads the month to two digits (3 becomes "03"), giving "2019-03"; a four-digit year
		// is unchanged. Every reader of this text splits it on "-".
		String tmpText=String.format("%02d", year)+"-"+String.format("%02d", month);
		showDate.setText(tmpText);
	}

	
	/**
	 * Fills the list with 31 generated rows, where day i runs from 1 to 31 with time 2i and value
	 * 5i, under a three-column header. It does not read the database.
	 */
	private void updatelist(){
		ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>();

		for (int i =1;i<32;i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("det_txtdate", String.valueOf(i));
			map.put("det_txttime", String.valueOf(i*2));
			map.put("det_txtdataval", String.valueOf(i*5));
			lstdata.add(map);
		}//for

		LinearLayout titleLayout=(LinearLayout) findViewById(R.id.detailtitle_layout);
		tableListView = (ListView) findViewById(R.id.detaillistView1);
       
		TableAdapter adapter = new TableAdapter(
				ListDetailActivity.this,
				lstdata,
				R.layout.datadetailitem, 
				new String[] { "det_txtdate","det_txttime","det_txtdataval"},
				new int[]{ R.id.det_txtdate,R.id.det_txttime,R.id.det_txtdataval}, new String[]{"日期","前","后"});

		tableListView.setAdapter(adapter);
	}//updatelist end
	
	/**
	 * Opens InputActivity with the measurement type and device address, under the same keys this
	 * screen was started with.
	 */
	private void startinput(){
		Intent intent = new Intent(this,
				InputActivity.class);
		intent.putExtra("1", mDataType);
		intent.putExtra(EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
		startActivity(intent);

	}
	
	/**
	 * Derives the month's bounds from the date text, queries that type's readings in ascending
	 * time order, and formats each row into day, hh:mm, display value and meal-time label. It then
	 * rebuilds the header and list and closes the cursor and database. A null helper leaves the
	 * list as it was.
	 */
	public void getdataList(BlueOpenHelper openhelper)
	{
		if (openhelper==null)
            return;		
		
		SQLiteDatabase db = openhelper.getWritableDatabase();
		String strQuerySt="";
		String strQueryEnd="";
		String strDataType="1";
		
		// The trimmed type code is the DataTypeID filter in the query.
		strDataType=mDataType.trim();
		
		Calendar c1 = Calendar.getInstance();
		int year1 = c1.get(Calendar.YEAR);
		int month1 = c1.get(Calendar.MONTH);
		int year2=year1;
		int month2=0;
		
	    String currDateStr=(String) showDate.getText();
	    if (currDateStr!=null &&currDateStr.contains("-"))
	    {
	    	String[] tmpDateStr=currDateStr.split("-");
	    	if (tmpDateStr.length>1)
	    	{
	    		year1=Integer.parseInt(tmpDateStr[0]);
	    		month1=Integer.parseInt(tmpDateStr[1]);
	    	}
	    }
	    
        // The end bound is the month after the one shown, rolling December into January of the
        // next year.
        year2=year1;
		month2=month1+1;
		if (month2 > 12) {
			month2 = 1;
			year2+=1;
		} 
		
		//年+月共6位，格式yyyyMM
		strQuerySt=Integer.toString(year1);
        if (month1>9)
        	strQuerySt+=Integer.toString(month1);
        else
         	strQuerySt+="0"+Integer.toString(month1);
        
        strQueryEnd=Integer.toString(year2);
        if (month2>9)
        	strQueryEnd+=Integer.toString(month2);
        else
         	strQueryEnd+="0"+Integer.toString(month2);

		Cursor c = db.query(
				"userdata",
				new String[] {"_id",
						"deviceid",
						"datatypeid", 
						"datavalue",
						"units",
						"timestamp",
						"timeType",
						"dataSource",
						"sendState",
						"sendcount",
						"remark",
						"protocoltype"
						}, // 列表
				" DataTypeID = ? and TimeStamp >=? and TimeStamp <? ", new String[] {
						strDataType,strQuerySt,strQueryEnd },// 查询条件
				null, // 分组
				null, // having
				" TimeStamp asc ");// 排序

		if (c.getCount() == 0) {
	        c.close();
	        db.close();
        }
		
		int query_Count=c.getCount();
		// Column positions are looked up once by name so the loop can read each row by index.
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
		int protocolTypeIndex = c.getColumnIndex("protocoltype");
		 
		ArrayList<HashMap<String, Object>> lstdata = new ArrayList<HashMap<String, Object>>();

		try {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				String strID = Integer.toString(c.getInt(idIndex));
				String strDeviceID = c.getString(deviceIDIndex);
				String strDataTypeID = c.getString(dataTypeIDIndex);
				String strDataValue = c.getString(dataValueIndex);
				String strUnits = c.getString(unitsIndex);
				String strTimeStamp = c.getString(timeStampIndex);
				String strSendCount = c.getString(sendCountIndex);
				String strReMark = c.getString(reMarkIndex);
				String strTimeType = c.getString(timeTypeIndex);
				String strDataSource = c.getString(dataSourceIndex);
				String strSendState= c.getString(sendStateIndex);
				String strProtocolType= c.getString(protocolTypeIndex);
	
				// Both values are trimmed before convertValue_ch, because it compares the type
				// with equals and parses type 3 values with Integer.parseInt, and neither ignores
				// surrounding spaces.
				strDataValue=strDataValue.trim();
				strDataTypeID=strDataTypeID.trim();
				
				//取时间类型
				String strTimeView="";
				// Time type "1" and "2" get the two meal-related labels; null or any other code
				// leaves that column blank.
				if (strTimeType==null)
				{
				   strTimeView="";
				}
				else if (strTimeType.equals("1"))
				{
					strTimeView="空腹";
				}
				else if (strTimeType.equals("2"))
				{
					strTimeView="餐后";	
				}
				else
				{
					strTimeView="";
				}

				//取年月日中的日				
				int y_data=0;
				int m_data=0;
				int d_data=0;					
				String strDay="";
				String strTime="";
				// Only 14-character timestamps are split, read as year(4), month(2), day(2),
				// hour(2) and minute(2) plus two more digits. For example, "20190305083015" gives
				// day "5" with the leading zero dropped and time "08:30"; other lengths leave day
				// and time blank.
				if (strTimeStamp!=null && strTimeStamp.length()==14)
				{
				    strDay=strTimeStamp.substring(6,8);
				    if (strDay.charAt(0)=='0')
				       strDay=strDay.substring(1);
						
				    y_data=Integer.parseInt(strTimeStamp.substring(0,4));
				    m_data=Integer.parseInt(strTimeStamp.substring(4,6));
				    d_data=Integer.parseInt(strDay);
				    strTime=strTimeStamp.substring(8,10);
					m_data=Integer.parseInt(strTime);
					strTime+=":"+strTimeStamp.substring(10,12);	
					m_data=Integer.parseInt(strTimeStamp.substring(10,12));					
				}
	
				if (strID != null && strID.length() > 0) {
					int ntype = Integer.parseInt(strID);
					
					String strView=convertValue_ch(strDataValue,strDataTypeID);
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("det_txtdate", strDay);
					map.put("det_txttime", strTime);
					map.put("det_txtdataval", strView);	
					map.put("det_timetype", strTimeView);	
					lstdata.add(map);

				}//if
			}//loop for
			
			// The adapter's header replaces every child of the title layout, so repeated reloads
			// do not stack headers, and the list gets a fresh adapter on each call.
			LinearLayout titleLayout = (LinearLayout) findViewById(R.id.detailtitle_layout);
			tableListView = (ListView) findViewById(R.id.detaillistView1);			

			TableAdapter adapter = new TableAdapter(this,lstdata,R.layout.datadetailitem,new String[] { "det_txtdate","det_txttime","det_txtdataval","det_timetype"}, 
					new int[] { R.id.det_txtdate, R.id.det_txttime,R.id.det_txtdataval,R.id.det_timetype }, 
				    new String[] { "日期", "时间","数值"});

			titleLayout.removeAllViews();
			titleLayout.addView(adapter.getTitleView());
			tableListView.setAdapter(adapter);
		}catch(Exception ex)
		{
			
		}
	
        // Cursor and connection are closed after every load, while the helper itself is kept for
        // the next call.
        c.close();
		db.close();
	}
	
	/**
	 * Opens the chart screen for the same type and passes along the month text currently shown.
	 */
	public void dispLineChart() {
		   String tmpDate=showDate.getText().toString().trim();
		   
		   Intent intent = new Intent(this,DataChart.class);
		   intent.putExtra("1", mDataType);
		   intent.putExtra("", tmpDate);
		   startActivity(intent);
	}
	
}//end class
