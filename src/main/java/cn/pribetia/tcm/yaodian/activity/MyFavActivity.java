/*
 * Shows the saved favourites in a full-screen WebView. The bundled MyFav page calls demo.getMyFav,
 * which reads every row of the local knowledge table newest first, builds an HTML list and passes
 * it to the page's showMyFav function on the UI thread. Tapping a row calls demo.viewKnowledge
 * with that row's knowId to open the detail screen, and the back button closes the activity.
 */
package cn.pribetia.tcm.yaodian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class MyFavActivity extends Activity implements View.OnClickListener {
	private WebView mWebFlash; // webview显示页面
	private ImageButton backButton;// 返回按钮
	private Handler mHandler = new Handler();
	private ProgressDialog pd;
	private MyFavJs myFavJs;
	/**
	 * Reused across calls: cleared at the start of getMyFav and read later by the posted runnable.
	 */
	private StringBuffer favSb = new StringBuffer();

	// 初始化
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart(); // umeng统计用
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_myfound);
		loadFlash();

	}

	// 加载收藏页面，绑定js
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void loadFlash() {
		myFavJs = new MyFavJs();
		mWebFlash = (WebView) findViewById(R.id.my_found);
		WebSettings setting = mWebFlash.getSettings();
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setJavaScriptEnabled(true);
		setting.setAllowFileAccess(true);
		setting.setDefaultTextEncodingName("UTF-8");
		mWebFlash.requestFocus();
		mWebFlash.setBackgroundColor(55);
		mWebFlash.setWebChromeClient(new MyWebChromeClient());
		mWebFlash.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Registered before loadUrl so the page can call getMyFav and viewKnowledge as demo.
		mWebFlash.addJavascriptInterface(myFavJs, "demo");
		mWebFlash.loadUrl("file:///android_asset/html/Myfound/MyFav.html");
		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so the options menu stays empty.
		return true;
	}

	/**
	 * 当Activity销毁时触发
	 */
	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so a dialog still on screen is not left attached to the
		// destroyed window.
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	// 点击事件 返回按钮
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			this.finish();
			break;

		}
	}

	// 画面加载js构造
	private final class MyFavJs {
		public MyFavJs() {
		}

		// 获取收藏的信息
		@JavascriptInterface
		public void getMyFav() {
			// setLength(0) empties the shared buffer so a repeated call does not append to the
			// previous list.
			favSb.setLength(0);
			favSb.append("<ul>");
			// Runs on the WebView's JavaScript thread, so the query stays off the UI thread. The
			// finally block closes cursor and database even if a row fails.
			SQLiteDatabase db = openOrCreateDatabase("knowledge.db", MODE_PRIVATE, null);
			// An empty table yields just <ul></ul>.
			Cursor cursor = db.rawQuery("SELECT * FROM knowledge order by addTime desc ", new String[0]);
			try {
				while (cursor.moveToNext()) {
					// String.valueOf turns a null column into the text null instead of failing.
					// knowId goes through escapeJsArg and title through escapeHtml, the same
					// two-level quoting as the home page's item rows.
					favSb.append("<li onclick=\"window.demo.viewKnowledge(\\'"
							+ escapeJsArg(String.valueOf(cursor.getString(cursor.getColumnIndex("knowId")))) + "\\')\">"
							+ escapeHtml(String.valueOf(cursor.getString(cursor.getColumnIndex("title"))))
							+ "<img width=\"20px\" src=\"jiantou.png\"/></li>");
				}
			} finally {
				cursor.close();
				db.close();
			}
			favSb.append("</ul>");
			mHandler.post(new Runnable() {
				public void run() {
					// Posted because WebView methods must be called on the UI thread; the list
					// goes inside a single-quoted JavaScript string.
					mWebFlash.loadUrl("javascript:showMyFav('" + favSb.toString() + "')");
				}
			});

		}

		// 查看知识
		@JavascriptInterface
		public void viewKnowledge(String id) {
			Intent intent = new Intent();
			intent.setClass(MyFavActivity.this, ViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("knowId", id);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}

	// 转义插入html中的文本
	private static String escapeHtml(String s) {
		// Same mapping as MainPageActivity.escapeHtml: for example, A&B "x" becomes A&amp;B
		// &quot;x&quot;.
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
	private static String escapeJsArg(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\\\").append('u').append("0000".substring(hex.length())).append(hex);
			}
		}
		return sb.toString();
	}

	private final class MyWebChromeClient extends WebChromeClient {
		public MyWebChromeClient() {
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {

			if (mWebFlash.canGoBack() && (keyCode == KeyEvent.KEYCODE_BACK)) {
				mWebFlash.goBack();
				return true;
			} else {
				return false;
			}

		}

		// 网页跳转不弹出系统浏览器
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.indexOf("tel:") < 0) {
				view.loadUrl(url);
			}
			return true;
		}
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
