/*
 * Registers a new agent account on the server and signs it in locally. A click on the register
 * button runs userReg, which checks for a name, a password of at least six characters, a matching
 * repeat and a connected network. It then posts the name and password through userRegUp on the
 * calling thread. On success, updateLogname saves the hex-encoded name as the "isalun" row of
 * userpara, the record the login screen reads. A server refusal shows the server's "msg" text when
 * getrspmsg can read one.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zh.isawua.le.R;

import java.util.ArrayList;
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

public class UserRegisterActivity extends Activity {

	/**
	 * 1 while userReg runs; every branch of userReg sets it back to 0, and onResume clears it too.
	 */
	private int logstate=0;
	private String regMsg="";

	BlueOpenHelper blueHelper;

	/**
	 * Server root from the system property "isaw.server", else the built-in default.
	 */
	String urlRegPost=System.getProperty("isaw.server", "http://203.0.113.10:1124") + "/Api/userua2reg";//注册账号

	private EditText edit_name;
	private EditText edit_pwd;
	private EditText edit_pwd2;
	private Button buttonReg;
	private Button buttonexit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must run before any network call: the policy only logs violations, so the blocking post
		// in userRegUp can run from the click handler.
		closeStrictMode();

		setContentView(R.layout.user_register);
		blueHelper = new BlueOpenHelper(this, "zhly_bledata",null, 2);

		edit_name=(EditText)this.findViewById(R.id.editName);
		edit_pwd=(EditText)this.findViewById(R.id.editPassword);
		edit_pwd2=(EditText)this.findViewById(R.id.editPassword2);
		buttonReg=(Button)this.findViewById(R.id.btnReg);
		buttonexit=(Button)this.findViewById(R.id.Btnreturn);

		buttonReg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 防止重复注册
				if (logstate!=1)
				{
					logstate=1;
					userReg();
				}
			}
		});

		buttonexit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		logstate=0;
	}

	public void userReg(){
		String tmpUserName=edit_name.getText().toString();
		String tmpUserPwd =edit_pwd.getText().toString();
		String tmpUserPwd2 =edit_pwd2.getText().toString();

		tmpUserName=tmpUserName.trim();
		tmpUserPwd=tmpUserPwd.trim();
		tmpUserPwd2=tmpUserPwd2.trim();

		if (tmpUserName.isEmpty())
		{
			Toast.makeText(this, "请输入用户名!", Toast.LENGTH_SHORT).show();
			logstate=0;
		}else if (tmpUserPwd.length()<6)
		{
			Toast.makeText(this, "密码不能少于6位!", Toast.LENGTH_SHORT).show();
			logstate=0;
		}else if (!tmpUserPwd.equals(tmpUserPwd2))
		{
			Toast.makeText(this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
			logstate=0;
		}else if (!isNetworkAvailable(this))
		{
			Toast.makeText(this, "请先连接网络!", Toast.LENGTH_SHORT).show();
			logstate=0;
		}else
		{
			// A false result alone does not tell a refusal from a failed connection; regMsg, set
			// only when the server replied 200 without "true", tells them apart.
			boolean isreg=userRegUp(tmpUserName,tmpUserPwd);
			logstate=0;
			if (isreg)
			{
				// 注册成功后按登录方式保存用户名
				String enUname=EndeCode.encode(tmpUserName);
				// Success on the server with a failed local save still shows "注册失败!" and keeps the
				// screen open.
				if (updateLogname(enUname,"1"))
				{
					Toast.makeText(this, "注册成功!", Toast.LENGTH_SHORT).show();
					finish();
				}else
				{
					Toast.makeText(this, "注册失败!", Toast.LENGTH_SHORT).show();
				}
			}else
			{
				String tmpMsgText="注册失败!";
				// With no readable server message, as after a timeout or a non-200 status, the
				// generic text is shown.
				if (regMsg.length()>0) tmpMsgText=regMsg;
				Toast.makeText(this, tmpMsgText, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 提交账号到服务器，返回包含true时为成功，失败时regMsg为服务器的提示
	private boolean userRegUp(String valUserName,String valUserPwd) {
		boolean flag=false;
		// Cleared first, so a message from an earlier attempt never shows for this one.
		regMsg="";
		HttpPost httpPostRequest = new HttpPost(urlRegPost);

		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("UserName", valUserName));
		httpParams.add(new BasicNameValuePair("UserPwd", valUserPwd));

		HttpClient client = new DefaultHttpClient();

		// Connecting and reading each time out after 5000 ms, so a silent server blocks the caller
		// up to that long per step.
		client.getParams().setParameter("http.connection.timeout", 5000);
		client.getParams().setParameter("http.socket.timeout", 5000);

		try {
			// Form fields UserName and UserPwd are URL-encoded as UTF-8, so names such as "新代理"
			// reach the server intact.
			httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams,"UTF-8"));

			HttpResponse httpResponse = client.execute(httpPostRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{
				String result = EntityUtils.toString(httpResponse.getEntity());
				flag=result.contains("true");
				if (!flag)
				{
					regMsg=getrspmsg(result);
				}
			}else
			{
				flag=false;
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	public String getrspmsg(String valUsermsg)
	{
		String strRes = "";
		try {
			JSONObject jsonObject = new JSONObject(valUsermsg);
			// A reply that is not JSON or lacks "msg" gives "", which userReg turns into the
			// generic failure text.
			strRes = jsonObject.getString("msg").trim();
		} catch (JSONException e) {return "";}
		return strRes;
	}

	public static void closeStrictMode(){
		// 只记录违规，允许在主线程中访问网络
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll()   //detect everything potentially suspect
				.penaltyLog()
				.build());
	}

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

			// Any one network in CONNECTED state is enough; a null or empty list counts as
			// offline.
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

	public boolean updateLogname(String valName,String reMark)
	{
		boolean mflag;
		String pname="isalun";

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

		// If the parameter already has a row, the first one by _id is updated; otherwise a new row
		// is inserted. Either way the database is closed before returning.
		if (c.getCount() == 0)// 没有发现该参数
		{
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
			int idIndex = c.getColumnIndex("_id");
			c.moveToFirst();
			int mid = c.getInt(idIndex);
			// Index 1 is paraname in the projection order above, and it is written back unchanged.
			String strParaName = c.getString(1);
			c.close();

			ContentValues cv = new ContentValues();
			cv.put("paraname",strParaName);
			cv.put("paravalue",valName);
			cv.put("remark",reMark);

			int num = db.update("userpara", cv, "_id=?", new String [] {Integer.toString(mid)});//返回修改了几条数据
			db.close();
			mflag = (num >= 1);
		}
		return mflag;
	}
}
