/*
 * Shows the child labels of a category passed in through the intent extras "bundleLabelId" and
 * "bundleName", and lets each row expand in place into its own sub-labels. onCreate builds three
 * handlers on the main looper and calls refresh, which fetches the first level on a worker thread
 * through getLabel; webserviceLabelHandler then fills the main list. Tapping a row records
 * subLabelId, subLabelName and subPosition and calls showSubLabel, whose thread fills subResult
 * and posts the position to subLabelHandler, which opens a group, collapses it or jumps to
 * KnowListActivity. Worker threads and handlers pass data through the result string fields, which
 * each handler resets to "" after use. A search bar swaps places with the title bar and sends
 * keywords to SearchKnowListActivity.
 */
package cn.pribetia.tcm.yaodian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.pribetia.tcm.yaodian.constants.Constant;
import cn.pribetia.tcm.yaodian.entity.SubLabelItem;
import cn.pribetia.tcm.yaodian.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements OnClickListener {
	private ListView listView;
	private Toast toast;
	private ProgressDialog progressDialog;
	/**
	 * Raw first-level response shared between the worker thread and webserviceLabelHandler: ""
	 * means not fetched yet, and "error" means the web service call failed.
	 */
	private String result = "";
	private List<Map<String, String>> labelList = new ArrayList<Map<String, String>>();
	private SimpleAdapter labelAdapter;
	/**
	 * Raw sub-label response, with the same "" and "error" meanings as result, written by the
	 * showSubLabel thread and read by subLabelHandler.
	 */
	private String subResult = "";
	private String subLabelId;
	private TextView mainTitle;
	private String subLabelName;
	private String bundleLabelId = "";// 上个界面传递过来的LabelId
	private String bundleName = "";// 上个界面传递过来的名字
	private ImageButton backButton;
	private SharedPreferences preferences;

	private AlertDialog dlg;
	private EditText etSearch;
	private Button searchBtnB;
	private LinearLayout searchBtn;
	private TextView cancleBtn;

	private Editor editor;
	/**
	 * Expandable state per main-list position. The first SubLabelItem stored for a position is
	 * kept, so its open flag, adapter and row list survive later taps on that row.
	 */
	private Map<Integer, SubLabelItem> subView = new HashMap<Integer, SubLabelItem>();
	private String downCountResult;
	private Handler addDownCountHandler;
	private Handler webserviceLabelHandler;
	private Handler subLabelHandler;
	private Thread threadStart;
	private Thread firstThread;
	private Thread subLabelThread;
	/**
	 * Position of the last tapped row; it is copied into Message.what so the handler knows which
	 * group to open or close.
	 */
	private Integer subPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 启动统计 */
		PushAgent.getInstance(MainActivity.this).onAppStart();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		// 获取分类ID及分类名称
		Bundle bundle = this.getIntent().getExtras();
		bundleLabelId = bundle.getString("bundleLabelId");
		bundleName = bundle.getString("bundleName");

		mainTitle = (TextView) findViewById(R.id.mainTitle);
		mainTitle.setText(bundleName);
		searchBtn = (LinearLayout) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);

		searchBtnB = (Button) findViewById(R.id.searchBtnB);
		searchBtnB.setOnClickListener(this);
		cancleBtn = (TextView) this.findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		etSearch = (EditText) this.findViewById(R.id.etSearch);
		// Pressing the keyboard's search action hides the keyboard, slides the title bar back in
		// and opens the search results. The listener returns true only for that action, so other
		// editor actions keep their default handling.
		etSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mInputMethodManager.isActive()) {
						mInputMethodManager.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 0); // 隐藏系统键盘
					}
					// Slides the view down from one full height above its own position (y delta
					// -1.0 to 0) over 500 ms.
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
					viewSearchKnowListactivity(etSearch.getText().toString());
					flag = true;
				}
				return flag;
			}
		});

		listView = (ListView) findViewById(R.id.activity_main_listView); // 主listView
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("分类加载中，请稍后...");
		// The "phone" preferences hold two flags, firststart and initDb, and both default to true
		// until cleared.
		preferences = getSharedPreferences("phone", Context.MODE_PRIVATE);// 检测是否第一次启动客户端

		// Clears firststart only when the server answers with errorCode "success". Any other
		// reply, an "error" result or unparsable JSON leaves the flag true, so the download count
		// is sent again on the next launch.
		addDownCountHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (!"error".equals(downCountResult)) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(downCountResult);
						String errorCode = jsonObject.getString("errorCode");
						if ("success".equals(errorCode)) {
							editor = preferences.edit();
							editor.putBoolean("firststart", false);
							editor.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// 第一次安装启动
		if (preferences.getBoolean("firststart", true)) {
			addDowncount();
		}
		if (preferences.getBoolean("initDb", true)) {
			initDb(this);
		}

		webserviceLabelHandler = new Handler(getMainLooper()) {
			@SuppressLint("ResourceAsColor")
			@Override
			public void handleMessage(Message msg) {
				JSONObject jsonObject = null;
				try {
					if (!"error".equals(result)) {
						jsonObject = new JSONObject(result);// 一级数据
						// The number of entries to read comes from the "totla" field, not from the
						// length of the data array.
						int total = jsonObject.getInt("totla");
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						// Both the rows and the per-position expand state are cleared, so
						// positions from an earlier load cannot point at stale SubLabelItems.
						labelList.clear();
						subView.clear();
						// Reads exactly total entries. If data holds fewer, a JSONException is
						// thrown, the dialog is dismissed and no adapter is set.
						for (int i = 0; i < total; i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject subJsonObject = jsonArray
									.getJSONObject(i);
							map.put("labelId",
									subJsonObject.getString("labelId"));
							map.put("labelName",
									subJsonObject.getString("labelName"));
							labelList.add(map);
						}
						labelAdapter = new SimpleAdapter(MainActivity.this,
								labelList,
								R.layout.activity_main_listview_items,
								new String[] { "labelName" },
								new int[] { R.id.activity_main_listView_items_textView });

						listView.setAdapter(labelAdapter);
						listView.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, final long id) {
								HashMap<String, String> map = (HashMap<String, String>) listView
										.getItemAtPosition(position);
								String labelId = map.get("labelId");
								String labelName = map.get("labelName");

								ListView subListView = (ListView) view
										.findViewById(R.id.activity_sub_label);
								SubLabelItem subLabelItem = new SubLabelItem();
								subLabelItem.setSubListView(subListView);
								subLabelItem.setParentView(view);
								// The SubLabelItem must be stored before showSubLabel runs,
								// because both showSubLabel and subLabelHandler look up subView by
								// this position without a null check.
								if (subView.get(position) == null) {
									subView.put(position, subLabelItem);
								}
								subLabelId = labelId;
								subLabelName = labelName;
								subPosition = position;
								showSubLabel();
							}
						});
						labelAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						toast = Toast.makeText(MainActivity.this,
								"分类获取失败，请检查网络或重试！",
								Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (JSONException e) {
					progressDialog.dismiss();
					e.printStackTrace();
				}
				// Resetting to "" is what makes the next refresh fetch again: getLabel's retry
				// loop runs only while result is "" or "error".
				result = "";
			}
		};

		subLabelHandler = new Handler(getMainLooper()) {
			@SuppressLint("ResourceAsColor")
			@Override
			public void handleMessage(Message msg) {
				int position = msg.what;
				try {
					if (!"error".equals(subResult)) {
						// The position comes from Message.what, which was set from subPosition in
						// showSubLabel.
						ListView subListView = subView.get(position).getSubListView();
						View parentView = subView.get(position)
								.getParentView();
						// A closed group is opened and an open one is collapsed. Before opening,
						// every stored group, this one included, gets a down arrow, an emptied
						// sub-list, a height of 0 and is marked closed, so at most one group stays
						// expanded.
						if (!subView.get(position).isOpen()) {
							Set<Integer> key = subView.keySet();
							Iterator<Integer> it = key.iterator();
							while (it.hasNext()) {
								Integer subKey = it.next();
								SubLabelItem si = subView.get(subKey);
								Button clickBtn = (Button) si
										.getParentView().findViewById(
												R.id.sub_moreButton);
								clickBtn.setBackgroundResource(R.drawable.downjiantou);
								if (si.getSubLabelList() != null) {
									si.getSubLabelList().clear();
								}
								if (si.getSubAdapter() != null) {
									si.getSubAdapter()
											.notifyDataSetChanged();
								}
								ViewGroup.LayoutParams layoutParams = si
										.getSubListView().getLayoutParams();
								layoutParams.height = 0;
								si.setOpen(false);
							}
							// The response is parsed only after every group has been collapsed. A
							// "totla" of 0 or less means the label has no children, and the else
							// branch opens its item list directly.
							JSONObject jsonObject = new JSONObject(
									subResult);
							int total = jsonObject.getInt("totla");
							if (total > 0) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("data");
								List<Map<String, String>> subLabelList = new ArrayList<Map<String, String>>();
								for (int i = 0; i < total; i++) {
									Map<String, String> map = new HashMap<String, String>();
									JSONObject subJsonObject = jsonArray
											.getJSONObject(i);
									map
											.put("labelId",
													subJsonObject
															.getString("labelId"));
									map.put("labelName",
											subJsonObject
													.getString("labelName"));
									subLabelList.add(map);
								}
								SimpleAdapter subAdapter = new SimpleAdapter(
										MainActivity.this,
										subLabelList,
										R.layout.activity_main_sublabel_listview_items,
										new String[] { "labelName" },
										new int[] { R.id.activity_main_sublabel_listView_items_textView });

								subListView
										.setAdapter(subAdapter);
								// Estimated height for the expanded list is the divider height
								// plus each row's measured height plus 1, minus 2. For example, a
								// divider of 1 and three rows of 40 give 1 + 41 × 3 = 124, so the
								// height is set to 122.
								int height = subListView
										.getDividerHeight();
								for (int i = 0; i < subAdapter
										.getCount(); i++) {
									View rowView = subAdapter
											.getView(i, null, subListView);
									// Measuring with 0, 0 passes MeasureSpec.UNSPECIFIED for both
									// dimensions, so each row reports its natural height.
									rowView.measure(0, 0);
									height += rowView.getMeasuredHeight()
											+ 1;
								}
								ViewGroup.LayoutParams layoutParams = subListView
										.getLayoutParams();
								layoutParams.height = height - 2;
								subListView
										.setLayoutParams(layoutParams);
								subView.get(position).setOpen(true);
								subView.get(position).setSubLabelList(
										subLabelList);
								subView.get(position).setSubAdapter(
										subAdapter);
								subListView
										.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view,
													int itemPosition, long id) {
												// Reads from the sub-list that was tapped, whichever
												// group was clicked last.
												HashMap<String, String> map = (HashMap<String, String>) parent
														.getItemAtPosition(
																itemPosition);
												String itemLabelId = map
														.get("labelId");
												String itemLabelName = map
														.get("labelName");
												viewKnowListactivity(
														itemLabelId,
														itemLabelName);
											}
										});
								subAdapter.notifyDataSetChanged();
								// The opened sub-list slides down from above its own position over
								// 300 ms, and the row's button then switches to the right-pointing
								// arrow.
								TranslateAnimation mShowAction = new TranslateAnimation(
										Animation.RELATIVE_TO_SELF, 0.0f,
										Animation.RELATIVE_TO_SELF, 0.0f,
										Animation.RELATIVE_TO_SELF,
										-1.0f,
										Animation.RELATIVE_TO_SELF, 0.0f);
								mShowAction.setDuration(300);
								subListView.startAnimation(mShowAction);
								progressDialog.dismiss();
								Button clickBtn = (Button) parentView
										.findViewById(R.id.sub_moreButton);
								clickBtn.setBackgroundResource(R.drawable.rightjiantou);
							} else {
								// A label with no children goes straight to its item list, using
								// the id and name recorded in onItemClick.
								progressDialog.dismiss();
								viewKnowListactivity(subLabelId,
										subLabelName);
							}
						} else {
							// Collapsing needs no network data: showSubLabel skips the request for
							// an open group and only posts the position.
							subView.get(position).getSubLabelList()
									.clear();
							ViewGroup.LayoutParams layoutParams = subListView
									.getLayoutParams();
							layoutParams.height = 0;
							subListView.setLayoutParams(layoutParams);
							subView.get(position).getSubAdapter()
									.notifyDataSetChanged();
							subView.get(position).setOpen(false);
							Button clickBtn = (Button) parentView
									.findViewById(R.id.sub_moreButton);
							clickBtn.setBackgroundResource(R.drawable.downjiantou);
						}
					} else {
						progressDialog.dismiss();
						toast = Toast.makeText(MainActivity.this,
								"分类获取失败，请检查网络或重试！",
								Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					progressDialog.dismiss();
				}
				// Reset so the retry loop in showSubLabel makes a fresh request the next time a
				// group is opened.
				subResult = "";
			}
		};
		refresh();
	}

	// Also run by the home page on the app's first start, so the table exists before any favourite.
	static void initDb(Context context) {

		// Dropping and recreating the table wipes any stored rows. initDb is cleared only after
		// both statements succeed, so if either one throws, the flag stays true and the next
		// onCreate runs this again.
		SQLiteDatabase db = context.openOrCreateDatabase(
				"knowledge.db", Context.MODE_PRIVATE, null);
		try {
			db.execSQL("DROP TABLE IF EXISTS knowledge");
			db.execSQL("CREATE TABLE knowledge (_id INTEGER PRIMARY KEY AUTOINCREMENT, knowId varchar(75), title nvarchar(75), addTime timestamp )");
			Editor editor = context.getSharedPreferences("phone", Context.MODE_PRIVATE).edit();
			editor.putBoolean("initDb", false);
			editor.commit();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Reports one download to the web service on a background thread. The reply is left in
	 * downCountResult for addDownCountHandler, which runs on the main looper.
	 */
	protected void addDowncount() {
		firstThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Fixed JSON request body that carries only a type field.
				String jsonString = "{\"type\":\"tcm_meirong\"}";
				downCountResult = Webservice.getRemoteInfo(
						Constant.ADD_DOWNLOAD_COUNT_METHOD, jsonString);
				addDownCountHandler.sendEmptyMessage(0);
			}
		});

		firstThread.start();
	}

	/**
	 * The progress dialog is shown before the thread starts, and webserviceLabelHandler dismisses
	 * it on every path, success, "error" or a JSON failure.
	 */
	protected void refresh() {
		progressDialog.show();
		threadStart = new Thread(new Runnable() {
			@Override
			public void run() {
				getLabel();
			}
		});
		threadStart.start();
	}

	/**
	 * Chooses by the stored open flag. A closed group gets a progress dialog and a fetch of its
	 * children. An open group only has its position posted, so subLabelHandler collapses it.
	 */
	private void showSubLabel() {
		if (!subView.get(subPosition).isOpen()) {
			progressDialog.show();
			subLabelThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String jsonString = "{\"labelId\":\"" + subLabelId + "\"}";
					// 最多请求三次
					int i = 3;
					// Makes at most three calls and stops at the first reply that is neither ""
					// nor "error". For example, if the first call returns "error" and the second
					// returns JSON, only two calls are made. If all three fail, "error" reaches
					// the handler, which shows the failure toast.
					while (i > 0 && ("".equals(subResult) || "error".equals(subResult))) {
						i--;
						subResult = Webservice.getRemoteInfo(Constant.GET_CHILDREN_LABELS_METHOD,
								jsonString);
					}
					Message message = new Message();
					message.what = subPosition;
					subLabelHandler.sendMessage(message);
				}
			});

		} else {

			subLabelThread = new Thread(new Runnable() {
				@Override
				public void run() {

					Message message = new Message();
					message.what = subPosition;
					subLabelHandler.sendMessage(message);
				}
			});
		}
		subLabelThread.start();
	}

	/**
	 * Runs on the worker thread started by refresh. It uses the same three-try loop as
	 * showSubLabel, with the category id from the launching intent, and always posts to
	 * webserviceLabelHandler, even after three failures.
	 */
	protected void getLabel() {
		String jsonString = "{\"labelId\":\"" + bundleLabelId + "\"}";
		// 最多请求三次
		int i = 3;
		while (i > 0 && ("".equals(result) || "error".equals(result))) {
			i--;
			result = Webservice.getRemoteInfo(Constant.GET_CHILDREN_LABELS_METHOD,
					jsonString);
		}
		webserviceLabelHandler.sendEmptyMessage(0); // 通知主线程操作UI
	}

	/**
	 * Opens the item list for one label and tags the launch with messagetype "app" next to the
	 * label id and name.
	 */
	public void viewKnowListactivity(String labelId, String labelName) {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, KnowListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("messagetype", "app");
		bundle.putString("labelId", labelId);
		bundle.putString("labelName", labelName);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Passes the parent label id from the launching intent together with the typed keywords.
	 */
	public void viewSearchKnowListactivity(String keywords) {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, SearchKnowListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("labelId", bundleLabelId);
		bundle.putString("keywords", keywords);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			this.finish();
			break;
		// The search layout and its button both open the search bar the same way: the title bar is
		// hidden and the search bar slides in from above.
		case R.id.searchBtn:
			TranslateAnimation mShowAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowAction.setDuration(500);
			// 隐藏标题栏，显示搜索栏
			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View searchView = findViewById(R.id.searchLayout);
			searchView.startAnimation(mShowAction);
			searchView.setVisibility(View.VISIBLE);
			break;
		case R.id.searchBtnB:
			TranslateAnimation mShowActionV = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowActionV.setDuration(500);
			// 隐藏标题栏，显示搜索栏
			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View searchViewV = findViewById(R.id.searchLayout);
			searchViewV.startAnimation(mShowActionV);
			searchViewV.setVisibility(View.VISIBLE);
			break;
		// Cancel reverses the search swap and then hides the keyboard, but only if the window
		// already has a decor view to take a token from.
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

			View curView = getWindow().peekDecorView(); // 获取窗口的decor view
			if (curView != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(curView.getWindowToken(),
						0); // 强制隐藏键盘
			}

			break;
		// Going home just finishes this screen. The two other menu targets first start their
		// activity and then finish this one, so back does not return here.
		case R.id.menu_main_page:
			this.finish();
			break;
		case R.id.menu_faxian:
			Intent intent = new Intent(this, MyFoundActivity.class);
			startActivity(intent);
			this.finish();
			break;
		case R.id.menu_more:
			Intent mainInfoIntent = new Intent();
			mainInfoIntent.setClass(MainActivity.this, SettingActivity.class);
			startActivity(mainInfoIntent);
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics resume and pause are paired with the activity's own onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
