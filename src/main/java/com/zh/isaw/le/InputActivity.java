/*
 * Lets the user enter one reading by hand, of the kind named by the data-type extra, and then
 * store it locally and send it to a server. onCreate resolves the device id, fills the date and
 * time fields with the current moment, and wires the date, time, meal-period and save controls.
 * Saving runs SavePre, then an optional confirmation in SaveDialog, then SaveData. SaveData parses
 * the displayed date and time text back into a timestamp and inserts a row into "userdata". It
 * then posts the reading from a worker thread and, if the post fails, queues it in "blesenddata".
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zh.isawua.le.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class InputActivity extends Activity{
	
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	/**
	 * Intent extra key for the data type; its value is compared with "1" to "4" throughout,
	 * selecting labels, units and the high-value threshold.
	 */
	public static final String EXTRAS_DATA_TYPE = "1";
	
	/**
	 * Device id written into every stored row and every upload; onCreate takes it from the intent,
	 * then the first bound device, then falls back to "unknown".
	 */
	private String mDeviceAddress = "unknown";
	
	/**
	 * Data-type code for this screen; "1" is the only type that uses the meal-period selector and
	 * a time-type code other than "0".
	 */
	String mDataType = "";
	
	private ImageButton btnPreDay,btnAfterDay;
	
	private TextView txtDate,txtTime;
	private TextView txtUnits;
	private TextView txtTimeName;
	private TextView txtDataType;
	
	private LinearLayout laySel;
	
	private Button btnSave;
	
	private EditText txtVal;
	
	/**
	 * Shared database helper; insertData, insertContact and getBindDevID each open the writable
	 * database and close it before returning.
	 */
	BlueOpenHelper blueHelper;
	
	/**
	 * Upload endpoint: the base comes from the "isaw.server" system property when it is set,
	 * otherwise from the default, and the path is appended to it.
	 */
	String urlPost = System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/Transmits";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.data_input);
			
			final Intent intent = getIntent();
			
			// Read before any view setup because the layout and labels below branch on it.
			mDataType = intent.getStringExtra(EXTRAS_DATA_TYPE);
			
			mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
			if(mDeviceAddress==null) mDeviceAddress = "";
			mDeviceAddress = mDeviceAddress.trim();
			
			blueHelper = new BlueOpenHelper(this, "zhly_bledata", null, 2);
			
			// An empty or blank extra falls back to the first bound device, and if that is also
			// empty the id becomes "unknown".
			if(mDeviceAddress.length()==0){
				mDeviceAddress = getBindDevID(blueHelper);
			}
			if(mDeviceAddress.length()==0) mDeviceAddress = "unknown";
			

			// Initial date and time are "now", formatted as yyyy-MM-dd and zero-padded HH:mm, for
			// example 9:05 becomes "09:05"; the listeners and SaveData parse these exact formats
			// back.
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY); 
			int minute = c.get(Calendar.MINUTE); 
			
			Date nowDate = c.getTime();
			SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
			String tmpDateStr = dFormat.format(nowDate);
			
			String format ="%02d";
			String tmpTimeStr = String.format(format,hour) + ":" + String.format(format,minute);
			
	        // Alpha 0 makes the two buttons' backgrounds transparent so that only their images
	        // show.
	        this.findViewById(R.id.inputButtonPre).getBackground().setAlpha(0);
	        this.findViewById(R.id.inputButtonAfter).getBackground().setAlpha(0);
	        
			btnPreDay = (ImageButton) this.findViewById(R.id.inputButtonPre);
			btnAfterDay = (ImageButton) this.findViewById(R.id.inputButtonAfter);
			txtDate = (TextView)this.findViewById(R.id.inputTextViewDate);  
			txtTime = (TextView)this.findViewById(R.id.inputTextViewTime); 
			txtUnits = (TextView)this.findViewById(R.id.textViewUnits);  
			txtTimeName = (TextView)this.findViewById(R.id.textViewChkTime);  
			txtDataType = (TextView)this.findViewById(R.id.textViewType);
			
			// For every type except "1", the meal-period row is collapsed by setting its height to
			// 0 rather than removing it.
			if(!mDataType.equals("1")){
				laySel = (LinearLayout)this.findViewById(R.id.laySpinSel);
				LinearLayout.LayoutParams  linearParams = (LinearLayout.LayoutParams) 
						laySel.getLayoutParams(); 
				linearParams.height = 0; 
				laySel.setLayoutParams(linearParams); 
			}
			
			btnSave = (Button)this.findViewById(R.id.btnSave);  
			
			txtVal = (EditText)this.findViewById(R.id.edtTextVal); 
			
			txtDate.setText(tmpDateStr);
			txtTime.setText(tmpTimeStr);
			
			// Unit text shown here mirrors the units SaveData stores: only type "3" uses μmol/L,
			// and an unknown type gets an empty label.
			if(mDataType.equals("1")) {
				txtDataType.setText("血糖");
				txtUnits.setText("mmol/L");
			}
			else if(mDataType.equals("2")){
				txtDataType.setText("尿糖");
				txtUnits.setText("mmol/L");
			}
			else if(mDataType.equals("3")){
				txtDataType.setText("尿酸");
				txtUnits.setText("μmol/L");
			}
			else if(mDataType.equals("4")){
				txtDataType.setText("胆固醇");
				txtUnits.setText("mmol/L");
			}
			else{
				txtDataType.setText("");
			}
			// Previous and next day shift the displayed date by one day through getDateStr, which
			// refuses to move past today.
			btnPreDay.setOnClickListener(
		            new ImageButton.OnClickListener() {
		                @Override
		                public void onClick(View arg0) {
		                	String currDateStr = (String)txtDate.getText();
		        			String tmpStr = getDateStr(currDateStr, -1);
		        			txtDate.setText(tmpStr);
		                }
		        });		
			btnAfterDay.setOnClickListener(
		            new ImageButton.OnClickListener() {
		                @Override
		                public void onClick(View arg0) {
		                	String currDateStr = (String)txtDate.getText();
		        			String tmpStr = getDateStr(currDateStr, 1);
		        			txtDate.setText(tmpStr);
		                }
		        });
			
			// The picker is seeded from the displayed date, falling back to today's date; the text
			// month is 1-based while DatePickerDialog expects 0-based, hence month-1, and
			// onDateSetListener adds the 1 back.
			txtDate.setOnClickListener(
		            new TextView.OnClickListener() {
		                @Override
		                public void onClick(View arg0) {
		                	Calendar c = Calendar.getInstance();
		        			int year = c.get(Calendar.YEAR);
		        			int month = c.get(Calendar.MONTH) ;
		        			int day = c.get(Calendar.DAY_OF_MONTH); 
		        			
		        			String currDateStr = (String)txtDate.getText();
		        			if(currDateStr!=null && currDateStr.contains("-")){       				
		        				String[] tmpDateStr = currDateStr.split("-");
		        				if(tmpDateStr.length>1){
		        					year = Integer.parseInt(tmpDateStr[0]);
		        					month = Integer.parseInt(tmpDateStr[1]);
		        					day = Integer.parseInt(tmpDateStr[2]); 
		        				}
		        			}
		        			
		        			DatePickerDialog dpd = new DatePickerDialog(
		        					InputActivity.this, 
		        		                onDateSetListener(), 
		        		                 year, month-1, day); 
		        			dpd.show();
		                }		               
		        });
			
			// Seeds a 24-hour time picker from the displayed HH:mm text, or from the current time
			// when the text has no colon.
			txtTime.setOnClickListener(
		            new TextView.OnClickListener() {
		                @Override
		                public void onClick(View arg0) {
		                	Calendar c = Calendar.getInstance();
		        			int hour = c.get(Calendar.HOUR_OF_DAY); 
		        			int minute = c.get(Calendar.MINUTE); 
		        			String currTimeStr = (String)txtTime.getText();
		        			if(currTimeStr!=null && currTimeStr.contains(":")){       				
		        				String[] tmpDateStr = currTimeStr.split(":");
		        				if(tmpDateStr.length>1){
		        					hour = Integer.parseInt(tmpDateStr[0]);
		        					minute = Integer.parseInt(tmpDateStr[1]);
		        				}
		        			}
		        			TimePickerDialog  dpd = new TimePickerDialog(
		        					InputActivity.this, 
		        		                onTimeSetListener(), 
		        		                hour, minute, true); 
		        			dpd.show();
		                }		               
		        });		
			
						
			txtTimeName.setOnClickListener( new TextView.OnClickListener(){
				@Override
					public void onClick(View v) {
						selTimeName();
				}
	        });	
			
			
			btnSave.setOnClickListener(
		            new Button.OnClickListener() {
		                @Override
		                public void onClick(View arg0) {
		                	SavePre();		                	
		                }
		        });	
						
			// The meal-period label starts from the current hour, for example 13:30 gives index 3.
			int tmpIndex = getSeletIndex();
			
			setTimeName(tmpIndex);
			
	}

	/**
	 * Maps index 0 to 6 onto the seven meal-period labels; any other index falls back to the first
	 * label. The order must match timeArray in selTimeName, gettimeindex and the time-type codes
	 * in SaveData.
	 */
	private void setTimeName(int indexVal){
		switch (indexVal) {
		case 0:
			txtTimeName.setText("早餐前");
			break;
		case 1:
			txtTimeName.setText("早餐后");
			break;
		case 2:
			txtTimeName.setText("午餐前");
			break;
		case 3:
			txtTimeName.setText("午餐后");
			break;
		case 4:
			txtTimeName.setText("晚餐前");
			break;
		case 5:
			txtTimeName.setText("晚餐后");
			break;
		case 6:
			txtTimeName.setText("睡前");
			break;
		default:
			txtTimeName.setText("早餐前");
			break;
		}
	}
	
	/**
	 * Inverse of setTimeName: turns the label text back into its index, and text it does not
	 * recognise gives 0.
	 */
	private int gettimeindex(){
		String tmpText = txtTimeName.getText().toString();
		tmpText = tmpText.trim();
		int tmpResult = 0;
		if(tmpText.equals("早餐前")){tmpResult = 0;}
		else if(tmpText.equals("早餐后")){tmpResult = 1;}
		else if(tmpText.equals("午餐前")){tmpResult = 2;}
		else if(tmpText.equals("午餐后")){tmpResult = 3;}
		else if(tmpText.equals("晚餐前")){tmpResult = 4;}
		else if(tmpText.equals("晚餐后")){tmpResult = 5;}
		else if(tmpText.equals("睡前")){tmpResult = 6;}
		else{tmpResult = 0;}
		
		return tmpResult;
	}
	
	
	/**
	 * Opens a single-choice list preselected with the current label; choosing an item updates the
	 * label and closes the dialog, while cancel leaves it unchanged.
	 */
	private void selTimeName(){
		final String[] timeArray = {"早餐前","早餐后","午餐前","午餐后","晚餐前","晚餐后","睡前"};
		int tmpIndex = gettimeindex();
		
		new AlertDialog.Builder(InputActivity.this)
		.setTitle("选择检测时间段")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(timeArray, tmpIndex,
				new DialogInterface.OnClickListener() {
		

					public void onClick(DialogInterface dialog,int which) {
						setTimeName(which);
						dialog.dismiss();
						
					}
				}).setNegativeButton("取消", null)
		.show();
	}
	
	/**
	 * Non-lenient parsing makes an out-of-range month or day fail instead of rolling over; a parse
	 * failure is printed and gives false.
	 */
	public static boolean IsDateFormat(String dataStr) {
		boolean state = false;
		try {
			SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
			dFormat.setLenient(false);
			dFormat.parse(dataStr);
			state = true;
		} catch (ParseException e) {
			e.printStackTrace();
			state = false;
		}
		return state;
	}
	
	/**
	 * Calendar is lenient by default, so setting the day below 1 rolls back into the previous
	 * month; for example, day 1 minus 1 gives the last day of the previous month.
	 */
	public static Date getDateBefore(Date date,int n) { 
		Calendar now =Calendar.getInstance(); 
		now.setTime(date); 
		now.set(Calendar.DATE,now.get(Calendar.DATE)-n); 
		return now.getTime(); 
		} 
	
	/**
	 * Same rollover as getDateBefore, in the forward direction, so a day past the month's end
	 * moves into the next month.
	 */
	public static Date getDateAfter(Date d,int day) { 
		Calendar now =Calendar.getInstance(); 
		now.setTime(d); 
		now.set(Calendar.DATE,now.get(Calendar.DATE)+day); 
		return now.getTime(); 
	} 
	
	
	/**
	 * Shifts a yyyy-MM-dd string by whole days and returns it in the same format; only forward
	 * moves are capped at today, and going back has no limit.
	 */
	@SuppressWarnings("deprecation")
	public String getDateStr(String daystr, int dayAddNum){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date nowDate = null;  
		try { 
			nowDate = df.parse(daystr);  
		} catch (ParseException e) { 
			e.printStackTrace(); 
		}
		
		// The day count is multiplied in int arithmetic; for ±1 this is 86,400,000 ms, which fits
		// in an int.
		Date newDate2 = new Date(nowDate.getTime() + dayAddNum*24*60*60*1000);
		
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
		String dateResult = simpleDateFormat.format(newDate2);
		
		
		if(dayAddNum>0){
			Calendar tmpC = Calendar.getInstance();
			Date tmpDate1 = tmpC.getTime();
			String tmpDateStr1 = simpleDateFormat.format(tmpDate1);
			// yyyy-MM-dd strings sort in date order, so a plain string comparison detects a result
			// later than today; the input string is then kept and a toast is shown.
			if(dateResult.compareTo(tmpDateStr1)>0){
				dateResult = daystr;
				Toast.makeText(this, "检测日期不能超过当前日期!", Toast.LENGTH_SHORT).show();
			}
		}
		
		
		return dateResult;
	}
	

	
	/**
	 * Expects a 1-based month; each part is padded to two digits, so month 3 becomes "03".
	 */
	private void setDateText(int year, int monthOfYear, 
			int dayOfMonth) {
		String tmpText = String.format("%02d",year) + "-" + String.format("%02d",monthOfYear) 
				+ "-" + String.format("%02d",dayOfMonth); 
		txtDate.setText(tmpText);
	}
	
	private void setTimeText(int hourOfDay, 
			int minuteOfHour) {
		String tmpText = String.format("%02d",hourOfDay) + ":" + String.format("%02d",minuteOfHour); 
		txtTime.setText(tmpText);
	}

	private DatePickerDialog.OnDateSetListener  onDateSetListener() {
		return new DatePickerDialog.OnDateSetListener () { 
			public void onDateSet(DatePicker view, int year, int monthOfYear, 
					int dayOfMonth) { 
				// DatePicker reports a 0-based month, so 1 is added before formatting.
				setDateText(year, monthOfYear + 1, dayOfMonth); 
			} 
		}; 
	}
	
    TimePickerDialog.OnTimeSetListener onTimeSetListener () {
        return new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, 
                    int minute) {
            	setTimeText(hourOfDay, minute);
            }
        };
    }
	
	/**
	 * Expects exactly ten values in the fixed column order deviceid, datatypeid, datavalue, units,
	 * timestamp, timeType, dataSource, sendState, sendcount, remark. It returns false when SQLite
	 * reports -1 for a failed insert.
	 */
	public boolean insertData(String[] strArray){
		boolean result = false;		
		SQLiteDatabase db = blueHelper.getWritableDatabase();		
		ContentValues values = new ContentValues();
		
		values.put("deviceid", strArray[0]);
		values.put("datatypeid", strArray[1]);
		values.put("datavalue", strArray[2]);
		values.put("units", strArray[3]);
		values.put("timestamp", strArray[4]);
		values.put("timeType", strArray[5]);
		values.put("dataSource", strArray[6]);
		values.put("sendState", strArray[7]);
		values.put("sendcount", strArray[8]);
		values.put("remark", strArray[9]);

        long count = db.insert("userdata", "_id", values);
        db.close();
        result = count == -1 ? false : true;
		return result;
		
	}
	
	
	/**
	 * Revalidates the inputs, builds the ten-field row, saves it locally on the calling (UI)
	 * thread, then uploads from a worker thread.
	 */
	public void SaveData(){
		String strDeviceID,strDataTypeID,strDataValue,
			strTimeType,strDataSourcer,strReMark, strSendState,strSendCount;
		String tmpDate,strHour,strMin;
		
		strDeviceID = mDeviceAddress;
		strDataTypeID = this.mDataType;
		// Defaults: time type "0" (no meal period), data source "2", and send state and send count
		// "0".
		strTimeType = "0";
		strDataSourcer = "2";
		strSendState = "0";
		strSendCount = "0";
		strReMark = "";

		tmpDate = (String)txtDate.getText();
		String strDate = tmpDate;
		
		int tmpHour = 0;
		int tmpMin = 0;
		String strSelList = txtTimeName.getText().toString();
		
		strDataValue = txtVal.getText().toString();
		
		// Hour and minute are re-read from the displayed text; without a colon they stay 0, which
		// gives "00:00".
		String currTimeStr = (String)txtTime.getText();
		if(currTimeStr!=null && currTimeStr.contains(":")){       				
			String[] tmpDateStr = currTimeStr.split(":");
			if(tmpDateStr.length>1){
				tmpHour = Integer.parseInt(tmpDateStr[0]);
				tmpMin = Integer.parseInt(tmpDateStr[1]);
			}
		}
		
		String format ="%02d";
		strHour = String.format(format,tmpHour);
		strMin = String.format(format,tmpMin);
		
		strDate = strDate.trim();
		strHour = strHour.trim();
		strMin = strMin.trim();
		
		// "%02d" always yields at least two characters, so in practice only an empty date string
		// triggers this message.
		if(strDate.length()==0 || strHour.length()==0 || strMin.length()==0){
			Toast.makeText(InputActivity.this, "输入的日期时间不正确!", Toast.LENGTH_LONG).show();
		}
		else
		{
			strDataValue = strDataValue.trim();
			if(strDataValue.length()==0){
				Toast.makeText(InputActivity.this, "请输入检测值!", Toast.LENGTH_LONG).show();
			}
			else
			{
				// Seconds are fixed at 00; after parsing, the moment is reformatted into the
				// 14-digit yyyyMMddHHmmss form, so a time of "09:05" ends in "090500".
				String strDateTime = strDate + " " + strHour + ":" + strMin + ":" + "00";
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				Date chkDate = null; 
				try
				{
					chkDate = df.parse(strDateTime);
				} catch (ParseException e) { 
					Toast.makeText(InputActivity.this, "输入的日期时间不正确!", Toast.LENGTH_LONG).show();
					return;
				}
				
				SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMddHHmmss");
				String strTimeStamp = simpleDateFormat.format(chkDate);
								
				String strUnits = "mmol/L";
				if(mDataType.equals("3")){ strUnits = "μmol/L";}
				
				// Only for type "1", the label becomes a code from 1 to 7 (its index plus 1); an
				// unrecognised label stays "0" and aborts the save.
				if(mDataType.equals("1")){
					strSelList = strSelList.trim();
					if(strSelList.equals("早餐前")){strTimeType = "1";}
					else if(strSelList.equals("早餐后")){strTimeType = "2";}
					else if(strSelList.equals("午餐前")){strTimeType = "3";}
					else if(strSelList.equals("午餐后")){strTimeType = "4";}
					else if(strSelList.equals("晚餐前")){strTimeType = "5";}
					else if(strSelList.equals("晚餐后")){strTimeType = "6";}
					else if(strSelList.equals("睡前")){strTimeType = "7";}
					else{strTimeType = "0";}
					
					if(strTimeType.equals("0")){//非正常时间段
						Toast.makeText(InputActivity.this, "【其他选项】未选择内容!", Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				String[] textArray = new String[10];
				textArray[0] = strDeviceID;
				textArray[1] = strDataTypeID;
				textArray[2] = strDataValue;
				textArray[3] = strUnits;
				textArray[4] = strTimeStamp;
				textArray[5] = strTimeType;
				textArray[6] = strDataSourcer;
				textArray[7] = strSendState;
				textArray[8] = strSendCount;
				textArray[9] = strReMark;
				
				// The local insert happens before the upload, and its result is kept final so that
				// the UI-thread toast can read it.
				final boolean saved = insertData(textArray);
				
				// 在子线程中上传，结果交回界面线程提示
				new Thread(new Runnable(){
				@Override
				public void run(){
				final boolean upState = upLoadData(strDeviceID, strDataTypeID, textArray[2], textArray[3], strTimeStamp,
						textArray[5], strDataSourcer);
				
				// A failed upload is queued as nine fields with sendcount "0" and an empty remark;
				// that layout matches insertContact, which has no sendState column.
				if(!upState){
					String[] tmpTextArray = new String[9];
					tmpTextArray[0] = strDeviceID;
					tmpTextArray[1] = strDataTypeID;
					tmpTextArray[2] = textArray[2];
					tmpTextArray[3] = textArray[3];
					tmpTextArray[4] = strTimeStamp;
					tmpTextArray[5] = textArray[5];
					tmpTextArray[6] = strDataSourcer;
					tmpTextArray[7] = "0";
					tmpTextArray[8] = "";
					
					insertContact(tmpTextArray);//上传不成功时记入等待上传数据表中
				}			
				
				// Toasts must be shown on the UI thread. "Uploaded" needs both steps to succeed,
				// "saved" needs only the local insert, and a failed local insert reports failure
				// even if the upload succeeded.
				runOnUiThread(new Runnable(){
				@Override
				public void run(){
				if(upState && saved)
				{
					Toast.makeText(InputActivity.this, "数据上传成功！", Toast.LENGTH_LONG).show();
				}
				else if(saved){
					Toast.makeText(InputActivity.this, "数据保存成功！", Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(InputActivity.this, "数据保存失败！", Toast.LENGTH_LONG).show();
				}
				});
				}
				}).start();
			}
		}
	}
	
	/**
	 * Every minute value is at most 59, so only the hour decides the index: before 8 gives 0, 8–9
	 * gives 1, 10–11 gives 2, 12–14 gives 3, 15–18 gives 4, 19–20 gives 5, and 21 or later gives
	 * 6.
	 */
	private int getSeletIndex(){
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY); 
		int minute = c.get(Calendar.MINUTE); 
		
		int retIndex = 0;
		
		if(hour<8 && minute<=59)
			retIndex = 0;	
		else if(hour<10 && minute <= 59)
			retIndex = 1;		
		else if(hour<12 && minute <=59)
			retIndex = 2;		
		else if(hour<15 && minute <=59)
			retIndex = 3;		
		else if(hour<19 && minute <=59)
			retIndex = 4;		
		else if(hour<21 && minute <=59)
			retIndex = 5;
		else
			retIndex = 6;
		
		return retIndex;
	}
	
	/**
	 * Returns false at once without a connected network. Otherwise it posts the seven form fields
	 * encoded as UTF-8 and returns true only for HTTP 200 whose body, with line breaks removed,
	 * contains "true". Any exception yields false. It is called from the worker thread in
	 * SaveData.
	 */
	private boolean upLoadData(String valDeviceID, String valTypeID, String valDataValue, String valUnits,String valTimeStamp,
			String valTimeType,String valDataSource){

		boolean result = false;

    	if(isNetworkAvailable(this)){

    		HttpPost httpPostRequest = new HttpPost(urlPost);  
			
            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();   
            
            httpParams.add(new BasicNameValuePair("DeviceID", valDeviceID));
            httpParams.add(new BasicNameValuePair("DataTypeID", valTypeID));
            httpParams.add(new BasicNameValuePair("DataValue", valDataValue));
            httpParams.add(new BasicNameValuePair("Units", valUnits));
            httpParams.add(new BasicNameValuePair("TimeStamp", valTimeStamp));
            httpParams.add(new BasicNameValuePair("TimeType", valTimeType));
            httpParams.add(new BasicNameValuePair("DataSource", valDataSource));

            HttpClient client = new DefaultHttpClient();
            try{
                httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));  
                HttpResponse httpResponse = client.execute(httpPostRequest); 
                //当返回值为200是返回数据   
                if (httpResponse.getStatusLine().getStatusCode() == 200)  
                {   
                	String strResult = EntityUtils.toString(httpResponse.getEntity()); 
                	strResult = strResult.replaceAll("\r\n|\n\r|\r|\n","");
                	if(strResult.contains("true")){
                		result = true;
                	}
                	else{
                		result = false;
                	}
                }
            }catch(Exception e){
            	result = false;
            }  
            // Shutting down the connection manager releases the client's connections on both the
            // success and the exception path.
            client.getConnectionManager().shutdown();
    	}
    	return result;

	}	
	
	/**
	 * Inserts into the pending-upload table; it expects nine values, where index 7 is sendcount
	 * and index 8 is remark, and returns false when the insert returns -1.
	 */
	public boolean insertContact(String[] strArray){
		boolean result = false;		
		SQLiteDatabase db = blueHelper.getWritableDatabase();		
		ContentValues values = new ContentValues();
		
		values.put("deviceid", strArray[0]);
		values.put("datatypeid", strArray[1]);
		values.put("datavalue", strArray[2]);
		values.put("units", strArray[3]);
		values.put("timestamp", strArray[4]);
		values.put("timeType", strArray[5]);
		values.put("dataSource", strArray[6]);
		values.put("sendcount", strArray[7]);
		values.put("remark", strArray[8]);

        long count = db.insert("blesenddata", "_id", values);
        db.close();
        result = count == -1 ? false : true;
		return result;
	}	
		
	/**
	 * Reports true as soon as any network reports CONNECTED, and false when there is no
	 * connectivity service or no such network.
	 */
	public boolean isNetworkAvailable(Activity activity)   
	{   
	    Context context = activity.getApplicationContext();  
	    ConnectivityManager connectivityManager =   (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	    if (connectivityManager == null)  
	    {   
	        return false;  
	    }   
	    else   
	    {   
	        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();  
	        if (networkInfo != null && networkInfo.length > 0)  
	        {   
	            for (int i = 0; i < networkInfo.length; i++)  
	            {
	                if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)  
	                {            
	                    return true;  
	                }  
	            }  
	        }  
	    }  
	    return false;  
	}	
	
	/**
	 * Cannot be cancelled by tapping outside, so the user must answer: confirming calls SaveData,
	 * which re-reads every field, and cancelling does nothing.
	 */
	protected void SaveDialog() {  
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	    builder.setMessage("您输入的检测值偏高,继续保存吗?")
	    .setCancelable(false)
	    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {  
	        	SaveData();
	        }
	    })  
	    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {  
	        }
	    });
	    AlertDialog alert = builder.create();  
	    alert.show();
	}
	
	/**
	 * Rejects empty or non-numeric input, then compares the value with a per-type ceiling; for
	 * example, type "3" with 1200 exceeds 1000 and asks for confirmation. An unknown type keeps a
	 * ceiling of 0.0, so any positive value asks.
	 */
	public void SavePre(){
		String strDataValue = txtVal.getText().toString().trim();
		
		if(strDataValue.length()==0){
			Toast.makeText(InputActivity.this, "请输入检测值!", Toast.LENGTH_LONG).show();
		}
		else{
			double tmpVal;
			try{
				tmpVal = Double.valueOf(strDataValue);
			}catch(NumberFormatException e){
				Toast.makeText(InputActivity.this, "输入的检测值不正确!", Toast.LENGTH_LONG).show();
				return;
			}
			
			double maxHighVal = 0.0;
			
			if(mDataType.equals("1"))
				maxHighVal = 30.0;
			else if(mDataType.equals("2"))
				maxHighVal = 20.0;
			else if(mDataType.equals("3"))
				maxHighVal = 1000.0;
			else if(mDataType.equals("4"))
				maxHighVal = 10.0;
			
			
			if(tmpVal>maxHighVal){
				SaveDialog();
			}
			else{
				SaveData();
			}
		}
	}
	
	/**
	 * Returns the trimmed deviceid of the devbind row with the lowest _id, or "" when the helper
	 * is null or the table is empty.
	 */
	public String getBindDevID(BlueOpenHelper helper){
		
		String resStr = "";
		
		if(helper == null)
			return resStr;
		
		SQLiteDatabase db = helper.getWritableDatabase();
		
		Cursor c = db.query("devbind", new String[]{"_id","deviceid","remark"}, null, null, null, null, "_id");
        
        if(c.getCount() == 0){
        	//没有绑定的设备
        	c.close(); 
        	db.close();
        	return "";
        }
        
        if(c.getCount()>1){
        	//多于一个的绑定设备

        }
  
        int idIndex = c.getColumnIndex("_id");
        int deviceIDIndex = c.getColumnIndex("deviceid");
        int reMarkIndex = c.getColumnIndex("remark");
        // The loop breaks after the first row, so when several devices are bound only the one that
        // sorts first by _id is used.
        c.moveToFirst();
        while(!c.isAfterLast()){  
        	c.getInt(idIndex);    
        	String strDeviceID = c.getString(deviceIDIndex);   
        	String sttReMark = c.getString(reMarkIndex);  
        	
        	sttReMark = sttReMark.trim();
        	strDeviceID = strDeviceID.trim();
        	resStr = strDeviceID;
        	break;
        }
        c.close();
        db.close();

        return resStr;
	}
	
	
}
