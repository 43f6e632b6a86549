/*
 * Runs a login screen that checks a user name and password against a server, stores the logged-in
 * name (encoded by EndeCode) in a local SQLite parameter row, and then opens MainMenu. On resume
 * it can skip the form: if a stored name exists and the launch extra is not "1", it shows the
 * loading layout and forwards after one second. After an interactive login it fetches the user's
 * list of testers from the server and caches it in the userlist table, telling MainMenu whether
 * more pages exist. sendInfo posts the oldest queued measurement row and deletes it once the
 * server accepts it. Every HTTP call runs synchronously on the calling thread, and the int fields
 * logstate, runone and dochk coordinate the click handlers, onResume and usermain.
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
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends Activity {

	/**
	 * Filled from the DEVICE_ADDRESS extra; the value "1" makes onResume always show the login
	 * form, and userRegister clears it so a later resume may auto-login.
	 */
	private String mDeviceAddress = "";//固件设备地址
	/**
	 * Set to 1 by the login click handler while an attempt runs, and reset to 0 on every exit path
	 * of userLogin and in onResume, so extra taps during a blocking login are ignored.
	 */
	private int logstate=0;
	/**
	 * 0 until onResume has tried auto-login once; userRegister sets it back to 0 so returning from
	 * registration tries again.
	 */
	private int runone=0;
	/**
	 * Set to 1 only by a successful interactive login; usermain fetches the tester list only in
	 * that case, so the delayed auto-login path never fetches.
	 */
	private int dochk=0;

	
	/**
	 * Plain, unencoded user name; used as the ProxyName key for cached testers and as the guard in
	 * getUserList and hasuserdata.
	 */
	private String mUserName="";//代测人名

	
	/**
	 * Sent as PageSize and used as the divisor that turns the server's record total into a page
	 * count.
	 */
	private int pageSize = 10;
	/**
	 * Only read in the shown code, so only page 1 is requested.
	 */
	private int pageIndex = 1;
	/**
	 * Page count from the last tester-list response; for example a total of 23 gives (23+10-1)/10
	 * = 3.
	 */
	private int pagesum=1;
	
	/**
	 * Every database method here opens its own connection through this helper and closes it when
	 * done.
	 */
	BlueOpenHelper blueHelper;

	/**
	 * Each endpoint is the base from the isaw.server system property, or a built-in default,
	 * followed by an API path.
	 */
	String urlLogPost=System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/userua2login";
	String urlPost=System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/Transmits";//上传数据
	String urlgetuauserPost=System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/gnua2users";//获取代测人列表

	
	private EditText edit_name;
	private EditText edit_pwd;
	private Button buttonLogin;
	private Button buttonReg;
	private Button buttonexit;
	private LinearLayout mLayt1;
	private LinearLayout mLayt2;
	
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	
	/**
	 * Title removal must precede setContentView, and StrictMode is relaxed before any synchronous
	 * network call can run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        closeStrictMode();
		
		setContentView(R.layout.user_login);
		blueHelper = new BlueOpenHelper(this, "zhly_bledata",null, 2);
		
		Intent intent = getIntent();
		mDeviceAddress=intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        buttonLogin=(Button)this.findViewById(R.id.btn_login);
        buttonReg=(Button)this.findViewById(R.id.button_reg);
        buttonexit=(Button)this.findViewById(R.id.Btnreturn);
        edit_name=(EditText)this.findViewById(R.id.ed_user_name);
        edit_pwd=(EditText)this.findViewById(R.id.ed_user_pwd);
        mLayt1 = (LinearLayout) findViewById(R.id.Layload);
        mLayt2= (LinearLayout) findViewById(R.id.LayLog);
		
		buttonLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 防止重复登录
				if (logstate!=1)
				{
					logstate=1;
					userLogin(); 
				}
			}
        }); 
		
		buttonReg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				userRegister(); 
			}
        }); 

		buttonexit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        }); 
		
		// Starts with the login form visible and the loading layout hidden; onResume may switch
		// them.
		runone=0;
		dochk=0;
		mLayt1.setVisibility(View.GONE);
		mLayt2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Each resume re-enables the login button and decides between showing the form and auto-login.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		logstate=0;
		if ((mDeviceAddress !=null)&& mDeviceAddress.equals("1"))
		{
			
			mLayt1.setVisibility(View.GONE);
			mLayt2.setVisibility(View.VISIBLE);
			
		}else
		{
			// runone limits auto-login to the first resume, so coming back to this screen later
			// shows the form.
			if (runone==0)
			{
				runone=1;
				if  (islogin())
				{
					mLayt2.setVisibility(View.GONE);
					mLayt1.setVisibility(View.VISIBLE);
	
					// Shows the loading layout for one second, then opens the menu and finishes;
					// dochk is still 0 here, so usermain passes "0" without contacting the server.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							usermain();
							
							finish();
						}
					}, 1000);
				}else
				{
					mLayt1.setVisibility(View.GONE);
					mLayt2.setVisibility(View.VISIBLE);
				}
			}else
			{
				mLayt1.setVisibility(View.GONE);
				mLayt2.setVisibility(View.VISIBLE);
			}
		}
		
	}
	

    /**
     * Validates trimmed input, checks connectivity, asks the server, then records the login
     * locally; only when the local write succeeds does it open the menu and close this screen.
     */
    public void userLogin(){  	
    	String tmpUserName=edit_name.getText().toString();
    	String tmpUserPwd =edit_pwd.getText().toString();
    	boolean mflag;
    	
    	// Trimming first means an input of only spaces is reported as empty.
    	tmpUserName=tmpUserName.trim();
    	tmpUserPwd=tmpUserPwd.trim();
    	
    	if (tmpUserName.isEmpty())
    	{
    		Toast.makeText(this, "请输入用户名!", Toast.LENGTH_SHORT).show();
    		logstate=0;
    	}else if (tmpUserPwd.isEmpty())
    	{
    		Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT).show();
    		logstate=0;
    	}else
    	{
    	    boolean netchk= isNetworkAvailable(this);
    	    if (!netchk)
    	    {
	    		Toast.makeText(this, "请先连接网络!", Toast.LENGTH_SHORT).show();
	    		logstate=0;
    	    }else
    	    {
		    	boolean islog=userLogChk(tmpUserName,tmpUserPwd);
	        	if (islog)
	        	{
	        		logstate=0;
	        		String enUname;
	        		// Only the encoded form is stored; islogin decodes it to decide whether
	        		// someone is logged in.
	        		enUname=EndeCode.encode(tmpUserName);
        
		            // Remark "1" marks the stored name as active; getLogname returns the name only
		            // while the remark is "1".
		            mflag= updateLogname(enUname,"1");  
		            if (mflag)
		            {
		            	// mUserName and dochk must be set before usermain, which reads both to
		            	// decide on the tester fetch.
		            	mUserName=tmpUserName;
		            	dochk=1;
		            	usermain();
	
		            	finish();
		            }else
		            {
		            	mUserName="";
		            	dochk=0;
	        			Toast.makeText(this, "登录失败!", Toast.LENGTH_LONG).show();
		            }
	
	        	} else
	        	{
	        		logstate=0;
	        		Toast.makeText(this, "登录失败!", Toast.LENGTH_SHORT).show();
	        	}
    	    }
    	}
    }
    
	
	/**
	 * Sends UserName and UserPwd as a UTF-8 form POST with 5000 ms connect and read timeouts; the
	 * result is true only for HTTP 200 with a body containing "true", and any exception yields
	 * false.
	 */
	private boolean userLogChk( String valUserName,String valUserPwd) {
		boolean flag=false;
		// 创建HttpPost对象
		HttpPost httpPostRequest = new HttpPost(urlLogPost);

		
		// 设置请求参数项
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("UserName", valUserName));
		httpParams.add(new BasicNameValuePair("UserPwd", valUserPwd));
		
		HttpClient client = new DefaultHttpClient();

		client.getParams().setParameter("http.connection.timeout", 5000);
        client.getParams().setParameter("http.socket.timeout", 5000);       

        try {
			httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams,"UTF-8"));
			
			HttpResponse httpResponse = client.execute(httpPostRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) 
			{
				String result = EntityUtils.toString(httpResponse.getEntity());
				flag=result.contains("true");
			}else
			{
				flag=false;
			}
		} catch (Exception e) {
			flag = false;
		} 		
		// Reached on both success and failure paths because the catch swallows the exception, so
		// the client is shut down either way.
		client.getConnectionManager().shutdown();
		return flag;
	}	

	
	/**
	 * The policy uses penaltyLog only, so violations, network access on the main thread included,
	 * are logged instead of stopping the app; the blocking HTTP calls in this class depend on
	 * that.
	 */
	public static void closeStrictMode(){
		// 只记录违规，允许在主线程中访问网络
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
	                .detectAll()   //detect everything potentially suspect
	                .penaltyLog()
	                .build());
	}
	
    /**
     * Returns true as soon as any network reports CONNECTED; a missing service, a null array or an
     * empty array all give false.
     */
    public boolean isNetworkAvailable(Activity activity)
    {
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
        {
            return false;
        } else
        {
            // 获取NetworkInfo对象
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

            if (networkInfo != null && networkInfo.length > 0)
            {
                for (int i = 0; i < networkInfo.length; i++)
                {
                    // 判断当前网络状态是否为连接状态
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
	 * Upserts the single "isalun" row in userpara: inserts it when absent, otherwise updates the
	 * first match by _id; returns true when the insert id is not -1 or at least one row was
	 * updated.
	 */
	public boolean updateLogname(String  valName,String reMark)
	{		
		boolean mflag;
		String pname="isalun";	
		int mid = 0;
		String[] mUserDevice = new String[4];
		
		SQLiteDatabase db = blueHelper.getWritableDatabase();
	    
		//开始查询数据
		Cursor c = db.query("userpara", new String[]{  
                "_id","paraname","paravalue","remark"  
                },  
                " ParaName = ? ", 
                new String[]{pname},  
                null,  
                null, 
                "_id");// 排序 
		
		if (c.getCount() == 0)// 没有发现该参数
		{
			// 关闭游标
			c.close();
        	ContentValues values = new ContentValues();  
           
        	values.put("paraname",pname); 
        	values.put("paravalue",valName);
        	values.put("remark",reMark);
     
    		long num = db.insert("userpara", "_id", values);  
    		db.close();
    		mflag = (num != -1);
		} else  // 数据库中已有该参数
		{
			
			// Rows are ordered by _id, so with duplicates only the lowest _id row is updated.
			int idIndex = c.getColumnIndex("_id");
            c.moveToFirst();
            mid = c.getInt(idIndex);

            // Values are read by position, which matches the projection order _id, paraname,
            // paravalue, remark.
            mUserDevice[0]=c.getString(0);  
            mUserDevice[1]=c.getString(1);  
            mUserDevice[2]=c.getString(2);  
            
            mUserDevice[3]=c.getString(3); 
            
			// 关闭游标
			c.close();
        	ContentValues cv = new ContentValues();  
            
        	// paraname is written back with its existing value; only paravalue and remark change.
        	cv.put("paraname",mUserDevice[1]);  
        	
        	cv.put("paravalue",valName);
        	cv.put("remark",reMark);
     
    		int num = db.update("userpara", cv, "_id=?", new String [] {Integer.toString(mid)});//返回修改了几条数据  
    		
    		db.close();
    		mflag = (num >= 1);

		}
		return mflag;
	}

	/**
	 * True when the decoded stored name has any characters; getLogname supplies the encoded value,
	 * or "" when no active row exists.
	 */
	private boolean islogin() {
		String tmpName;
		String decodedName;
		boolean ret;
		
		tmpName=getLogname(blueHelper);
		decodedName=EndeCode.decode(tmpName);

		if (decodedName.length()>0)
		{
			ret=true;
		}else
		{
			ret=false;
		}
		return ret;
	}
	
	/**
	 * The helper argument is only null-checked; the query runs on the blueHelper field. Returns
	 * paravalue of the first "isalun" row when its trimmed remark is "1", otherwise "".
	 */
	public String getLogname(BlueOpenHelper helper) {
		String resStr = "";
		String strParaValue;
		String strReMark;

		if (helper != null) {
			
			String pname = "isalun";
			SQLiteDatabase db = blueHelper.getWritableDatabase();
			// 开始查询数据
			Cursor c = db.query("userpara", new String[] { "_id",
					"paraname", "paravalue", "remark" }, " ParaName = ? ",
					new String[] { pname }, null, null, "_id");// 排序
			if (c.getCount() == 0)// 当前数据库没有数据
			{
				// 关闭游标
				c.close();
				db.close();
				
			} else {// 当前数据库中有数据
				int result = c.getCount();
				
				int idIndex = c.getColumnIndex("_id");
				int ParaValueIndex = c.getColumnIndex("paravalue");
				int reMarkIndex = c.getColumnIndex("remark");

				c.moveToFirst();

				int tmpID = c.getInt(idIndex);
				strParaValue = c.getString(ParaValueIndex);
				strReMark = c.getString(reMarkIndex);
				// Trimming lets a remark such as "1 " still count as active.
				strReMark=strReMark.trim();
				if (strReMark.equals("1"))
				{
					resStr=strParaValue;
				}
				// 关闭游标
				c.close();
				
				db.close();
			}
		}
		
		return resStr;
	}
	
	/**
	 * When a network is up, copies the lowest-_id row of blesenddata, closes the database, posts
	 * the row and deletes it on success; only one row goes per call, so draining the queue takes
	 * repeated calls.
	 */
	public void sendInfo( BlueOpenHelper helper) {

		String strID;
	    String strDeviceID; 
	    String strDataTypeID;
	    String strDataValue;
	    String strUnits; 
	    String strTimeStamp; 

	    String strTimeType;
	    String strDataSource;
	    
	    String strReMark; 
	    String strProxyName;
	    int tmpID;
	    
		if (helper != null) {
			
			boolean rettmp=isNetworkAvailable(this);
			
			if (rettmp)
			{
			SQLiteDatabase db = helper.getWritableDatabase();
			// 开始查询数据
			Cursor c = db.query("blesenddata",
					new String[] { "_id", "deviceid", "datatypeid",
							"datavalue", "units", "timestamp","timeType","dataSource","sendcount","remark","proxyname" }, null, null, null, null,
					"_id");// 排序
			if (c.getCount() == 0)// 当前数据库没有数据
			{
				// 关闭游标
				c.close();
				db.close();
			} else {// 当前数据库中有数据
				int result = c.getCount();
				
				// 每次只上传一条
				if (result>1)
				{
					// Caps the batch at one row, so sDataList holds at most one row of 11 columns
					// in projection order.
					result=1;
				}
				String[][] sDataList = new String[result][11];
				
				int idIndex = c.getColumnIndex("_id");
				int deviceIDIndex = c.getColumnIndex("deviceid");
				int dataTypeIDIndex = c.getColumnIndex("datatypeid");
				int dataValueIndex = c.getColumnIndex("datavalue");
				int unitsIndex = c.getColumnIndex("units");
				
				int timeStampIndex = c.getColumnIndex("timestamp");
				
				int timeTypeIndex = c.getColumnIndex("timeType");
				int dataSourceIndex = c.getColumnIndex("dataSource");
				
				int sendCountIndex = c.getColumnIndex("sendcount");
				int reMarkIndex = c.getColumnIndex("remark");
				int proxyNameIndex = c.getColumnIndex("proxyname");
				c.moveToFirst();
				
				int ipos=0;
				
				if (!c.isAfterLast()) {
					
					tmpID = c.getInt(idIndex);
					strDeviceID = c.getString(deviceIDIndex);
					strDataTypeID = c.getString(dataTypeIDIndex);
					strDataValue = c.getString(dataValueIndex);
					strUnits = c.getString(unitsIndex);
					strTimeStamp = c.getString(timeStampIndex);
					String strSendCount = c.getString(sendCountIndex);
					strReMark = c.getString(reMarkIndex); 
					strProxyName=c.getString(proxyNameIndex);
					
					strTimeType = c.getString(timeTypeIndex);
					strDataSource = c.getString(dataSourceIndex);
					
					// A null dataSource is sent as "0", and a null proxyname falls back to the
					// row's remark value.
					if ((strDataSource==null))
					{
						strDataSource="0";
					}
					
					if ((strProxyName==null))
					{
						strProxyName=strReMark;
					}
					sDataList[ipos][0] = Integer.toString(tmpID);
					sDataList[ipos][1] = strDeviceID;
					sDataList[ipos][2] = strDataTypeID;
					sDataList[ipos][3] = strDataValue;
					sDataList[ipos][4] = strUnits;
					sDataList[ipos][5] = strTimeStamp;
					
					sDataList[ipos][6] = strTimeType;
					sDataList[ipos][7] = strDataSource;
					
					sDataList[ipos][8] = strSendCount;
					sDataList[ipos][9] = strReMark;
					sDataList[ipos][10] = strProxyName;

				}
				// The cursor and database are closed before the upload, so no connection stays
				// open during the HTTP call.
				c.close();
				db.close();
				
				for (int i=0;i<result;i++)
				{
					try
					{
						strID= sDataList[i][0]; 
						strDeviceID= sDataList[i][1]; 
						strDataTypeID= sDataList[i][2];
						strDataValue= sDataList[i][3];
						strUnits= sDataList[i][4];
						strTimeStamp= sDataList[i][5];

						strTimeType= sDataList[i][6];
						strDataSource= sDataList[i][7];
						
						String strSendCount= sDataList[i][8]; 
						strReMark= sDataList[i][9];
						strProxyName= sDataList[i][10];
						if (strID!=null)
						{
							if (strID.length()>0)
							{
								// A non-numeric id throws into the catch, which returns and leaves
								// the row queued.
								tmpID= Integer.parseInt(strID);
								
								boolean upState = upLoadData(strDeviceID,strDataTypeID,strDataValue,strUnits,strTimeStamp,strTimeType,strDataSource,strReMark,strProxyName);
								
								if (upState)
								{
									 
							    	// Rows are deleted only after the server accepts them; failed
							    	// uploads stay for the next call.
							    	deleteContact(tmpID);
								}
								
							}
						}
					} catch (Exception e) {
						return;
					}

				}

			}
		}
		}
	}
	
	// 上传一条测量数据，服务器返回包含true时为成功
	private boolean upLoadData(String valDeviceID,String valTypeID,String valDataValue,String valUnits,
			String valTimeStamp,String valTimeType,String valDataSource,String valName,String valProName)  {
		// Posts the row as a UTF-8 form with 5000 ms timeouts; sendInfo passes the row's remark as
		// UserName and the proxy name as ProUserName, and success means HTTP 200 with "true" in
		// the body.
		boolean flag=false;
		
	    boolean netchk=true;
	    netchk=isNetworkAvailable(this);
	    if (!netchk)
	    {
    		flag=false;
	    }else
	    {
			// 创建HttpPost对象
			HttpPost httpPostRequest = new HttpPost(urlPost);
			
			// 设置请求参数项
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("DeviceID",valDeviceID)); 
			httpParams.add(new BasicNameValuePair("DataTypeID",valTypeID));
	    	httpParams.add(new BasicNameValuePair("DataValue", valDataValue));
	    	httpParams.add(new BasicNameValuePair("Units", valUnits));
	    	httpParams.add(new BasicNameValuePair("TimeStamp", valTimeStamp));
			httpParams.add(new BasicNameValuePair("TimeType",valTimeType)); 
			httpParams.add(new BasicNameValuePair("DataSource",valDataSource));
	    	httpParams.add(new BasicNameValuePair("UserName", valName));
	    	
	    	httpParams.add(new BasicNameValuePair("ProUserName", valProName));
	
			HttpClient client = new DefaultHttpClient();

			client.getParams().setParameter("http.connection.timeout", 5000);
			client.getParams().setParameter("http.socket.timeout", 5000);     
			
			try {
				httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams,"UTF-8"));//设置HttpPost请求参数
	
			    HttpResponse httpResponse = client.execute(httpPostRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) 
					{
						String result = EntityUtils.toString(httpResponse.getEntity());
						flag=result.contains("true");
					}else
					{
						flag=false;
					}
			} catch (Exception e) {
				flag = false;
			}
			client.getConnectionManager().shutdown();
		}
		return flag;
	}

	/**
	 * Removes the blesenddata row with the given _id, using its own short-lived connection.
	 */
	public void deleteContact(int id)
	{
		SQLiteDatabase bakDB = blueHelper.getWritableDatabase();
		bakDB.delete("blesenddata", "_id=?", new String[] { id+"" });
		bakDB.close();
	}

	
	/**
	 * Clearing mDeviceAddress and runone lets onResume attempt auto-login after the user returns
	 * from registration.
	 */
	private void userRegister() {
		mDeviceAddress = "";
		runone=0;
		
		Intent intent = new Intent(this, UserRegisterActivity.class);

		startActivity(intent);
	}	
	
	/**
	 * The extra under key "0" becomes "1" only after an interactive login, when no testers are
	 * cached for the user and the server reports more than one page; for example, 23 testers give
	 * 3 pages and "1", while 8 give 1 page and "0".
	 */
	private void usermain() {
		String strDwfg="0";

		
		if (dochk==1)
		{
			strDwfg="0";
			boolean leadcur=hasuserdata();
			if (!leadcur)
			{
				getuserMsg(mUserName,pageIndex);
				if (pagesum>1)
				{
					strDwfg="1";
				}
			}
		}
		Intent intent = new Intent(this, MainMenu.class);

		intent.putExtra("0", strDwfg);
		
		startActivity(intent);
	}
	
	/**
	 * Gives a 14-digit local-time stamp, so string order matches time order for the TimeStamp sort
	 * in userlist queries.
	 */
	private String getDateStamp()
	{
		Calendar c = Calendar.getInstance();

		Date nowDate = c.getTime();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");  
		
		String tmpDateStr = simpleDateFormat.format(nowDate);
		
		return tmpDateStr;
	}
	
	//获取下属代测人信息 正确返回true，并写入数据库，错误返回false
	private boolean getuserMsg(String valUserName,int valPageno) {
		// An empty name or no network returns false without any request; otherwise it posts the
		// user name, the fixed UserType and PwdChk values, the page size and the page number.
		boolean flag=false;
	    if (valUserName.length()==0)
	    {
			flag = false;
	    }else if (!isNetworkAvailable(this))//判断当前网络是否已经连接
	    {
	    	flag=false;
	    }else
	    {
	    	String tmpPW="PWD_CHK_PLACEHOLDER";
	    	
			// 创建HttpPost对象
			HttpPost httpPostRequest = new HttpPost(urlgetuauserPost);
			
			// 设置请求参数项
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("UserName",valUserName));
			httpParams.add(new BasicNameValuePair("UserType","75"));
			httpParams.add(new BasicNameValuePair("PwdChk",tmpPW));
			httpParams.add(new BasicNameValuePair("PageSize",Integer.toString(pageSize)));
			httpParams.add(new BasicNameValuePair("PageNo",Integer.toString(valPageno)));
			
			HttpClient client = new DefaultHttpClient();
			
			client.getParams().setParameter("http.connection.timeout", 5000);
			client.getParams().setParameter("http.socket.timeout", 5000); 

			try 
			{
				httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams,"UTF-8"));//设置HttpPost请求参数
	
				HttpResponse httpResponse = client.execute(httpPostRequest);
				
				if (httpResponse.getStatusLine().getStatusCode() == 200) 
				{
						String result = EntityUtils.toString(httpResponse.getEntity());
						if (result.contains("true"))
						{
							// Rows are cached from the same response before the flag is set with
							// the same substring test.
							getUserList(result);
						}
						flag=result.contains("true");
				} else 
				{
						flag = false;
				}
			} catch (Exception e) 
			{
				flag = false;
			} 
			client.getConnectionManager().shutdown();
	    }
		return flag;
	}	
	
	/**
	 * Expects JSON with a boolean "result", a total count in "msg" and a "data" array; a missing
	 * key throws JSONException, which is swallowed, and rows already inserted stay in the table.
	 */
	public void getUserList(String valUsermsg) {
	    boolean succ;
	    String msg;
	 
		if (mUserName.length()==0) return;
	    
	    String strProName=mUserName;
	    String	strUserName;
	    String	strMobile;
	    String	strTrueName;
	    String	strAddr;
	    String strStamp=getDateStamp();
	    
		try {
	         JSONObject jsonObject = new JSONObject(valUsermsg);  
	         succ = jsonObject.getBoolean("result");
	         
	         msg=jsonObject.getString("msg");
	         
	         JSONArray jsondata = jsonObject.getJSONArray("data");  
	         if (succ)//查询到有下属代测人
	         {
	        	 
	        	 // msg为记录总数，换算成页数
	        	 if (msg!=null)
	        	 {
	        		 if (msg.length()>0)
	        		 {
		        		 try
		        		 {
		        			 pagesum=Integer.parseInt(msg);
		        			 // Clamps the total before the ceiling division, so 0 or a negative
		        			 // total gives one page; a non-numeric msg also leaves pagesum at 1.
		        			 if (pagesum<1)
		        			 {
		        				 pagesum=1;
		        			 }
		        			 pagesum=(pagesum+pageSize-1)/pageSize;
		        		 } catch (Exception e)
		        		 {
		        			 pagesum=1;
		        		 }
	        		 }
	        	 }
	        	 
		         for (int i = 0; i < jsondata.length(); i++)  
		         {  
		        	JSONObject jsonObjectRow = jsondata.getJSONObject(i);
		        	 
		        	// Slot layout expected by insertUser: 0 proxy name, 1 user name, 2 mobile, 3
		        	// true name, 4 sex (empty), 5 address, 6 timestamp, 7 remark (empty).
		        	String BultUserMsg[]=new String[8];
	        	
		        	strUserName=jsonObjectRow.getString("UserName");
		        	strMobile=jsonObjectRow.getString("Mobile");
		        	strTrueName=jsonObjectRow.getString("TrueName");
		        	strAddr=jsonObjectRow.getString("Addr");

		        	strUserName=strUserName.trim();
		        	strMobile=strMobile.trim();
		        	strTrueName=strTrueName.trim();
		        	strAddr=strAddr.trim();
		        	
		        	// Entries whose user name trims to nothing are skipped.
		        	if (strUserName.length()>0)
		        	{
			        	BultUserMsg[0]=strProName;
			        	BultUserMsg[1]=strUserName;
			        	BultUserMsg[2]=strMobile;
			        	BultUserMsg[3]=strTrueName;
			        	BultUserMsg[4]="";
			        	BultUserMsg[5]=strAddr;
			        	BultUserMsg[6]=strStamp;
			        	BultUserMsg[7]="";

			        	insertUser(BultUserMsg);	        	 
		        	}
		         }
	         }
		} catch (JSONException e1) {  
	    } 
		}

	
	/**
	 * Skips entries already cached with the same true name, phone and proxy name and returns true
	 * for them; otherwise inserts all eight fields and returns whether the insert id is not -1.
	 */
	public boolean insertUser(String[] strArray)  {

		String strName;
		String strTrName;
		String strPhone;
		String strProName;
		Cursor c;

		SQLiteDatabase db = blueHelper.getWritableDatabase();
	   
        strName=strArray[1];
        strTrName=strArray[3];
        strPhone=strArray[2];
        strProName=strArray[0];
        
        strName.trim();
        strTrName=strTrName.trim();
        strPhone=strPhone.trim();
        strProName=strProName.trim();
		//开始查询数据
		c = db.query("userlist", new String[]{  
                "_id","proxyname","testername","phonenumber","truename","usersex","address","timestamp","remark"  
                },  
                " TrueName = ? and PhoneNumber = ? and ProxyName = ? ", new String[]{strTrName,strPhone,strProName},  
                null,  
                null, 
                " TimeStamp desc ");// 排序  
		
		if (c.getCount() > 0)// 数据库中有数据
		{
			int result = c.getCount();
			//关闭游标
			c.close();

			return true;
		} else// 当前数据库没有数据
		{
			//关闭游标
			c.close();

	        ContentValues values = new ContentValues();  
            values.put("proxyname",strArray[0]);  
            values.put("testername",strArray[1]);  
        	values.put("phonenumber",strArray[2]);  
             
        	values.put("truename",strArray[3]);  
        	values.put("usersex",strArray[4]);  
   
        	values.put("address",strArray[5]); 
        	values.put("timestamp",strArray[6]); 		

        	values.put("remark",strArray[7]);  
             
    		long num = db.insert("userlist", "_id", values);  
    		db.close();
    		boolean mflag = (num != -1);
			return mflag;
		}

	}	
	/**
	 * True when userlist holds any row whose ProxyName equals mUserName; false when the helper is
	 * null or no user name is set.
	 */
	public boolean hasuserdata(){
		Cursor c = null;
		boolean ishas=false;
		int result;
		
		if (blueHelper==null) {return false;}
		
		SQLiteDatabase bakDB = blueHelper.getWritableDatabase();
	    if (mUserName.length()==0)
	    {
	    	
	    }else
	    {
	    	String strQName=mUserName;
	    	
	    	//开始查询数据
			c = bakDB.query("userlist", new String[]{  
	                "_id","proxyname","testername","phonenumber","truename","usersex","address","timestamp","remark"  
	                },  
	                " ProxyName = ? ", new String[]{strQName},  
	                null,  
	                null, 
	                " TimeStamp desc "// 排序
                    );  
	        result = c.getCount();  
	        if (result>0)
	        {
	        	ishas=true;
	        }
			//关闭游标
			c.close();
			bakDB.close();
	    }
		return ishas;
	}	
	
}
