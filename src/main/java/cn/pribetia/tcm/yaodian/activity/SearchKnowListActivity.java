/*
 * Shows the knowledge articles that a keyword search returns, one page at a time, and lets the
 * user start a new search or open an article. onCreate reads the label id and keywords from the
 * intent. A worker thread then fetches page 1 through getKnowledge, and webserviceKnowledgeHandler
 * takes the reply on the main thread to build or refill the dingadapter. Pulling the XListView
 * fetches the next page through Refreshload, and mHandler appends it. The volatile searchNumber,
 * raised by refresh, tags each request and its reply so that both handlers drop replies from an
 * older search, while pagerNumber tracks the last page shown.
 */
package cn.pribetia.tcm.yaodian.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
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
import android.widget.TextView;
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

/**
 * @description 搜索的知识列表
 * @path cn.pribetia.tcm.yaodian.activity
 */
public class SearchKnowListActivity extends BaseKnowListActivity implements OnClickListener, IXListViewListener{
	private XListView listView;
	/**
	 * Stays null until the first page reply arrives and creates it; both handlers and the scroll
	 * listener check it before use.
	 */
	private dingadapter adapter = null;
	private Thread thread1,thread3,thread4;
	private TextView title;
	private Button searchBtn;
	private EditText etSearch;
	private TextView cancleBtn;
	private ImageButton backButton;
	private Handler mHandler;
	Handler webserviceKnowledgeHandler;
	/**
	 * Holds the last reply either handler received; the text "error" is treated as a failed fetch
	 * and produces a toast.
	 */
	String knowledgeJsonStr = "";
	private Toast toast;
	private Bundle bundle;
	private ProgressDialog progressDialog1;
	private String labelId;
	private String labelName;
	private int count = 15;
	private int totalPage = 0;
	/**
	 * The page last added to the list: 1 after the first page, raised only when a further page
	 * arrives, and reset to 1 by refresh.
	 */
	private int pagerNumber = 1;
	private volatile int searchNumber = 0;// 第几次搜索：之前那次搜索的回复不再显示
	Map<Integer, String> map = new HashMap<Integer, String>();

	@Override
	protected void onDestroy() {
		// A reply may not have closed the dialog yet, so it is dismissed here before the
		// activity's window goes away.
		if (progressDialog1 != null) progressDialog1.dismiss();
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams. FLAG_FULLSCREEN);	
		setContentView(R.layout.activity_search_know_listview);
		// The starting intent must carry extras; the keywords extra is both shown in the title and
		// sent as the search keywords.
		bundle=getIntent().getExtras();
		labelId=bundle.getString("labelId");
		labelName=bundle.getString("keywords");
		
		title = (TextView) findViewById(R.id.title);
		// For keywords ab, the title reads "ab" in quotes followed by the search-results suffix.
		title.setText("\"" + labelName + "\"的搜索结果");
		
		searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		
		cancleBtn = (TextView) findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		
		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		
		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a new search; other actions return
				// false so their default handling goes on.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
					}
					
					// A new search keeps the current labelId, replaces the keywords and pages from page 1 again.
					labelName = etSearch.getText().toString();
					title.setText("\"" + labelName + "\"的搜索结果");
					// The title bar slides down from one of its own heights above into place over
					// 500 ms, while the search bar is hidden.
					TranslateAnimation mShowAction = new TranslateAnimation(
				            Animation.RELATIVE_TO_SELF, 0.0f,
				            Animation.RELATIVE_TO_SELF, 0.0f,
				            Animation.RELATIVE_TO_SELF, -1.0f,
				            Animation.RELATIVE_TO_SELF, 0.0f);
					mShowAction.setDuration(500);
					findViewById(R.id.searchLayout).setVisibility(View.GONE);
					View titleView = findViewById(R.id.titleLayout);
					titleView.startAnimation(mShowAction);
					titleView.setVisibility(View.VISIBLE);
					refresh(labelId);
					return true;
				}
				return false;
			}
        });
		
		//数据加载
		threadstart();

		//-------通过ID找到listView
		listView = (XListView) findViewById(R.id.activity_main_listView1);
		listView.setPullLoadEnable(true);//滚动加载
		listView.setXListViewListener(this);//列表
		//-------listView滑动状态监听
		listView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){	  
					int lastItem = view.getLastVisiblePosition();
					int size = view.getCount();
				}
				// The adapter is marked busy only while flinging; when scrolling stops,
				// reloadadapter redraws the rows. Until the first page has made the adapter there is none.
				if (adapter == null) return;
				switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE://当屏幕停止滚动时
						adapter.setFlagBusy(false);
						reloadadapter();
						break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://时，屏幕处于被触碰
						adapter.setFlagBusy(false);
						break;
					case OnScrollListener.SCROLL_STATE_FLING://由用户“抛掷”引起的滚动
						adapter.setFlagBusy(true);
						break;
					}
				}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount,int totalItemCount) {}
		});
				webserviceKnowledgeHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 只显示当前这次搜索的回复，它随消息而来
					if (msg.what != searchNumber) {
						return;
					}
					knowledgeJsonStr = (String) msg.obj;
					JSONObject labels;
					JSONArray data = null;
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					//如果adapter 为空,防止出现错误
					if (adapter == null) {
						try {//防止传回失败出现错误
							// An "error" reply skips parsing, so an empty adapter is still made
							// and the toast below reports the failure. An empty reply, left after
							// three empty attempts, fails in new JSONObject and ends in the catch.
							if (!"error".equals(knowledgeJsonStr)) {
								labels = new JSONObject(knowledgeJsonStr);
								count = labels.getInt("count");
								data = labels.getJSONArray("data");
								for (int i = 0; i < data.length(); i++) {
									JSONObject knowledgeJson = data.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									map.put("knowId", knowledgeJson.getString("knowId"));
									map.put("title", knowledgeJson.getString("title"));
									map.put("createTime", knowledgeJson.getString("createTime"));
									list.add(map);
								}
							}
						} catch (JSONException e) {
							// A parse failure keeps the rows parsed before it and still builds the
							// adapter with them; this toast covers that case, while the one below
							// covers "error" only.
							e.printStackTrace();
							toast = Toast.makeText(SearchKnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
							toast.show();
						}
						// Each row map holds knowId, title and createTime; the from and to arrays
						// passed here are empty.
						adapter = new dingadapter(SearchKnowListActivity.this, list, 
								R.layout.activity_know_listview_items,new String[] {},new int[] {});
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new OnItemClickListener() {	
							public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {
								// Opens the tapped article by reading knowId from the row's map
								// and passing it to viewactivity.
								HashMap<String, Object> map = (HashMap<String, Object>) listView
										.getItemAtPosition(position);
								String knowId = (String) map.get("knowId");
								viewactivity(knowId);
							}
						});
					} else {
						// Once the adapter exists, a first-page reply replaces all shown rows
						// instead of appending, which is how a new search clears the old results.
						adapter.clearList();
						adapter.bindlist(knowledgeJsonStr);
						adapter.notifyDataSetChanged();
					}							
					// The dialog shown by threadstart or refresh closes only here, on the current
					// search's first-page reply.
					progressDialog1.dismiss();
					if("error".equals(knowledgeJsonStr)){
						toast = Toast.makeText(SearchKnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			};
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					knowledgeJsonStr = (String) msg.obj;
					// Appends the new page to the rows already shown, without clearing them first: only a
					// page of the current search, once the first page has made the adapter. The page
					// number moves on when the page has come, so a failed one is asked for again.
					if (adapter != null && msg.what == searchNumber) {
						adapter.bindlist(knowledgeJsonStr);
						adapter.notifyDataSetChanged();
						if (!"error".equals(knowledgeJsonStr)) {
							pagerNumber = pagerNumber + 1;
						}
					}
					// onLoad runs for every reply, stale or not, so the pull header and the load
					// footer stop spinning either way.
					onLoad();// 设置刷新单元列表
					if("error".equals(knowledgeJsonStr)){
						toast = Toast.makeText(SearchKnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			};
	}
			
	//////////搜索函数
	protected void refresh(String id) {
		labelId=id;
		// Resetting to 1 makes the next load-more ask for page 2 of the new search, and the
		// increment below turns every reply still in flight into a stale one.
		pagerNumber=1;
		searchNumber++;
		progressDialog1.show();
		thread3 = new Thread(new Runnable() {
			@Override
			public void run() {//获知识
				getKnowledge(labelId,1,labelName);
			}
		});
		thread3.start();
	}
	
	//获取列表函数，最多请求3次
		protected void getKnowledge(String lId, int num,String keywords) {
			// Read before the network calls, so if refresh starts another search meanwhile, this
			// reply carries the older number and is dropped.
			int search = searchNumber;
			// Only keywords goes through JSONObject.quote, while lId and num are inserted as they
			// are. For labelId 5, page 1 and keywords ab, the body is
			// {"labelId":"5","pageNumber":"1","keywords":"ab"}.
			String labelJson = "{\"labelId\":\"" + lId + "\",\"pageNumber\":\"" + num + "\",\"keywords\":"+JSONObject.quote(keywords)+"}";
			int i = 3;
			String reply = "";
			// The loop fetches while this call's reply is empty or "error", making up to 3 attempts;
			// the reply goes to the handler in the message, with the search it answers.
			while(i > 0 && ("".equals(reply) || "error".equals(reply))){
				reply =Webservice.getRemoteInfo(Constant.GET_SEARCH_KNOW_LIST_METHOD,labelJson);
				i--;
			}
			webserviceKnowledgeHandler.obtainMessage(search, reply).sendToTarget();
		}
		
		//---------弹出进度窗口加载条
		private void threadstart() {
			// Shown at once, the dialog stays up until webserviceKnowledgeHandler handles the
			// current search's first page.
			progressDialog1 = new ProgressDialog(SearchKnowListActivity.this);   
			progressDialog1.setMessage("加载中，请稍后...");
			progressDialog1.show();
			//---------线程thread1开始获取JsonStr
			thread1 = new Thread(new Runnable(){
				@Override
				public void run() {	
					// The 500 ms pause gives onCreate time to assign listView and
					// webserviceKnowledgeHandler, which getKnowledge and the handler use.
					try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
					    //获知识																					
						getKnowledge(labelId,1,labelName);
					//知识获取结束
				}
			});
			thread1.start();
		}
		/**
		 * A pull-down refresh does the same as load-more: it asks for the page after pagerNumber
		 * and appends it, rather than reloading page 1.
		 */
		public void onRefresh() {
			thread4 = new Thread(new Runnable(){
				@Override
				public void run() {	
					// Java evaluates arguments left to right, so searchNumber is read before
					// Refreshload blocks on the network.
					mHandler.obtainMessage(searchNumber, Refreshload()).sendToTarget();// 请求前先读出是第几次搜索
				}
			});
			thread4.start();
		}
		
		//--------XlistView上拉加载
			@Override
			public void onLoadMore() {
				thread4 = new Thread(new Runnable(){
					@Override
					public void run() {	
						mHandler.obtainMessage(searchNumber, Refreshload()).sendToTarget();// 请求前先读出是第几次搜索
					}
				});
				thread4.start();
			}	
			/**
			  * 设置刷新ListView
			  
			   */
			public void onLoad() {
				Date now = new Date();// 获取当前系统时间
				//依据手机系统和地域不同，使用不同的
				DateFormat d1 = DateFormat.getDateTimeInstance();
				// Both indicators are stopped, since mHandler serves both the pull-down and the
				// load-more gesture.
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime(d1.format(now));	
			}
			public String Refreshload(){
				//页数：下一页，到了以后mHandler才把pagerNumber加一
				String labelJson = "{\"labelId\":\"" + labelId + "\",\"pageNumber\":\"" + (pagerNumber + 1) + "\",\"keywords\":"+JSONObject.quote(labelName)+"}";
				// Runs on the calling worker thread and makes a single attempt, unlike
				// getKnowledge's three.
				return Webservice.getRemoteInfo(Constant.GET_SEARCH_KNOW_LIST_METHOD,labelJson);
			}
			//--------加载函数完成
			//reload------adapter函数
			public void reloadadapter(){
				 thread1 = new Thread(new Runnable() {
					 @Override
					 public void run() {
						 // reloadHandler belongs to the main thread, so notifyDataSetChanged runs there
						 // even though this message is posted from a worker thread.
						 reloadHandler.sendEmptyMessage(0);
					 }
				 });
				 thread1.start();
			}
			//--------adapter reload完毕
			private Handler reloadHandler = new Handler(){              
					@Override
					public void handleMessage(Message msg) {
							try{	
								adapter.notifyDataSetChanged();	
							}catch (Exception e) {
								e.printStackTrace();
							}
					}  
            };    
			//--------viewactivity跳转到文章
			public void viewactivity(String id){
				// ViewActivity receives the article id under knowId, with messagetype set to app.
				Intent Intent1=new Intent();
				Intent1.setClass(SearchKnowListActivity.this, ViewActivity.class);
				Bundle Bundle1=new Bundle();
				Bundle1.putString("knowId", id);
				Bundle1.putString("messagetype", "app");
				Intent1.putExtras(Bundle1);
				startActivity(Intent1);		
			}	
			//--------viewactivity完成
			//--------以下点击事件各按钮
			public void onClick(View v) {
				switch (v.getId()) {			
				//点击返回上个activity
				case R.id.backButton:
					finish();
					break;
				case R.id.searchBtn:
					// Slides the search bar down into place over 500 ms and hides the title bar;
					// cancel and the keyboard search action do the reverse with the same
					// animation.
					TranslateAnimation mShowAction = new TranslateAnimation(
				            Animation.RELATIVE_TO_SELF, 0.0f,
				            Animation.RELATIVE_TO_SELF, 0.0f,
				            Animation.RELATIVE_TO_SELF, -1.0f,
				            Animation.RELATIVE_TO_SELF, 0.0f);
					mShowAction.setDuration(500);
					findViewById(R.id.titleLayout).setVisibility(View.GONE);
					View searchView = findViewById(R.id.searchLayout);
					searchView.startAnimation(mShowAction);
					searchView.setVisibility(View.VISIBLE);
					break;
				case R.id.cancleBtn:
					TranslateAnimation mShowAction1 = new TranslateAnimation(
				            Animation.RELATIVE_TO_SELF, 0.0f,
				            Animation.RELATIVE_TO_SELF, 0.0f,
				            Animation.RELATIVE_TO_SELF, -1.0f,
				            Animation.RELATIVE_TO_SELF, 0.0f);
					mShowAction1.setDuration(500);
					findViewById(R.id.searchLayout).setVisibility(View.GONE);
					View titleView = findViewById(R.id.titleLayout);
					titleView.startAnimation(mShowAction1);
					titleView.setVisibility(View.VISIBLE);
					//隐藏键盘
					View view=getWindow().peekDecorView();
	    			if(view!=null){
	    				InputMethodManager inputmanger =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    				inputmanger.hideSoftInputFromWindow(view.getWindowToken(),0);
	    			}
					break;
				//点击底部首页，回到首页
				case R.id.menu_main_page:
					// Each bottom-menu choice finishes this activity, so it does not stay below
					// the screen it opens.
					finish();
					break;
				//点击底部分类，返回到分类表
				case R.id.menu_category://分类
					Intent intent = new Intent(SearchKnowListActivity.this,
							MainActivity.class);
					// MainActivity is given the initial label id and a fixed category name under
					// bundleLabelId and bundleName.
					intent.putExtra("bundleLabelId", Constant.INIT_LABELID);
					intent.putExtra("bundleName", "美容保健");
					startActivity(intent);
					this.finish();
					break;
				//点击底部发现table
				case R.id.menu_faxian://发现
					Intent intent2=new Intent(this,MyFoundActivity.class);
					startActivity(intent2);
					finish();
				break;
				//点击底部更多设置
				case R.id.menu_more:
					Intent Intent1=new Intent();
					Intent1.setClass(this, SettingActivity.class);
					startActivity(Intent1);	
					finish();
					break;
				}
			}
			//友盟统计事件，更改/新状态
			public void onResume() {
			    super.onResume();
			    // The Umeng session calls are paired, onResume here and onPause below, so time on
			    // this screen is counted.
			    MobclickAgent.onResume(this);
			}
			public void onPause() {
				super.onPause();
				MobclickAgent.onPause(this);
			}	
}
//end activity
