/*
 * Registers a new user against a remote HTTP endpoint from an Android screen, then stores the
 * server-assigned name in a local SQLite table. A tap runs userReg, which checks the phone, the
 * name, local duplicates and connectivity on the UI thread. It then calls userRegUp on a worker
 * thread and hands the result back through runOnUiThread. The logstate field blocks a second
 * submission until the current attempt ends. The same database helper is shared by the upsert and
 * lookup methods for the devbind, userpara and userlist tables.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zh.isawua.le.R;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each database method opens its own writable handle from blueHelper and closes it before
 * returning, so none of them holds a connection between calls.
 */
public class UserAddActivity extends Activity {
	private Button buttonReg;
	BlueOpenHelper blueHelper;
	private RadioGroup radGrp;
	private RadioButton radBtn; 
	private EditText edit_addr;
	private EditText edit_phone;
	private EditText edit_trname;
	
	private String mUserName = "";
	/**
	 * A value of 1 means a registration is in flight. Every exit path of userReg and its UI
	 * callback sets it back to 0, and so does onResume.
	 */
	private int logstate = 0;
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private String mDeviceAddress;
	/**
	 * The server base comes from the isaw.server system property when that is set, otherwise from
	 * the built-in default. The registration path is appended to it.
	 */
	String urlRegPost = System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/ua2reguser";
	
	/**
	 * Written by userRegUp on the worker thread and read on the UI thread after the post
	 * completes. An empty value makes the failure toast use the generic text.
	 */
	private String regMsg = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.user_add);
    	Intent tmpAti = getIntent();
    	mDeviceAddress = tmpAti.getStringExtra(EXTRAS_DEVICE_ADDRESS);  

	    // The helper is opened with database name zhly_bledata and schema version 2. Every query
	    // in this class goes through it.
	    blueHelper = new BlueOpenHelper(this,"zhly_bledata",null,2); 	 
	    
	    radGrp = (RadioGroup) findViewById(R.id.radioGroup1);  
        // This lookup only seeds radBtn. userReg looks up the checked button again, so a choice
        // changed after the screen opens is still used.
        radBtn = (RadioButton) findViewById(radGrp.getCheckedRadioButtonId());  
	    
	    buttonReg = (Button) findViewById(R.id.btnReg);
	    edit_addr = (EditText) findViewById(R.id.editAddr);
	    edit_phone = (EditText) findViewById(R.id.editPhone);
	    edit_trname = (EditText) findViewById(R.id.edittruename);
	    
	    buttonReg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The guard drops repeated taps while a submission is running. userReg must reset
				// logstate on each return, or the button stays dead until onResume.
				if(logstate != 1) {logstate = 1; userReg();}
			}	    	
	    });
	    
	    // The proxy name is loaded once here. userReg retries the lookup if it came back empty.
	    mUserName = getLogname(blueHelper);
	    mUserName = mUserName.trim();
    }
    
    @Override  
    protected void onResume() {  
        super.onResume();  
        // Coming back to the screen re-enables the button even if an earlier attempt never reset
        // the flag.
        logstate = 0;
    } 
    
	public void  userReg()
	{
	    
	    String tmpUserMobile = edit_phone.getText().toString();
	    String tmpTrueName = edit_trname.getText().toString();
	    
        radBtn = (RadioButton) findViewById(radGrp.getCheckedRadioButtonId());  
        String tmpUserSex = radBtn.getText().toString();
	    String tmpAddrtext = edit_addr.getText().toString();
	    
	    String tmpStamp = getDateStamp();
	    
	    tmpUserMobile = tmpUserMobile.trim();
	    tmpTrueName = tmpTrueName.trim();
	    tmpAddrtext = tmpAddrtext.trim();
	    
	    if(mUserName.length() == 0) {mUserName = getLogname(blueHelper);}
		
	    String[] tmpTextArray = new String[5];
	    tmpTextArray[0] = mUserName;
	    tmpTextArray[1] = tmpUserMobile;
	    tmpTextArray[2] = tmpTrueName;
	    tmpTextArray[3] = tmpUserSex.trim();
	    tmpTextArray[4] = tmpAddrtext;
	    	    
	    // strLength weights characters, so the 7 minimum means 7 ASCII digits. A mobile of 6
	    // digits scores 6 and is rejected.
	    if(tmpUserMobile == null || strLength(tmpUserMobile) < 7) {
	    	Toast.makeText(this, "手机号码无效!", Toast.LENGTH_SHORT).show();
	    	logstate = 0;
	    	return;
	    }

	    // A single ASCII letter scores 1 and is rejected, while one character in the wide range
	    // scores 2 and passes. A two-character name such as "张三" scores 4.
	    if(tmpTrueName == null || strLength(tmpTrueName) < 2) {
	    	Toast.makeText(this, "姓名不能少于2个字!", Toast.LENGTH_SHORT).show();
	    	logstate = 0;
	    	return;
	    }
	    
	    // The duplicate test matches true name, phone and current proxy name together. The same
	    // person under another proxy is not counted as a duplicate.
	    if(ishasuser(tmpTrueName, tmpUserMobile)) {
	    	Toast.makeText(this, "此用户已存在!", Toast.LENGTH_SHORT).show();
	    	logstate = 0;
	    	return; 
	    }

	    if(!isNetworkAvailable(this)) {
	    	Toast.makeText(this, "请先连接网络!", Toast.LENGTH_SHORT).show();
	    	logstate = 0;
	    	return; 
	    }
	    
	    Toast.makeText(this, "请稍候......", Toast.LENGTH_SHORT).show();
	    // 在子线程中提交到服务器，结果交回界面线程处理
	    new Thread(new Runnable(){
	    @Override
	    public void run() {
	    // userRegUp blocks on network I/O, so it runs here off the UI thread. An empty return
	    // means failure for any reason.
	    final String strUsername = userRegUp(tmpTextArray).trim();
	    runOnUiThread(new Runnable(){
	    @Override
	    public void run() {
	    
		if(strUsername.length() > 0){
			// The column order of userlist is proxy name, server-returned name, phone, true name,
			// sex, address, 14-digit timestamp, then an empty remark.
			String[] textBaseArray = new String[8];
			textBaseArray[0] = mUserName;
			textBaseArray[1] = strUsername;
		    textBaseArray[2] = tmpTextArray[1];
		    textBaseArray[3] = tmpTextArray[2];
		    textBaseArray[4] = tmpUserSex.trim();
		    textBaseArray[5] = tmpTextArray[4];
		    textBaseArray[6] = tmpStamp;
		    textBaseArray[7] = "";
		    
			// insertUser returns true without writing when a row with this server name already
			// exists. The activity finishes either way.
			insertUser(textBaseArray);
			
			logstate = 0;
			Toast.makeText(UserAddActivity.this, "增加用户成功!", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			String tmpMsgText = "增加用户失败!";
			if(regMsg.length() > 0) tmpMsgText = regMsg;
			logstate = 0;
			Toast.makeText(UserAddActivity.this, tmpMsgText, Toast.LENGTH_SHORT).show();
		}
	    }
	    });
	    }
	    }).start();
	}
	
	 private String userRegUp(String[] strArray)
	 {
		String resUser = "";
		
		HttpPost httpPostRequest = new HttpPost(urlRegPost);  
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();  
      
		// The order of the fields in the array is fixed by userReg: proxy, mobile, true name, sex,
		// address. UserType is always sent as 76.
		httpParams.add(new BasicNameValuePair("PROUserName",strArray[0]));
		httpParams.add(new BasicNameValuePair("UserMobile",strArray[1]));
		httpParams.add(new BasicNameValuePair("UserTrname",strArray[2]));
		httpParams.add(new BasicNameValuePair("UserSex",strArray[3]));
		httpParams.add(new BasicNameValuePair("Addrhead",strArray[4]));
		httpParams.add(new BasicNameValuePair("UserType","76"));
		
		regMsg = "";
		boolean tmpres = true;
		//将用户信息提交到服务器端
		HttpClient httpClient = new DefaultHttpClient();
		// Both the connect timeout and the read timeout are 5000 ms. A dead server therefore fails
		// within seconds instead of hanging the worker thread.
		httpClient.getParams().setParameter("http.connection.timeout", 5000);
		httpClient.getParams().setParameter("http.socket.timeout",5000);  
	  
		try{
		  //设置字符编码
		  httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams,"UTF-8"));  
		  //发送POST请求
		  HttpResponse httpResponse=httpClient.execute(httpPostRequest);  
		  //如果服务器状态码响应状态码是200
		  if(httpResponse.getStatusLine().getStatusCode()==200){  
             String result= EntityUtils.toString(httpResponse.getEntity());
             // This is a plain substring test on the raw body. getrspdata still parses the JSON
             // and returns "" unless the result field is really true.
             tmpres = result.contains("true");
             if(tmpres){
            	 resUser = getrspdata(result);
             }else{
            	 resUser = "";
                 // Known server error phrases are mapped to short local messages. Any other
                 // failure text leaves regMsg empty.
                 if(result.contains("用户名已存在")) { regMsg = "用户已存在!";}
            	 else if(result.contains("设备ID无效")) regMsg = "设备ID无效!";
            	 else if(result.contains("邮箱已存在")) regMsg = "邮箱已存在!";
            	 else if(result.contains("出生日期无效")) regMsg = "出生日期无效!";
             }
		  }
		}catch(Exception e){}
		// The connection manager is shut down after the try block, so it runs both on success and
		// after a caught exception.
		httpClient.getConnectionManager().shutdown();
		
		return resUser;
	 }
	 
	 public boolean insertBindInfo(String devMac,String reMark)
	 {
		String tmpMac = devMac.trim();
		String tmpMark = reMark.trim();
		// A blank MAC is rejected before the database is opened.
		if(tmpMac.length()==0) return false;
		boolean insert = false; 
		SQLiteDatabase db = blueHelper.getWritableDatabase();
		int tmpId = 0;
		String strDeviceID = "";
		String strReMark = "";
		Cursor cursor = db.query("devbind",
				new String[]{"_id","deviceid","remark"}, 
				null,null, 
				null,null, "_id");
		int tmpCount = cursor.getCount();
		// With no rows yet, the binding is inserted. insert returns -1 on failure, which becomes
		// false.
		if(tmpCount==0)
		{
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("deviceid",tmpMac);
			values.put("remark",tmpMark);
			long code = db.insert("devbind", "_id", values);
			db.close();
			if (code==-1) return false;
			else return true;
		}else{
			int rowCount = cursor.getCount();
			if (rowCount > 1) {
			}
			int idIndex = cursor.getColumnIndex("_id");
			int deviceIDIndex = cursor.getColumnIndex("deviceid");
			int reMarkIndex = cursor.getColumnIndex("remark");
			
		    // Only the first row by _id is read, because the loop breaks at once. The binding is
		    // therefore a single slot that the next branch overwrites.
		    for (cursor.moveToFirst(); !cursor.isAfterLast();)
		    {
		    	tmpId = cursor.getInt(idIndex);
		    	strDeviceID  = cursor.getString(deviceIDIndex);
		    	strReMark  = cursor.getString(reMarkIndex);   
				break;
		    }
		    cursor.close();
		    db.close();   
		    strDeviceID = strDeviceID.trim();
		    strReMark = strReMark.trim();   
		     
		    // The handle was closed above, and updateBindInfo opens its own. It rewrites the first
		    // row's deviceid and remark.
		    insert = updateBindInfo(tmpId,tmpMac,tmpMark);
		    return insert;
		}
	 }
	 
	 public String getBindInfo(BlueOpenHelper valBlueHelper)
	 {
		 String resStr = "";
		 if(valBlueHelper == null) return resStr;
		 SQLiteDatabase db = valBlueHelper.getWritableDatabase();
		 Cursor cursor = db.query("devbind",
					new String[]{"_id","deviceid","remark"}, 
					null,null, 
					null,null, "_id");
		int tmpCount = cursor.getCount();
		if(tmpCount == 0)
		{
			cursor.close();
			db.close();
			return resStr;
		}
		
		int rowCount = cursor.getCount();
		if (rowCount > 1) {
		}
		int idIndex = cursor.getColumnIndex("_id");
		int deviceIDIndex = cursor.getColumnIndex("deviceid");
		int reMarkIndex = cursor.getColumnIndex("remark");
		
	    for (cursor.moveToFirst(); !cursor.isAfterLast();)
	    {
	    	int tmpId = cursor.getInt(idIndex);
	    	String strDeviceID  = cursor.getString(deviceIDIndex);
	    	String strReMark  = cursor.getString(reMarkIndex).trim();
	    	// The stored device is returned only when the first row's remark is exactly "1" after
	    	// trimming. Any other remark gives "".
	    	if(strReMark.equals("1")) resStr = strDeviceID;
			break;
	    }
	    cursor.close();
	    db.close();   
		return resStr;
	 }
	 
	 public boolean updateBindInfo(int valId,String devMac,String reMark) {
		 String[] textArray = new String[3];
		 SQLiteDatabase db = blueHelper.getWritableDatabase();
		 int updatecout = 0;
		  Cursor cursor = db.query("devbind",
					new String[]{"_id","deviceid","remark"},//查询的列
					"_id=?",new String[]{valId + ""},//查询条件
					null, null, null);  
		  int tmpCount = cursor.getCount();
			// A missing _id returns false without updating anything.
			if(tmpCount == 0)
			{
				cursor.close();
				db.close();
				return false;
			}
			cursor.moveToFirst();
			
			textArray[0] = cursor.getString(0);
			textArray[1] = cursor.getString(1);
			textArray[2] = cursor.getString(2);
			cursor.close();  
			
			int tmpID = valId;
			
			ContentValues values  = new ContentValues();
			values.put("deviceid", devMac);
			values.put("remark",   reMark);
			updatecout = db.update("devbind", values, "_id=?", 
						new String[]{tmpID+""});
			db.close();  
			// update returns the number of changed rows, so 0 means nothing matched the id.
			if(updatecout >= 1) return true;
			return false;
	 }
	 
	 private String getDateTimeStr()
	 {
		 Calendar calendar = Calendar.getInstance();  
		 Date nowDate   =   calendar.getTime();  
	     SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");      
	     String tmpDateStr = simpleDateFormat.format(nowDate);  
	     return tmpDateStr;	 
	}
	 
	 public boolean updateLogname(String valName,String reMark) {
		 String pname = "isalun";
		 String[] textArray = new String[4];
		 SQLiteDatabase db = blueHelper.getWritableDatabase();
		 int updatecout = 0;
		 // SQLite column names are case-insensitive, so ParaName matches the paraname column.
		 String sql = " ParaName = ? ";
		  Cursor cursor = db.query("userpara",
					new String[]{"_id","paraname","paravalue","remark"},//查询的列
					sql,new String[]{pname},//查询条件
					null, null, "_id");  
		  
		  int tmpCount = cursor.getCount();
		  // Upsert of the single isalun parameter row: insert it when absent, otherwise update the
		  // first matching row by _id.
		  if(tmpCount == 0)
			{
				cursor.close();
				
				ContentValues values = new ContentValues();
				values.put("paraname",pname);
				values.put("paravalue",valName);
				values.put("remark",reMark);
				long code = db.insert("userpara", "_id", values);
				db.close();
				if (code==-1) return false;
				else return true;
			}
		  
		    int idIndex = cursor.getColumnIndex("_id");
		    cursor.moveToFirst();
		    int tmpID   = cursor.getInt(idIndex);
		    textArray[0] = cursor.getString(0);
		    textArray[1] = cursor.getString(1);
		    textArray[2] = cursor.getString(2);
		    textArray[3] = cursor.getString(3);
		    cursor.close();
		     
		    ContentValues values  = new ContentValues();
			// The existing paraname is written back unchanged, and only the value and remark are
			// replaced.
			values.put("paraname", textArray[1]);
			values.put("paravalue",  valName);
			values.put("remark",   reMark);
			updatecout = db.update("userpara", values, "_id=?", 
						new String[]{tmpID+""});
			db.close();  
			if(updatecout >= 1) return true;
			return false;	 
	 }
	 
	// 获取设置参数
	public String getLogname(BlueOpenHelper valBlueHelper)
	{
		 String resStr = "";
		 if(valBlueHelper == null) return resStr;
		 String pname = "isalun";
		 // valBlueHelper is only checked for null. The query itself uses the blueHelper field.
		 SQLiteDatabase db = blueHelper.getWritableDatabase();
		 String sql = " ParaName = ? ";
		 Cursor cursor = db.query("userpara",
					new String[]{"_id","paraname","paravalue","remark"},//查询的列
					sql,new String[]{pname},//查询条件
					null, null,"_id");
		   
		int tmpCount = cursor.getCount();
		if(tmpCount == 0)
		{
			cursor.close();
			db.close();
			return resStr;
		}
		
		int rowCount = cursor.getCount();
		if (rowCount > 1) {
		}
		int idIndex = cursor.getColumnIndex("_id");
		int ParaValueIndex = cursor.getColumnIndex("paravalue");
		int reMarkIndex = cursor.getColumnIndex("remark");
		 
	    cursor.moveToFirst();
	    int tmpId = cursor.getInt(idIndex);
    	String strParaValue  = cursor.getString(ParaValueIndex);
	    String strReMark  = cursor.getString(reMarkIndex).trim();
	    	// The stored value is used only when the remark is "1". Otherwise resStr stays "" and
	    	// still goes through EndeCode.decode.
	    	if(strReMark.equals("1")) resStr = strParaValue;
			
	    cursor.close();
	    db.close();   
	    resStr = EndeCode.decode(resStr);
	    
		return resStr;
	}
	 
	 private String getDateStamp()
	 {
		 Calendar calendar = Calendar.getInstance();  
		 Date nowDate   =   calendar.getTime();  
	     // The result is 14 fixed-width digits in local time. Plain string ordering of these
	     // stamps matches time order, which the TimeStamp desc sort in ishasuser depends on.
	     SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyyMMddHHmmss");      
	     String tmpDateStr = simpleDateFormat.format(nowDate);  
	     return tmpDateStr;
	}	 
	 
	 public static int strLength(String value) {  
		  int valueLength = 0;  
		  // Each single character in the range U+0391 to U+FFE5 counts 2, and every other
		  // character counts 1. For example "张3" gives 2 + 1 = 3.
		  String chinese = "[\u0391-\uFFE5]";  
	       
		   for (int i = 0; i < value.length(); i++) {  
		    /* 获取一个字符 */  
		    String temp = value.substring(i, i + 1);  
		    /* 判断是否为中文字符 */  
		    if (temp.matches(chinese)) {  
		     /* 中文字符长度为2 */  
		     valueLength += 2;  
		    } else {  
		     /* 其他字符长度为1 */  
		     valueLength += 1;  
		    }  
		   }  
		  return valueLength;  
	 }

	    public boolean insertUser(String[] strArray) {
	      	
	        SQLiteDatabase db = blueHelper.getWritableDatabase();
	        String tmpName = strArray[1];
	        tmpName = tmpName.trim();
	        Cursor cursor = db.query("userlist",
	    				new String[]{"proxyname","testername","phonenumber","truename","usersex","address","timestamp","remark"},//查询的列
	    				"testername=?",
	    				new String[]{tmpName + ""},//查询条件
	    				null, null, null);
	    		
	    		// A row with the same server-assigned name counts as already saved and returns
	    		// true, so the insert is skipped.
	    		if(cursor.getCount()>0) 
	    		{
	    			cursor.close();
	    			db.close();
	    			return true;
	    		}
	    		cursor.close();
	        
	        ContentValues values = new ContentValues();
	        values.put("proxyname",strArray[0]);
	        values.put("testername",strArray[1]);
	        values.put("phonenumber",strArray[2]);
	        values.put("truename",strArray[3]);
	        values.put("usersex",strArray[4]);
	        values.put("address",strArray[5]);
	        values.put("timestamp",strArray[6]);
	        values.put("remark",strArray[7]);
	        long code = db.insert("userlist", "_id", values);
	        db.close();
	        
            if(code == -1) {
            	// This method runs on the UI thread in userReg, so the toast can be shown directly
            	// here.
            	Toast.makeText(this, "保存数据失败!", Toast.LENGTH_LONG).show();  
            	return false; 
            }else return true;	         
	    }
	 
	 public String getrspdata(String valUsermsg)
	 {
		String strRes = "";
		 try {
	 			JSONObject jsonObject = new JSONObject(valUsermsg);
				
	 			boolean succ = jsonObject.getBoolean("result");
	 			// msg is read only to require that key. A missing msg, data or result throws
	 			// JSONException, which returns "".
	 			jsonObject.getString("msg");
	 			String tmpStr = jsonObject.getString("data");
	 			
	 			// For {"result":true,"msg":"ok","data":" u1 "} this returns "u1". When result is
	 			// false it returns "".
	 			if(succ) strRes = tmpStr.trim();
		 } catch (JSONException e) {return strRes;} 
		 return strRes;
	 }
	 
	 // 判断网络是否合法
	 public boolean isNetworkAvailable(Activity activity) {
	    Context context = activity.getApplicationContext();
	    // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
	    ConnectivityManager connectivityManager = (ConnectivityManager) context
	       .getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivityManager == null) { return false; } else 
	    { // 获取网络连接管理的对象
		    // Any one network in the CONNECTED state is enough. A null array or no connected entry
		    // gives false.
		    NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		    if (info != null) {
		   // 判断当前网络是否已经连接
			   for (int i = 0; i < info.length; i++) {
				   if (info[i].getState() == NetworkInfo.State.CONNECTED) return true;
			   }
		   }
	    }
	    return false;
	}
	 
	 public boolean ishasuser(String valnames,String valphones) {
		 boolean fgres = true;
		 // With no helper, the user is reported as existing, which stops userReg before any
		 // network call.
		 if(blueHelper == null) return fgres;
		 SQLiteDatabase db = blueHelper.getWritableDatabase();
		 fgres = true;
			String sql = " TrueName = ? and PhoneNumber = ? and ProxyName = ? ";
			Cursor cursor = db.query("userlist",
						new String[]{"_id","proxyname","testername","phonenumber","truename","usersex","address","timestamp","remark"},//查询的列
						sql,
						new String[]{valnames,valphones,mUserName},//查询条件
						null, null, " TimeStamp desc ");   
			// Only the row count matters here. The column list and the TimeStamp ordering do not
			// change the answer.
			if(cursor.getCount() == 0)
			{
				fgres = false;
			}
			cursor.close();
			db.close();
		 return fgres;
	}   
}
