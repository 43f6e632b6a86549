/*
 * Shows a grid menu of measurement types and opens the matching monthly detail screen, passing on
 * the device address this screen was started with. onCreate fills nine grid cells, of which only
 * the first two carry an image and label. ItemClickListener maps a clicked label to a type code
 * and picks which screen to start.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.zh.isawua.le.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreActivity extends Activity {
	// 关闭布局
	private Button buttonexit;
	private Button buttontest;

	private GridView gridview;
	private String mDeviceAddress;
	/**
	 * Same key text as in ListDetailActivity, so the screens started from here find the address
	 * under it.
	 */
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more);	
		 
	      Intent intent = getIntent();
	     mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
	     
	      
		// 关闭页面
		buttonexit = (Button) findViewById(R.id.Btnreturn);
		buttonexit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 定义GridView的Adapter和对应的OnItemClickListener
		gridview = (GridView) findViewById(R.id.gridView1);
        //创建一个List对象，List对象的元素是Map
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();

        //将数据转换放入List集合对象
        for(int i=0;i<9;i++)
        {
            //创建一个Map对象
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Only cells 0 and 1 get data. The other seven maps stay empty, so those cells show
            // nothing and clicking them starts nothing.
            if(i==0)
            {
                map.put("ItemImage", R.drawable.ns_80);//添加图像资源的ID
                map.put("ItemText", "血尿酸");//添加ItemText
            }
            else if(i==1)
            {
                map.put("ItemImage", R.drawable.nt_80);//添加图像资源的ID
                map.put("ItemText", "尿尿酸");//添加ItemText
            }
            lstImageItem.add(map);
        }
		
		// SimpleAdapter binds each map's ItemImage and ItemText to the image and text views of the
		// item layout, pairing the key array and the id array by position.
		SimpleAdapter saImageItems=new SimpleAdapter(this,
				lstImageItem,//数据来源
			    R.layout.item,//每一个Grid的布局
			    //动态数组中的数据源的键对应到定义布局的view中
				new String[]{"ItemImage","ItemText"},
				new int[]{R.id.itemimage101,R.id.itemtext101});

		gridview.setAdapter(saImageItems);
		gridview.setOnItemClickListener(new ItemClickListener());  
	}
	
	/*
	 * 点击选择
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Reads the clicked cell's map back from the adapter and turns its label into a type code:
		 * the label in cell 1 gives "7" and the one in cell 0 gives "3". The title becomes the
		 * label. Only a non-empty type starts a screen, with "5" going to registration and any
		 * other code to the detail list.
		 */
		public void onItemClick(AdapterView<?> arg0,View arg1,int arg2,long arg3) {
			//在本例中arg2=arg3
            HashMap<String, Object> item=(HashMap<String, Object>) arg0.getItemAtPosition(arg2);
            //显示所选Item的ItemText                
            String strTest=(String)item.get("ItemText");
            String strType="";
            if (strTest!=null)
            {
              strTest=strTest.trim();
              if (strTest.equals("尿尿酸"))
            	  strType="7";
              else if (strTest.equals("血尿酸"))
            	  strType="3";
              
              MoreActivity.this.setTitle(strTest);
              
              if (strType.length()>0)
              {
                 if (strType.equals("5"))
                   userRegister(strType);
                 else
                   findListDetail(strType);	  
              }
              
            }
		}
	}

	/**
	 * Opens ListActivity with the type and device address under the same keys the detail screen
	 * reads.
	 */
	private void findList(String strType){
		Intent intent = new Intent(this,
				ListActivity.class);
		intent.putExtra("1", strType);
		intent.putExtra(EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
		startActivity(intent);
	}
	
	private void findListDetail(String strType){
		Intent intent = new Intent(this,
				ListDetailActivity.class);
		intent.putExtra("1", strType);
		intent.putExtra(EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
		startActivity(intent);
	}
	
	/**
	 * Opens UserRegisterActivity, passing only the device address.
	 */
	private void userRegister(String strType){
		Intent intent = new Intent(this,
				UserRegisterActivity.class);
		intent.putExtra(EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
		startActivity(intent);
	}
}//end MoreActivity class
