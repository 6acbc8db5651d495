/*
 * Shows the app's home screen: a full-screen WebView loads a bundled HTML page and exposes a Java
 * object to it under the name demo, while native buttons switch sections and a search bar opens
 * the search list. When the bundled page finishes loading, a worker thread fetches three JSON
 * feeds (ads, latest items and popular items) into shared string fields. A message handled on the
 * main thread then has the Java object build HTML from each feed and push it into the page through
 * javascript: URLs. A feed fetched successfully is kept and not fetched again when the page
 * reloads. Item rows in the page call back into demo.showKnowInfo to open the detail screen.
 */
package cn.pribetia.tcm.yaodian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetia.tcm.yaodian.constants.Constant;
import cn.pribetia.tcm.yaodian.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainPageActivity extends Activity implements View.OnClickListener {
	private Button mainPageButton;
	private Button categoryButton;
	private Button faxianButton;
	private Button moreButton;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread, where WebView calls must happen.
	 */
	private Handler mHandler = new Handler();
	private WebView mWebFlash; // 显示首页的webview
	private KnowledgeJavascript thisKnowledgeJs;
	private Button searchBtn;
	private TextView cancleBtn;
	private EditText etSearch;
	private ProgressDialog progressDialog;
	/**
	 * adverStr, djphStr and zxzsStr hold the raw feed responses. The worker thread writes them in
	 * readdata and the UI thread reads them when it builds HTML. An empty string means not fetched
	 * yet, and the text error marks a failed call.
	 */
	private String adverStr = "";
	private String djphStr = "";
	private String zxzsStr = "";
	private String knowId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart(); // umeng统计用
		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main_page);
		// The preference defaults to true, so on a first run with no stored value the favourites
		// table set-up runs; the flag is not changed here.
		if (getSharedPreferences("phone", MODE_PRIVATE).getBoolean("initDb", true)) {
			MainActivity.initDb(this); // 收藏表
		}
		// The page loads before the buttons are wired; the feed fetch starts only once the page
		// reports it has finished loading.
		loadFlash();
		mainPageButton = (Button) findViewById(R.id.menu_main_page);
		categoryButton = (Button) findViewById(R.id.menu_category);
		faxianButton = (Button) findViewById(R.id.menu_faxian);
		moreButton = (Button) findViewById(R.id.menu_more);
		mainPageButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		faxianButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		// 搜索栏
		searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		cancleBtn = (TextView) findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		etSearch = (EditText) findViewById(R.id.etSearch);
		// 点击键盘搜索按钮时。
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean eventWhat = false;
				// Only the keyboard's search key is handled; any other action returns false so the
				// widget's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { // 对应的是软键盘的search按钮
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputManager.isActive()) {
						inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					// Slides the title bar down from one full height above itself (y from -1.0 to
					// 0.0 of its height) over 500 ms while the search bar is hidden, the reverse
					// of the search button.
					TranslateAnimation mShowAction = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mShowAction.setDuration(500);
					findViewById(R.id.searchLayout).setVisibility(View.GONE);
					View titleView = findViewById(R.id.titleLayout);
					titleView.startAnimation(mShowAction);
					titleView.setVisibility(View.VISIBLE);
					// The raw text is passed on, even when it is empty.
					viewSearchKnowListactivity(etSearch.getText().toString());
					eventWhat = true;
				}
				return eventWhat;
			}
		});

	}

	// 跳转到搜索列表Activity
	public void viewSearchKnowListactivity(String keywords) {
		Intent intent = new Intent();
		intent.setClass(MainPageActivity.this, SearchKnowListActivity.class);
		Bundle bundle = new Bundle();
		// The search is scoped to the same fixed label used for the home feeds.
		bundle.putString("labelId", Constant.INIT_LABELID);
		bundle.putString("keywords", keywords);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 加载首页并绑定供js调用的java对象
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void loadFlash() {
		thisKnowledgeJs = new KnowledgeJavascript();
		mWebFlash = (WebView) findViewById(R.id.main_page);
		WebSettings setting = mWebFlash.getSettings();
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setJavaScriptEnabled(true);
		setting.setAllowFileAccess(true);
		setting.setDefaultTextEncodingName("UTF-8");
		mWebFlash.requestFocus();
		mWebFlash.setBackgroundColor(55);
		mWebFlash.setWebViewClient(new MyWebViewClient());
		mWebFlash.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Registered before loadUrl so the page's script can reach showAdver, showDjph, showZxzs
		// and showKnowInfo as demo.
		mWebFlash.addJavascriptInterface(thisKnowledgeJs, "demo");
		mWebFlash.loadUrl("file:///android_asset/html/mainPage/MainPage.html");
		// Colour 0 is fully transparent, and as the last call it overrides the earlier value.
		mWebFlash.setBackgroundColor(0);
	}

	// 跳转到浏览Activity
	public void viewactivity(String viewknowId) {
		Intent intent = new Intent();
		intent.setClass(MainPageActivity.this, ViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("knowId", viewknowId);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 绑定到js的对象，3个功能1.应用首页底部滚动的广告2.首页资讯总览3.近期热门。
	private final class KnowledgeJavascript {
		public KnowledgeJavascript() {
		}

		@JavascriptInterface
		public void showAdver() {
			mHandler.post(new Runnable() {
				public void run() {
					// The generated HTML sits inside a single-quoted JavaScript string, which is
					// why the builders escape quotes and backslashes. A missing or malformed feed
					// gives the page an empty string.
					mWebFlash.loadUrl("javascript:showImage('" + getAdverHtml(adverStr) + "')");
				}
			});
		}

		@JavascriptInterface
		public void showDjph() {

			mHandler.post(new Runnable() {
				public void run() {
					mWebFlash.loadUrl("javascript:showDjph('" + getDjphKnowHtml(djphStr) + "')");
				}
			});
		}

		@JavascriptInterface
		public void showZxzs() {

			mHandler.post(new Runnable() {
				public void run() {
					mWebFlash.loadUrl("javascript:showZxzs('" + getKnowHtml(zxzsStr) + "')");
				}
			});
		}

		@JavascriptInterface
		public void showKnowInfo(String viewknowId) {
			// Reached from the onclick handlers that getKnowHtml and getDjphKnowHtml emit, after
			// the page's script has decoded the escaped knowId.
			viewactivity(viewknowId);
		}

	}

	// 拼接应用首页底部滚动的广告html
	private String getAdverHtml(String result) {
		StringBuffer knowhtml = new StringBuffer();
		final String EXCEPTION_TAG = "error";
		// A result of exactly error yields an empty string without parsing. An empty or non-JSON
		// result throws inside the try and also yields an empty string.
		if (!EXCEPTION_TAG.equals(result)) {
			try {
				JSONObject adverObject = new JSONObject(result);
				int total = adverObject.getInt("total");
				// total only gates the loop; the number of links comes from the length of data.
				if (total > 0) {
					JSONArray dataArray = adverObject.getJSONArray("data");
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject adverItem = dataArray.getJSONObject(i);
						knowhtml.append("<a target=\"_blank\" class=\"borderImage\" href=\""
								+ escapeHtml(adverItem.getString("link")) + "\" class=\"imgItem\">");
						// src is prefixed with the service host, while link is used as given.
						knowhtml.append("<img style=\"width:100%;\" src=\"" + Constant.HOST_PORT
								+ escapeHtml(adverItem.getString("src")) + "\"></img>");
						knowhtml.append("</a>");
					}
				}
			} catch (Exception e) {
				// Any failure discards what was built so far, so the page gets all links or none.
				return "";
			}
		}
		return knowhtml.toString();
	}

	// 转义插入html中的文本
	static String escapeHtml(String s) {
		// Besides the usual HTML characters, this also escapes the single quote, backslash,
		// percent sign and line breaks, so the result can sit inside a single-quoted JavaScript
		// string in a javascript: URL. For example, Tom's <b> becomes Tom&#39;s &lt;b&gt;.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\\': sb.append("&#92;"); break;
			case '%': sb.append("&#37;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// 转义onclick中js字符串参数
	static String escapeJsArg(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				// Integer.toHexString gives one to four digits for a char, so the substring pads
				// to exactly four: hex 2e takes two zeros to give 002e.
				sb.append("\\\\").append('u').append("0000".substring(hex.length())).append(hex);
			}
		}
		return sb.toString();
	}

	// 拼接首页资讯html
	private String getKnowHtml(String result) {
		StringBuffer knowhtml = new StringBuffer();
		final String EXCEPTION_TAG = "error";
		if (!EXCEPTION_TAG.equals(result)) {
			try {
				JSONObject knowlegesObject = new JSONObject(result);
				int count = knowlegesObject.getInt("count");
				// This feed is gated by count rather than total as in the ad feed; the rows come
				// from data.
				if (count > 0) {
					JSONArray dataArray = knowlegesObject.getJSONArray("data");
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject knowItem = dataArray.getJSONObject(i);
						// Only the first row gets the extra noLine class; otherwise the rows are
						// identical.
						if (i == 0) {
							// The \\' in the Java source yields \' in the HTML, which becomes a
							// plain quote once the outer JavaScript string is parsed, delimiting
							// the escaped knowId passed to showKnowInfo.
							knowhtml.append("<a class=\"borderImage\" href=\"javascript:void(0)\" onclick=\"showKnowInfo(\\'"
									+ escapeJsArg(knowItem.getString("knowId"))
									+ "\\')\"><div class=\"knowItem noLine\">");
						} else {
							knowhtml.append("<a class=\"borderImage\" href=\"javascript:void(0)\" onclick=\"showKnowInfo(\\'"
									+ escapeJsArg(knowItem.getString("knowId"))
									+ "\\')\"><div class=\"knowItem\">");
						}
						knowhtml.append("<p class=\"knowTitle\">" + escapeHtml(knowItem.getString("title"))
								+ "</p>");
						knowhtml.append("<p class=\"knowTime\">" + escapeHtml(knowItem.getString("createTime"))
								+ "</p>");
						knowhtml.append("<p class=\"knowJiantou\"><img src=\"jiantou.png\" width=\"20px\"/></p>");
						knowhtml.append("</div></a>");
					}
				}
			} catch (Exception e) {
				return "";
			}
		}
		return knowhtml.toString();
	}

	// 拼接近期热门html
	private String getDjphKnowHtml(String result) {
		StringBuffer knowhtml = new StringBuffer();
		final String EXCEPTION_TAG = "error";
		if (!EXCEPTION_TAG.equals(result)) {
			try {
				JSONObject knowlegesObject = new JSONObject(result);
				int count = knowlegesObject.getInt("count");
				if (count > 0) {
					JSONArray dataArray = knowlegesObject.getJSONArray("data");
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject knowItem = dataArray.getJSONObject(i);
						if (i == 0) {
							knowhtml.append("<a class=\"borderImage\" href=\"javascript:void(0)\" onclick=\"showKnowInfo(\\'"
									+ escapeJsArg(knowItem.getString("knowId"))
									+ "\\')\"><div class=\"knowItem noLine\">");
						} else {
							knowhtml.append("<a class=\"borderImage\" href=\"javascript:void(0)\" onclick=\"showKnowInfo(\\'"
									+ escapeJsArg(knowItem.getString("knowId"))
									+ "\\')\"><div class=\"knowItem\">");
						}
						knowhtml.append("<p class=\"knowTitle\">" + escapeHtml(knowItem.getString("title"))
								+ "</p>");
						// Unlike getKnowHtml, the second line shows the view count (for example
						// 浏览12次) instead of the creation time.
						knowhtml.append("<p class=\"knowTime\">浏览"
								+ escapeHtml(knowItem.getString("viewTimes")) + "次</p>");
						knowhtml.append("<p class=\"knowJiantou\"><img src=\"jiantou.png\" width=\"20px\"/></p>");
						knowhtml.append("</div></a>");
					}
				}
			} catch (Exception e) {
				return "";
			}
		}
		return knowhtml.toString();
	}

	/**
	 * 获取远程数据后更新dom
	 */
	private Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				thisKnowledgeJs.showAdver();
				thisKnowledgeJs.showDjph();
				thisKnowledgeJs.showZxzs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Thread dataThread;

	// 当页面加载完毕后调用获取远程数据。
	private final class MyWebViewClient extends WebViewClient {
		// 网页中的链接(如广告)交给系统浏览器打开，不在带有demo接口的webview中加载
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL keeps this WebView from navigating anywhere. Non-tel
			// URLs, such as ad links, go to another app through ACTION_VIEW, and tel: URLs are
			// dropped.
			if (url.indexOf("tel:") < 0) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			return true;
		}

		// 当页面加载完毕后
		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the bundled page triggers a fetch, and each finish, including the reload from
			// the home button, starts a new worker thread.
			if (url.indexOf("file:///") >= 0) {
				threadstart();
			}
			super.onPageFinished(view, url);
		}
	}

	// 线程开始
	private void threadstart() {
		dataThread = new Thread(new Runnable() {
			public void run() {
				// readdata waits on network calls, so it runs off the main thread; the message is
				// sent only after all three feeds have been tried.
				readdata();
				dataHandler.sendEmptyMessage(0);
			}
		});
		dataThread.start();
	}

	// 加载数据
	public void readdata() {
		// 初始化应用首页底部滚动的广告
		readAdver();
		// 初始化首页资讯总览
		readZxzs();
		// 初始化近期热门
		readDjph();
	}

	// 读取广告信息
	public void readAdver() {
		// Makes up to three calls and stops at the first result that is neither empty nor error. A
		// value kept from an earlier successful load skips the loop, so reloads reuse it. After
		// three failures the field keeps the last failed result, which the HTML builder turns into
		// an empty string.
		int tries = 3;
		while (tries > 0 && ("".equals(adverStr) || "error".equals(adverStr))) {
			tries--;
			// The request body is a one-field JSON object naming the fixed group.
			String adverJson = "{\"groupId\":\"" + Constant.INIT_GROUPID + "\"}";
			adverStr = Webservice.getRemoteInfo(Constant.GET_ADVER_LIST_METHOD, adverJson);
		}
	}

	// 读取首页资讯总览
	public void readZxzs() {
		int tries = 3;
		// Same retry rule as readAdver, with the fixed label as request parameter.
		while (tries > 0 && ("".equals(zxzsStr) || "error".equals(zxzsStr))) {
			tries--;
			String zxzsJson = "{\"labelId\":\"" + Constant.INIT_LABELID + "\"}";
			zxzsStr = Webservice.getRemoteInfo(Constant.GET_NEW_KNOW_LIST_METHOD, zxzsJson);
		}

	}

	// 读取近期热门
	public void readDjph() {
		int tries = 3;
		while (tries > 0 && ("".equals(djphStr) || "error".equals(djphStr))) {
			tries--;
			String djphJson = "{\"labelId\":\"" + Constant.INIT_LABELID + "\"}";
			djphStr = Webservice.getRemoteInfo(Constant.GET_DJPH_KNOW_LIST_METHOD, djphJson);
		}
	}

	// 点击事件 底部菜单切换，查询画面开始。
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Swaps the title bar for the search bar, sliding the search bar in from above over 500
		// ms.
		case R.id.searchBtn:
			TranslateAnimation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowAction.setDuration(500);
			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View searchView = findViewById(R.id.searchLayout);
			searchView.startAnimation(mShowAction);
			searchView.setVisibility(View.VISIBLE);
			break;
		case R.id.cancleBtn:
			TranslateAnimation mShowAction1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowAction1.setDuration(500);
			findViewById(R.id.searchLayout).setVisibility(View.GONE);
			View titleView = findViewById(R.id.titleLayout);
			titleView.startAnimation(mShowAction1);
			titleView.setVisibility(View.VISIBLE);
			// peekDecorView returns null when the window has no decor yet, in which case there is
			// no keyboard to hide.
			View view = getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			break;
		case R.id.menu_main_page:
			// Reloading the page ends in onPageFinished, which runs the fetch again while reusing
			// feeds already fetched.
			mWebFlash.loadUrl("file:///android_asset/html/mainPage/MainPage.html");
			break;
		case R.id.menu_category:
			Intent intent = new Intent();
			intent.setClass(MainPageActivity.this, MainActivity.class);
			// Opens the category list on the same fixed label, with its display name passed
			// alongside.
			intent.putExtra("bundleLabelId", Constant.INIT_LABELID);
			intent.putExtra("bundleName", "美容保健");
			startActivity(intent);
			break;
		case R.id.menu_faxian:

			Intent faxianIntent = new Intent(this, MyFoundActivity.class);
			startActivity(faxianIntent);
			break;
		case R.id.menu_more:
			Intent moreintent = new Intent();
			moreintent.setClass(MainPageActivity.this, SettingActivity.class);
			startActivity(moreintent);
			break;
		}
	}

	// 退出应用。
	private AlertDialog dlg;

	@Override
	public void onBackPressed() {
		// Back does not finish directly; it opens a confirmation dialog with a custom layout.
		dlg = new AlertDialog.Builder(MainPageActivity.this).create();
		dlg.show();
		Window window = dlg.getWindow();
		// Set after show() because the alert dialog installs its own content when first shown,
		// which would replace a layout set earlier.
		window.setContentView(R.layout.exit_window);
		Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed before finish so it is not left attached to the closing
				// window.
				if (dlg != null) {
					dlg.dismiss();
				}
				finish();
			}
		});
		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
			};
		});
	}

	// umeng统计页面启动
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics library sees each visible period of
		// this screen.
		MobclickAgent.onResume(this);
	}

	// umeng统计页面关闭
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
