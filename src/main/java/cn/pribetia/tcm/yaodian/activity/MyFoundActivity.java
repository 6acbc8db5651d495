/*
 * Shows a list of downloadable apps in a full-screen WebView and lets the user download and
 * install one. loadFlash loads a bundled HTML page and exposes MyFoundJs to it; once the page
 * reaches full progress, firstStart fetches the list on a background thread into the shared result
 * field and signals showMyFoundHandler. That handler has MyFoundJs render result through
 * getMyFound and pass the HTML to the page's showMyFound function. A page call to downApp records
 * name and downUrl, then showUpdataDialog asks for confirmation and downLoadApk downloads with
 * getFileFromServer on a worker thread before calling installApk.
 */
package cn.pribetia.tcm.yaodian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.yaodian.constants.Constant;
import cn.pribetia.tcm.yaodian.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFoundActivity extends Activity implements OnClickListener{
	private WebView mWebFlash;
	private String downUrl;
	private String name;
	private Thread firstThread;
	private Button mainPageButton;
	private Button categoryButton;
	private Button moreButton;
	private Button faxianButton;
	private ProgressDialog pd;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// 在launcher Activity中或者在您有异步网络调用的Activity中初始化SDK
		PushAgent.getInstance(this).onAppStart();

		// requestWindowFeature must run before setContentView or Android throws, and loadFlash
		// must follow setContentView because it looks up views in that layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_myfound);
		loadFlash();
		// Runs on the main looper: the download worker in downLoadApk sends here on any exception,
		// so it dismisses pd and shows a download-failed toast.
		updateSuccessHandler = new Handler(getMainLooper()){
			public void handleMessage(android.os.Message msg) 
			{
				if(pd!=null){
					pd.dismiss();
				}
				Toast toast = Toast.makeText(MyFoundActivity.this, "下载失败，请检查网络或者去官网www.herbal-shop.example手动下载！", Toast.LENGTH_SHORT);
				toast.show();
			};
		};
		
		// firstStart's thread always sends one message here after its retry loop, whether or not
		// the fetch succeeded, which triggers rendering.
		showMyFoundHandler = new Handler(){
			public void handleMessage(android.os.Message msg) 
			{
				myFoundJs.showMyfound();
			};
		};
	}
	/**
	 * Written by the fetch thread and read when rendering; "" means not fetched yet and "error" is
	 * treated as failure by both firstStart and getMyFound.
	 */
	private String result = "";
	public void firstStart(){
		firstThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Up to three fetches; e.g. "error" then valid JSON means the third pass sees a
				// usable result and breaks, and three failures leave the last value in result.
				int tries = 3;
				String jsonString = "{\"type\":\"tcm_meirong\"}";
				while(tries > 0){
					//拿取远程数据库
					if("".equals(result)||"error".equals(result)){	
						result = Webservice.getRemoteInfo(Constant.GET_MY_FOUND_METHOD, jsonString);
					}else{
						break;
					}
					tries --;
				}
				showMyFoundHandler.sendEmptyMessage(0);
			}
		});
		firstThread.start();
	}
	public void closeProgressDialog(ProgressDialog pd){
		try{
			if (pd != null) {
				pd.dismiss();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void loadFlash() {
		myFoundJs = new MyFoundJs();
		mWebFlash = (WebView) findViewById(R.id.my_found);
		WebSettings webSettings = mWebFlash.getSettings();
		webSettings.setPluginState(PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		mWebFlash.requestFocus();
		mWebFlash.setBackgroundColor(55);
		mWebFlash.setWebChromeClient(new MyWebChromeClient());
		mWebFlash.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Exposes MyFoundJs's annotated methods to page scripts under the name demo.
		mWebFlash.addJavascriptInterface(myFoundJs , "demo");
        mWebFlash.loadUrl("file:///android_asset/html/Myfound/MyFound.html");
        mainPageButton = (Button) findViewById(R.id.menu_main_page);
		categoryButton = (Button) findViewById(R.id.menu_category);
		faxianButton = (Button) findViewById(R.id.menu_faxian);
		moreButton = (Button) findViewById(R.id.menu_more);
		mainPageButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		faxianButton.setOnClickListener(this);
	}
	private final class MyFoundJs {
		public MyFoundJs(){}
	    @JavascriptInterface
	    public void showMyfound() {
	    	// Like downApp, this posts to mHandler so loadUrl runs on the main thread.
	    	mHandler.post(new Runnable() {
				public void run() {
					// The HTML sits inside a single-quoted script string, which is why getMyFound
					// writes the onclick quotes as \' so they survive that literal.
					mWebFlash.loadUrl("javascript:showMyFound('"+getMyFound(result)+"')");
				}
			});
	    }
	    @JavascriptInterface
	    public void downApp(String name,String downUrl){
	    	// Stored on the activity because showUpdataDialog and the download thread read them
	    	// later.
	    	MyFoundActivity.this.downUrl = downUrl;
	    	MyFoundActivity.this.name = name;
	    	// 页面脚本在webview自己的线程调用，对话框须在主线程创建
	    	mHandler.post(new Runnable() {
				public void run() {
					showUpdataDialog();
				}
			});
	    }
	}
	private final class MyWebChromeClient extends WebChromeClient {
    	/**
    	 * Steps the WebView back through its history on the back key when it can, and otherwise
    	 * reports the key as unhandled.
    	 */
    	public boolean onKeyDown(int keyCoder, KeyEvent event) {
			if (mWebFlash.canGoBack() && keyCoder == KeyEvent.KEYCODE_BACK) {  
				mWebFlash.goBack();
				return true;
			}
			
			return false;
		}
		/**
		 * Loads any URL not containing "tel:" into the same view and reports every URL as handled.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.indexOf("tel:") < 0) {
				view.loadUrl(url);
			}
			return true;
		}
		public void onProgressChanged(WebView view, int newProgress) {
			// firstThread is set synchronously inside firstStart, so later 100% events, such as
			// after a reload, do not fetch again.
			if(newProgress == 100 && firstThread == null){// 只拉取一次
				firstStart();
			}
			super.onProgressChanged(view, newProgress);
		}
    }
	private Handler showMyFoundHandler;
	/**
	 * Created during construction on the main thread, so everything posted to it runs there.
	 */
	private final Handler mHandler = new Handler();  
	public String getMyFound(String result){
		StringBuffer sb = new StringBuffer();
		try {
			// An empty result gets past this check but fails in the JSONObject constructor, ending
			// in the same error paragraph via the catch.
			if(!"error".equals(result)){
				sb.append("<ul class=\"myFoundUl\">");
				JSONObject jsonObject = new JSONObject(result); 
				int total = jsonObject.getInt("total");
				JSONArray dataArray = jsonObject.getJSONArray("data");
				JSONObject info;
				// The loop count comes from the server's total, not the array length: total 3 with
				// only 2 entries throws at i = 2 and the whole list becomes the error paragraph.
				for(int i=0;i<total;i++){
					info = dataArray.getJSONObject(i);
					// Title and download link go through MainPageActivity.escapeJsArg for the
					// onclick arguments, while displayed text and the image path go through
					// escapeHtml; the image path is appended to a fixed host.
					sb.append("<li onclick=\"downApp(\\'"+MainPageActivity.escapeJsArg(info.getString("title"))+"\\',\\'"+MainPageActivity.escapeJsArg(info.getString("downlink"))+"\\')\">" +
							"<div class=\"left\"><img class=\"myFoundImg\" src=\"http://www.herbal-shop.example"+MainPageActivity.escapeHtml(info.getString("imgsrc"))+"\"/></div>" +
							"<div  class=\"right\">" +
								"<div class=\"myFoundTitle\" >"+MainPageActivity.escapeHtml(info.getString("title"))+"</div>" +
								"<div class=\"myFoundDes\" >"+MainPageActivity.escapeHtml(info.getString("description"))+"</div>" +
							"</div>" +
							"<div class=\"mianfei\">免费</div>" +
						"</li>");
				}
				sb.append("</ul>");
			}else{
				return "<p class=\"error\">拉取失败，请重试！</p>";
			}
		} catch (Exception e) {
			return "<p class=\"error\">拉取失败，请重试！</p>";
		}
		return sb.toString();
	}
	private MyFoundJs myFoundJs;
	private Handler updateSuccessHandler;
	private AlertDialog dlg;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public void onClick(View v) {
		// faxianButton has a listener but no case here, so clicking it does nothing.
		switch (v.getId()) {
		case R.id.menu_main_page:
			finish();
			break;
		case R.id.menu_category:
			Intent i = new Intent();
			i.setClass(MyFoundActivity.this, MainActivity.class);
			// Category opens MainActivity on the initial label with a fixed display name, then
			// closes this screen.
			i.putExtra("bundleLabelId", Constant.INIT_LABELID);
			i.putExtra("bundleName", "美容保健");
			startActivity(i);
			finish();
			break;
		case R.id.menu_more:
			Intent more = new Intent();
			more.setClass(MyFoundActivity.this, SettingActivity.class);
			startActivity(more);
			finish();
			break;
		}
		
	}
	protected void showUpdataDialog() {
		// The custom layout is set on the dialog's window after show(), and the buttons are looked
		// up in that window rather than in the activity.
		dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.exit_window);
		TextView querentuichu = (TextView) window.findViewById(R.id.querentuichu);
		// name holds the title from the most recent downApp call.
		querentuichu.setText("确认下载\""+name+"\"吗？建议在wifi环境下下载。");
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				downLoadApk();
			}
		});
		Button cancle = (Button) window.findViewById(R.id.btn_cancel);
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}
	protected void downLoadApk() {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 水平条
		pd.setMessage("正在下载。。");
		pd.show();
		new Thread() {
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				try {
					String baseUrl = "http://www.herbal-shop.example";
					// downUrl is a path appended to a fixed base address.
					File file = getFileFromServer(baseUrl + downUrl, pd);
					// Waits one second between finishing the download and launching the installer.
					sleep(1000);
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					// Covers network errors, read failures and a null file from getFileFromServer
					// reaching installApk.
					updateSuccessHandler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
		}.start();
	}

	protected void installApk(File file) {
		Intent intent = new Intent();
		// ACTION_VIEW with the APK MIME type asks the system to open the file in its package
		// installer.
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	public File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			// 存在本应用自己的目录，不放在其他应用也能改写的sd卡根目录
			File file = new File(getExternalFilesDir(null),"updata.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			try {
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				// A 2500-byte file reads as 1024, 1024 and 452 bytes, setting progress to 1024,
				// 2048 and 2500.
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// 获取当前下载量
					pd.setProgress(total);
				}
			} finally {
				// Streams and the connection are closed even when a read fails, and the exception
				// still propagates to downLoadApk.
				fos.close();
				bis.close();
				is.close();
				conn.disconnect();
			}
			return file;
		} else {
			return null;
		}
	}
	@Override
	protected void onDestroy() {
		// Dismisses a download dialog that is still showing so it does not outlive the activity's
		// window.
		if(pd!=null){
			pd.dismiss();
		}
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking; this call is paired with MobclickAgent.onPause below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private StringBuffer favSb = new StringBuffer();
}
