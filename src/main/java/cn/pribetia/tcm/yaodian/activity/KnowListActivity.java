/*
 * Shows a paged list of knowledge entries for the label named in the launching intent's extras.
 * onCreate wires the title bar, search bar and XListView, then threadstart shows a progress dialog
 * and starts a thread that calls getKnowledge for page 1. The reply reaches
 * webserviceKnowledgeHandler on the main thread, which parses the JSON into row maps and builds a
 * new dingadapter and item click listener. Pull-down and load-more both run Refreshload on a
 * thread and send the raw reply to mHandler, which passes it to the adapter's bindlist and
 * advances pagerNumber. The adapter exists only after page 1 arrives, so the scroll listener and
 * mHandler check it for null. Row taps and searches open other activities, carrying knowId, or
 * labelId with keywords.
 */
package cn.pribetia.tcm.yaodian.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.pribetia.tcm.yaodian.adapter.dingadapter;
import cn.pribetia.tcm.yaodian.view.XListView;
import cn.pribetia.tcm.yaodian.view.XListView.IXListViewListener;
import cn.pribetia.tcm.yaodian.constants.Constant;
import cn.pribetia.tcm.yaodian.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowListActivity extends BaseKnowListActivity implements OnClickListener, IXListViewListener {

	private XListView listView;
	/**
	 * Overwritten by the "count" field of each page-1 reply that parses.
	 */
	private int count=15;
	private dingadapter adapter;
	/**
	 * Latest raw reply, overwritten by both handlers; the literal "error" marks a failed request.
	 */
	String knowledgeJsonStr="";
	Handler webserviceKnowledgeHandler;
	private ProgressDialog progressDialog1;
	private Handler mHandler;
	/** 顶部栏控件 **/
	private TextView title,cancleBtn;
	private Button searchBtnB;
	private ImageButton backButton;
	private LinearLayout searchBtn;
	private EditText etSearch;
	private Bundle bundle;
	private String labelId,labelName,messagetype;
	private Toast toast;
	private int totalPage = 0;
	/**
	 * thread1 is reassigned by threadstart and reloadadapter, and thread4 by both pull callbacks,
	 * so each field keeps only the last thread started.
	 */
	private Thread thread1,thread3,thread4;
	
	/**
	 * Highest page shown so far; starts at 1 because getKnowledge loads page 1 first.
	 */
	private int pagerNumber=1;
	Map<Integer,String> map = new HashMap<Integer,String>();

	@Override
	protected void onDestroy() {
		// The null check covers a destroy before threadstart has created the dialog.
		if(progressDialog1!=null){
			progressDialog1.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_know_listview);
		// getExtras returns null when the intent carries no extras, and the getString calls would
		// then throw, so callers must pass messagetype, labelId and labelName.
		bundle = this.getIntent().getExtras();
		messagetype = bundle.getString("messagetype");
		labelId = bundle.getString("labelId");
		labelName = bundle.getString("labelName");
		
		/** 实例化控件 **/
		title = (TextView) findViewById(R.id.mainTitle);
		title.setText(labelName);
		
		/** 返回按钮 **/
		backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		
		searchBtn = (LinearLayout)findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		cancleBtn = (TextView)findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		etSearch = (EditText)findViewById(R.id.etSearch);
		searchBtnB = (Button)findViewById(R.id.searchBtnB);
		searchBtnB.setOnClickListener(this);
		etSearch.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled=false;
				// Only the IME search action is handled; other actions return false and keep their
				// default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					//参数v为事件触发源，这里即取得按钮所在的窗口
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					//隐藏软键盘
					if(inputMethodManager.isActive()){
						inputMethodManager.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 0);
					}
					
					//标题栏滑入动画[top to bottom]
					TranslateAnimation mShowAction=new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f
							);
					mShowAction.setDuration(500);
					
					// The search bar is swapped back for the title bar, which slides down from one
					// own height above over 500 ms.
					findViewById(R.id.searchLayout).setVisibility(View.GONE);
					View titleView = findViewById(R.id.titleLayout);
					titleView.startAnimation(mShowAction);
					titleView.setVisibility(View.VISIBLE);
					
					// The search runs in SearchKnowListActivity; this list itself is not filtered.
					viewSearchKnowListactivity(etSearch.getText().toString());
					
					handled=true;
				}
				return handled;
			}
		});
		
		listView = (XListView) findViewById(R.id.activity_main_listView1);
		/** 设置可以下拉刷新 **/
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setOnScrollListener(new OnScrollListener() {
			/**滚动状态改变时调用**/
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				 if(scrollState == SCROLL_STATE_IDLE){
					 view.getLastVisiblePosition();
					 view.getCount();
				 }
				  
			 	//根据滚动状态切换适配器忙碌标志；第一页到之前还没有适配器
				if (adapter == null) return;
				// A fling marks the adapter busy; when scrolling goes idle the flag is cleared and
				// reloadadapter posts a redraw.
				switch(scrollState){
				case OnScrollListener.SCROLL_STATE_IDLE:
					adapter.setFlagBusy(false);
					reloadadapter();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					adapter.setFlagBusy(false);
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					adapter.setFlagBusy(true);
					break;	
				}
			}
			/**滚动时调用**/
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}

		});
		
		webserviceKnowledgeHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				knowledgeJsonStr = (String) msg.obj;
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				try {
					// An "error" reply skips parsing, so the adapter below is built on an empty
					// list.
					if(!"error".equals(knowledgeJsonStr)){					
						JSONObject labels=new JSONObject(knowledgeJsonStr);
						// A missing key throws JSONException; rows parsed before it stay in list,
						// and the failure toast is shown.
						count = labels.getInt("count");
						JSONArray data = labels.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {// 遍历JSONArray
							JSONObject knowledgeJson=data.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("knowId", 			knowledgeJson.getString("knowId"));
							map.put("title", 				knowledgeJson.getString("title"));	
							map.put("createTime", 			knowledgeJson.getString("createTime"));
							list.add(map);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					toast = Toast.makeText(KnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
				// A new adapter replaces any earlier one each time page 1 arrives, from the first
				// load or from refresh.
				adapter = new dingadapter(//创建listhead
						KnowListActivity.this, 
						list,
						R.layout.activity_know_listview_items,
						new String[] { },
						new int[] {  }
						);
				
				listView.setAdapter(adapter);
				
				//listview的监听事件
				listView.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						
						// The cast needs the item to be a HashMap holding "knowId", as the loop
						// above builds.
						String knowId = (String)((HashMap)listView.getItemAtPosition(position)).get("knowId");
						viewactivity(knowId);
					}
				});
				adapter.notifyDataSetChanged();
				// Closes the dialog opened by threadstart or refresh.
				progressDialog1.dismiss();
				if("error".equals(knowledgeJsonStr)){
					toast = Toast.makeText(KnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};
		
		mHandler = new Handler(){
			 @Override
			public void handleMessage(Message msg) {
			 		knowledgeJsonStr = (String) msg.obj;
			 		// The raw reply, including "error", is passed to the adapter unparsed, once the first
			 		// page has made it; the page number moves on when the page has come, so a failed or
			 		// early one is asked for again. onLoad then stops both pull indicators.
			 		if (adapter != null) {
			 			adapter.bindlist(knowledgeJsonStr);
			 			adapter.notifyDataSetChanged();
			 			if (!"error".equals(knowledgeJsonStr)) {
			 				pagerNumber++;
			 			}
			 		}
					onLoad();
				 if("error".equals(knowledgeJsonStr)){
						toast = Toast.makeText(KnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
						toast.show();
					}
			 }
		 };
		// 开启线程获取知识列表: after the list and its handlers are set, which the loading thread uses
		threadstart();
	}
	/****
	 * 
	 * 跳转到搜索页
	 * */
	 public void viewSearchKnowListactivity(String keywords){
			//跳转到搜索结果页
			Intent Intent1 = new Intent();
			Intent1.setClass(KnowListActivity.this, SearchKnowListActivity.class);  
	    	 Bundle Bundle1 = new Bundle();
	    	 Bundle1.putString("labelId",labelId);
	    	 Bundle1.putString("keywords",keywords);
	    	 Intent1.putExtras(Bundle1);  
	    	 startActivity(Intent1);  
		}
	/**
	 * 刷新界面
	 */
	protected void refresh(String id) {
		labelId = id;
		// Page 1 is asked for again, and paging starts over from it.
		pagerNumber = 1;
		this.progressDialog1.show();
		thread3 = new Thread(new Runnable() {
			
			@Override
			public void run() {
				getKnowledge(labelId, 1);
			}
		});
		thread3.start();
	}
	/**
	 * 根据标签ID查询该标签下知识
	 */
	protected void getKnowledge(String lId,int num){
		// For example, lId "12" and num 1 give {"labelId":"12","pageNumber":"1"}.
		String labelJson = "{\"labelId\":\"" + lId + "\",\"pageNumber\":\""+num + "\"}";
		int i=3;
		String reply = "";
		// 最多请求3次，直到取得有效结果
		while (true) {
			if (i <= 0)
				break;
			// A request is made while this call's reply is "" or "error"; at most three calls are
			// made.
			if ("".equals(reply)
					|| "error".equals(reply)) {
				reply=Webservice.getRemoteInfo(Constant.GET_KNOWLEDGES_BY_LABEL_METHOD,labelJson);
			} else {
				break;
			}
			i--;
		}
		// Sent even when all three calls failed; the handler then shows an empty list and the
		// failure toast. The message carries the reply to the main thread, where the views may be
		// touched.
		webserviceKnowledgeHandler.obtainMessage(0, reply).sendToTarget();
	}
	/**
	 * Creates the single ProgressDialog that refresh and the page-1 handler reuse; it is shown
	 * before the thread starts, so the handler's dismiss comes after the show.
	 */
	private void threadstart(){
		/** 进度条 **/
		progressDialog1 = new ProgressDialog(KnowListActivity.this);
		progressDialog1.setMessage("加载中，请稍后...");
		progressDialog1.show();
		//加载知识
		thread1 = new Thread(new Runnable() {
			@Override
			public void run() {
				getKnowledge(labelId, 1);
			}
		});
		thread1.start();
		
	}
	@Override
	public void onRefresh() {
		// The network call runs off the main thread; mHandler receives the reply on the main
		// thread, where the list may be changed.
		thread4 = new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.obtainMessage(0, Refreshload()).sendToTarget();
			}
		});
		thread4.start();
	}

	@Override
	public void onLoadMore() {

		thread4 = new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.obtainMessage(0, Refreshload()).sendToTarget();
			}
		});
		thread4.start();

	}
	/**
	 * Called from mHandler after every pull reply, success or not, so both indicators stop either
	 * way; the refresh time is now, in the default locale's date-time format.
	 */
	public void onLoad() {
		 
		 
		 Date now     =   new Date();
	     DateFormat    d1    =    DateFormat.getDateTimeInstance();//可以方便地修改日期格式
		 // 停止刷新 和 显示刷新时间
       
		 listView.stopRefresh();
       
		 listView.stopLoadMore();
		 listView.setRefreshTime(d1.format(now));
        
	}
	/**
	 * 下拉刷新
	 * */
public String Refreshload(){
		
		// Asks for the page after pagerNumber, which mHandler advances once it has come. After
		// page 1 from getKnowledge, the first pull asks for page 2, as both pull-down refresh and
		// load-more do.
		String jsons = "{\"labelId\":\"" + labelId + "\",\"pageNumber\":\"" + (pagerNumber + 1) + "\"}";
			
		// One attempt only, without getKnowledge's retries; mHandler compares whatever comes back
		// with "error".
		return Webservice.getRemoteInfo(Constant.GET_KNOWLEDGES_BY_LABEL_METHOD,jsons);
		
	}
	public void reloadadapter(){
		thread1 = new Thread(new Runnable() {
			@Override
			public void run() {
				// This thread only posts; notifyDataSetChanged runs on the main thread, where
				// reloadHandler was created.
				reloadHandler.sendEmptyMessage(0);
			}
		});
		thread1.start();
	}
 /**
  * Created while the activity is constructed on the main thread, so its messages run there; an
  * exception from notifyDataSetChanged is caught and printed instead of being thrown.
  */
 private Handler reloadHandler = new Handler() {
	 public void handleMessage(Message msg) {
	 	try{
				adapter.notifyDataSetChanged();
	 	}catch(Exception e){
	 		e.printStackTrace();
	 	}
	 
	 }
 };
 @Override
 public void viewactivity(String knowId){
		Intent Intent1 = new Intent();
        Intent1.setClass(KnowListActivity.this, ViewActivity.class);  
    	 Bundle Bundle1 = new Bundle();
    	 Bundle1.putString("messagetype", "app");
    	 Bundle1.putString("knowId", knowId);
    	 Intent1.putExtras(Bundle1);  
    	 startActivity(Intent1);  
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			// Only messagetype "app" just closes. Any other value, null included, opens
			// MainPageActivity with CLEAR_TOP, which removes activities above an existing
			// instance.
			if("app".equals(messagetype)){
				Log.e("test", "app");
				finish();
			}else{
				Log.e("test", "tuisong");
				Intent Intent2 = new Intent();
				Intent2.setClass(KnowListActivity.this, MainPageActivity.class);  
				Intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				startActivity(Intent2);
				finish();
			}
			break;
			//显示搜索框
		case R.id.searchBtn:
			//搜索栏滑入动画[top to bottom]
			TranslateAnimation mShowAction=new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f
					);
			mShowAction.setDuration(500);
			
			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View searchView = findViewById(R.id.searchLayout);
			searchView.startAnimation(mShowAction);
			searchView.setVisibility(View.VISIBLE);

			break;
		// Same slide-in as searchBtn; both show the search bar without starting a search.
		case R.id.searchBtnB:
			//搜索栏滑入动画[top to bottom]
			TranslateAnimation mShowActionV=new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f
					);
			mShowActionV.setDuration(500);
			
			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View searchViewV = findViewById(R.id.searchLayout);
			searchViewV.startAnimation(mShowActionV);
			searchViewV.setVisibility(View.VISIBLE);
			
			break;
		// Reverses the search-bar swap and hides the keyboard; peekDecorView returns null when
		// there is no decor view yet, and that case is skipped.
		case R.id.cancleBtn:
			TranslateAnimation mShowAction1=new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f
					);
			mShowAction1.setDuration(500);
			
			findViewById(R.id.searchLayout).setVisibility(View.GONE);
			View titleView = findViewById(R.id.titleLayout);
			titleView.startAnimation(mShowAction1);
			titleView.setVisibility(View.VISIBLE);
			
			//隐藏软键盘
			// 查找当前窗口的DecorView
			 View view = getWindow().peekDecorView();
			 if (view != null) {
			// 隐藏输入法
			 InputMethodManager inputmanger = (InputMethodManager)
			getSystemService(INPUT_METHOD_SERVICE);
			 inputmanger.hideSoftInputFromWindow(view.getWindowToken(),0);
			 }

			break;
		// Each menu entry opens its page and finishes this activity, so it does not stay on the
		// back stack.
		case R.id.menu_main_page:
			Intent intent = new Intent(this, MainPageActivity.class);
			this.startActivity(intent);
			finish();
			break;
		
		case R.id.menu_category:
			Intent intent1 = new Intent(this, MainActivity.class);		
			// Opens MainActivity on the initial label constant with its fixed display name.
			intent1.putExtra("bundleLabelId", Constant.INIT_LABELID);
			intent1.putExtra("bundleName", "美容保健");
			this.startActivity(intent1);
			finish();
			break;
		case R.id.menu_faxian:
			Intent intent2 = new Intent(this, MyFoundActivity.class);	
			this.startActivity(intent2);
			finish();
			break;
		
		case R.id.menu_more:
			Intent Intent1 = new Intent();
			Intent1.setClass(KnowListActivity.this, SettingActivity.class);
			this.startActivity(Intent1); // 启动Intent
			finish();
			break;
		default:
			break;
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
		 // Paired with MobclickAgent.onPause below, so the analytics library can time this page.
		 MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		 MobclickAgent.onPause(this);
	}
	@Override
	public void onBackPressed() {
		// Follows the back button's rule without its log lines; super is not called, so finish is
		// the only way this key closes the page.
		if("app".equals(messagetype)){
			finish();
		}else{
			Intent Intent2 = new Intent();
			Intent2.setClass(KnowListActivity.this, MainPageActivity.class);  
			Intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			startActivity(Intent2);
			finish();
		}
	}
}
