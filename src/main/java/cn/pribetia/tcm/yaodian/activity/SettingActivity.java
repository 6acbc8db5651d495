/*
 * Runs a settings screen that shows a local HTML page in a WebView, and the page's script calls
 * back into Java through an object registered as "demo". Through that object the page can start an
 * update check, list saved knowledge entries, open an entry or another screen, and close this
 * screen. An update check runs in this order: checkUpdate runs on the main thread, a worker thread
 * polls the web service, checkUpdateHandler parses the reply, showUpdataDialog asks the user, and
 * downLoadApk downloads the package, checks its signer and hands it to the installer. The worker
 * thread and the handler pass the reply through checkUpdateStr, which has to go back to "" after
 * each check.
 */
package cn.pribetia.tcm.yaodian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.yaodian.constants.Constant;
import cn.pribetia.tcm.yaodian.util.CustomUtil;
import cn.pribetia.tcm.yaodian.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener {
	private MoreSettingJs moreSettingJs;
	private WebView mWebFlash;
	private ProgressDialog progressDialog;
	private Handler checkUpdateHandler ;
	private Handler bdCheckUpdateHandler ;
	
	private Handler updateSuccessHandler ;
	private Thread checkUpdateThread;
	/**
	 * Set by downLoadApk and dismissed by updateSuccessHandler, the download thread and onDestroy.
	 */
	private ProgressDialog pd; // 进度条对话框
	private AlertDialog dlg; //升级确认弹出窗
	/**
	 * Relative path from the update reply, appended to the download server base in downLoadApk.
	 */
	private String downUrl;//升级包下载路径
	/**
	 * Shared by the worker thread and checkUpdateHandler: "" means no reply yet, "error" means the
	 * service call failed, and anything else is parsed as JSON.
	 */
	private String checkUpdateStr="";
	/**
	 * Created when the activity is constructed, so it posts to the main thread; the bridge methods
	 * use it to get off the WebView's script thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Reused for each favourites listing and cleared at the start of getMyFav.
	 */
	private StringBuffer favSb = new StringBuffer();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		// The window feature has to be requested before setContentView, and Android throws if it
		// comes later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_more_setting);
		// Must follow setContentView, because loadFlash looks up the WebView in this layout.
		loadFlash() ;
		// Any message sent here only shows the checking dialog and stores it in progressDialog.
		bdCheckUpdateHandler = new Handler() {
			public void handleMessage(Message msg) {
				checkBdUpdate() ;
			}
		} ;
		
		checkUpdateHandler = new Handler(){	//升级检测结果handler
		        public void handleMessage(Message arg){
		        	// The reply is parsed only when the service did not report failure; a reply
		        	// that is not valid JSON ends in the same failure toast through the catch.
		        	if(!"error".equals(checkUpdateStr)){
		        		try {
			    			JSONObject result=new JSONObject(checkUpdateStr);
			    			Boolean isUpdate=result.getBoolean("isUpdate");//解析json
			    			if(isUpdate){
			    				progressDialog.dismiss();
			    				downUrl=result.getString("url");
			    				showUpdataDialog();
			    			}else{
			    				progressDialog.dismiss();
				    			Toast toast=Toast.makeText(SettingActivity.this, "当前版本是最新版本无需下载！", Toast.LENGTH_LONG);
				   			    toast.show();
			    			}
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    				progressDialog.dismiss();
		    				Toast.makeText(SettingActivity.this, "版本检测失败，请检查网络或者重试！", Toast.LENGTH_SHORT).show();
		    			}
		        	}else{
		        		progressDialog.dismiss();
		        		Toast toast=Toast.makeText(SettingActivity.this, "版本检测失败，请检查网络或者重试！", Toast.LENGTH_SHORT);
		   			    toast.show();
		        	}
		        	// Resetting to "" lets the next check enter the polling loop; if the field
		        	// kept an earlier JSON reply, the loop condition would skip the service call.
		        	checkUpdateStr="";
		        }
		};
		// Handles the download failure path, even though the name says success: it dismisses the
		// download dialog and shows the failure toast on the main looper.
		updateSuccessHandler = new Handler(getMainLooper()) {
		        public void handleMessage(Message msg) {
		        	if(pd!=null ){
						pd.dismiss();
		        	}
		        	Toast toast=Toast.makeText(SettingActivity.this, "下载失败，请检查网络或者去中药世界www.downloads.example手动下载！", Toast.LENGTH_SHORT);
	   			    toast.show();
		          }
		};
	}
	
	/**
	 * 关闭进度框
	 */
	public void closeProgressDialog(ProgressDialog progressDialog) {
		if (progressDialog != null) {
			// Dismissing can throw once the dialog's window is gone, so errors are logged instead
			// of passed on.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void loadFlash() {
		moreSettingJs = new MoreSettingJs() ;
		mWebFlash = (WebView) this.findViewById(R.id.more_setting);
		WebSettings setting = this.mWebFlash.getSettings();
        setting.setPluginState(WebSettings.PluginState.ON);
        // Script must run for the page to reach the "demo" bridge, and file access lets it load
        // from the asset folder.
        setting.setJavaScriptEnabled(true);
        setting.setAllowFileAccess(true);
        setting.setDefaultTextEncodingName("UTF-8");
        this.mWebFlash.requestFocus();
        this.mWebFlash.setBackgroundColor(55);
        this.mWebFlash.setWebChromeClient(new MyWebChromeClient());
        this.mWebFlash.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The bridge is registered before loadUrl so that window.demo exists when the page's
        // script starts.
        this.mWebFlash.addJavascriptInterface(moreSettingJs, "demo");
		this.mWebFlash.loadUrl("file:///android_asset/html/MoreSetting.html");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void checkBdUpdate(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在检测版本...");
		progressDialog.show();
	}
	
	public void checkUpdate() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在检测版本...");
		progressDialog.show();
		checkUpdateThread=new Thread(new Runnable() {
			public void run() {
				int tries=3;
				// Builds {"type":"tcm_yaodian","versionCode":"<code>"}, with the version code sent
				// as a quoted string.
				String arg="{\"type\":\""+"tcm_yaodian"+"\","+"\"versionCode\":\""+CustomUtil.getVersionCode(SettingActivity.this)+"\"}";
				// Makes at most three calls and stops at the first reply that is neither empty nor
				// "error". For example, if the first call gives "error" and the second gives JSON,
				// the loop ends with tries at 1.
				while(tries>0 && ("".equals(checkUpdateStr) || "error".equals(checkUpdateStr))){
					checkUpdateStr= Webservice.getRemoteInfo(Constant.CHECK_UPDATE_METHOD,arg);
					tries--;
				}
				// checkUpdateHandler was created on the main thread, so the result is handled
				// there, where the dialogs can be touched.
				checkUpdateHandler.sendEmptyMessage(0);
			}
        });
		checkUpdateThread.start();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * 按钮监听事件
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			
		}
	}
	
	protected void showUpdataDialog(){//提示更新
	   AlertDialog.Builder builer = new AlertDialog.Builder(SettingActivity.this) ;
     	dlg= builer.create();
		// The dialog is shown before its window content is replaced with the custom layout, so the
		// buttons are looked up in that layout.
		dlg.show();
		Window window = dlg.getWindow();
	    window.setContentView(R.layout.exit_window);
	    TextView querentuichu = (TextView)window.findViewById(R.id.querentuichu);
	    querentuichu.setText("中药世界存在新版本，是否更新？建议在wifi环境下下载！");
	    Button btn_ok = (Button)window.findViewById(R.id.btn_ok);
	    btn_ok.setOnClickListener(new View.OnClickListener()
	    {
		    public void onClick(View v)
		    {
		    	// The confirmation dialog stays open while the download starts; only the cancel
		    	// button closes it.
		    	downLoadApk();//下载apk
		     }
		});
	    Button btn_cancel = (Button)window.findViewById(R.id.btn_cancel);
	    btn_cancel.setOnClickListener(new View.OnClickListener()
	    {
		    public void onClick(View v)
		    {
			   dlg.cancel();
		     }
	    });

	}
	
	protected void downLoadApk() { //下载apk
		pd = new ProgressDialog(SettingActivity.this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		// 显示下载框
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer("http://www.downloads.example"+downUrl, pd);
					// The file is null when external storage is not mounted, and hasSameSigner
					// then rejects it.
					sleep(1000);
					// A package whose signer differs from this app's is deleted and reported as a
					// failed download instead of being installed.
					if (!hasSameSigner(file)) {
						if (file != null) {
							file.delete();
						}
						updateSuccessHandler.sendEmptyMessage(0);
						return;
					}
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					updateSuccessHandler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	//校验安装包与当前应用的签名是否一致
	private boolean hasSameSigner(File file) {
		// A null file comes from getFileFromServer when storage is unavailable.
		if (file == null) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same number of signatures in the same order, and compares
			// them one by one.
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	//安装apk
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/** 
	 * 从服务器下载更新APK 
	 * @param path 路径 
	 */
	public File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		//如果相等的话表示当前的sdcard挂载在手机上并且是可用的 
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Returns null, without any network access, unless external storage is mounted.
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			//获取到文件的大小 
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			// 存在本应用自己的目录，签名校验后到安装前其他应用不能替换它
			File file = new File(getExternalFilesDir(null), "updata.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			try {
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// 获取当前下载量 
					pd.setProgress(total);
				}
			} finally {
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
	
	/**
	 * 转义文本，使其可放入showMyFav的单引号JavaScript字符串中作为HTML内容
	 */
	private static String escapeForJs(String text) {
		if (text == null) {
			return null;
		}
		// & is replaced first, so the entities added later are not escaped again, and backslash
		// comes before the quote so the added backslashes are not doubled. For example, It's <b>
		// becomes It\'s &lt;b&gt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * 页面销毁事件
	 */
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the download dialog from outliving the activity's window.
		if(pd != null){
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * 页面恢复事件
	 */
	@Override
    public void onResume() {
		super.onResume();
		// Paired with onPause for the analytics session tracking.
		MobclickAgent.onResume(this);
	}
	
	/**
	 * 页面暂停事件
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private final class MoreSettingJs {
    	
    	public MoreSettingJs() {
    		
    	}
    	
    	/**
    	 * 检测版本
    	 */
    	@JavascriptInterface
    	public void checkUpdate() {
    		// 页面脚本在webview自己的线程调用，进度框须在主线程创建
    		mHandler.post(new Runnable() {
    			public void run() {
    				SettingActivity.this.checkUpdate() ;
    			}
    		}) ;
    	}
    	
    	/**
    	 * 返回到知识条目页
    	 */
    	@JavascriptInterface
    	public void backToKnowList() {
    		// Closing returns to whichever screen started this one.
    		SettingActivity.this.finish();
    	}
    	

		@JavascriptInterface
    	public void getMyFav() {
			// The shared buffer is cleared first, so listings from repeated calls don't pile up;
			// an empty table gives "<ul></ul>".
			favSb.setLength(0) ;
			favSb.append("<ul>") ;
			SQLiteDatabase db = SettingActivity.this.openOrCreateDatabase("knowledge.db", MODE_PRIVATE, null);
			// Lists newest first, ordered by addTime descending.
			Cursor c = db.rawQuery("SELECT * FROM knowledge order by addTime desc ", new String[] {}) ;
			try {
				while (c.moveToNext()) {
					// In Java source \\' becomes \' in the built text, which stays an escaped
					// quote inside showMyFav's single-quoted string argument.
					favSb.append("<li onclick=\"window.demo.viewKnowledge(\\'")
					.append(c.getString(c.getColumnIndex("knowId")))
					.append("\\')\">")
					.append(escapeForJs(c.getString(c.getColumnIndex("title"))))
					.append("</li>") ;
				}
			} finally {
				c.close();
				db.close();
			}
			favSb.append("</ul>") ;
			// WebView calls have to run on the main thread, so the result goes to the page through
			// mHandler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mWebFlash.loadUrl("javascript:showMyFav('"+favSb.toString()+"')") ;
				}
			}) ;
			
    	}
		
		@JavascriptInterface
    	public void viewKnowledge(String id) {
    		// ViewActivity gets the entry id as the "knowId" extra.
    		Intent Intent1 = new Intent() ;
    		Intent1.setClass(SettingActivity.this, ViewActivity.class) ;
    		Bundle Bundle1 = new Bundle() ;
    		Bundle1.putString("knowId", id) ;
    		Intent1.putExtras(Bundle1) ;
    		SettingActivity.this.startActivity(Intent1);
    	}
		
		@JavascriptInterface
		public void yhfk(){
			Intent Intent1 = new Intent() ;
    		Intent1.setClass(SettingActivity.this, CustomActivity.class) ;
    		SettingActivity.this.startActivity(Intent1);
		}
    }
	
	
	/**
	 * Installed as the WebView's chrome client in loadFlash.
	 */
	private final class MyWebChromeClient extends WebChromeClient {
    	
    	public MyWebChromeClient() {
    		
    	}
    	
    	public boolean onKeyDown(int keyCoder, KeyEvent event) {
    		// The back key steps back through the WebView history when there is one, and returns
    		// true to mark the key as handled.
    		if (mWebFlash.canGoBack() && keyCoder == KeyEvent.KEYCODE_BACK) {
    			mWebFlash.goBack();
    			 return true;
    		 }
    		 return false;
    	}
    	   
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// A URL containing "tel:" is not loaded, and every URL returns true.
    		if(url.indexOf("tel:")<0){
    			view.loadUrl(url);
    		}
    	    return true;
    	}
    }
	
	
}
