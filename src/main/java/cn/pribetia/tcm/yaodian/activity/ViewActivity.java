/*
 * Shows one knowledge item fetched from the server by the knowId extra, and lets the user save it
 * to a local favourites table. onCreate starts a worker that requests the item up to three times,
 * leaves the reply in knowStr and messages knowHandler. The handler fills the title and content on
 * the main thread, and only a good reply enables the favourite button. addFav stores the title
 * that this handler set. The messagetype extra decides whether back just closes the screen or
 * returns to MainPageActivity.
 */
package cn.pribetia.tcm.yaodian.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.yaodian.constants.Constant;
import cn.pribetia.tcm.yaodian.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 知识详情：显示一条知识的标题和内容，可加入收藏。
 */
public class ViewActivity extends Activity implements View.OnClickListener {
	private String knowId;
	private String messagetype;
	private String title;
	/**
	 * Empty means not yet fetched. The retry loop treats both empty and "error" as needing another
	 * request.
	 */
	private String knowStr = "";
	private TextView knowTitle;
	private TextView knowContent;
	private Button favButton;
	private Handler knowHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_view);
		// The intent must carry extras, at least knowId. A missing messagetype is treated as a
		// push launch in onBackPressed.
		Bundle bundle = getIntent().getExtras();
		knowId = bundle.getString("knowId");
		messagetype = bundle.getString("messagetype");

		knowTitle = (TextView) findViewById(R.id.knowTitle);
		knowContent = (TextView) findViewById(R.id.knowContent);
		favButton = (Button) findViewById(R.id.favButton);
		favButton.setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);

		knowHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (!"error".equals(knowStr)) {
						JSONObject know = new JSONObject(knowStr);
						title = know.getString("title");
						knowTitle.setText(title);
						// The content arrives as HTML and Html.fromHtml turns it into styled text.
						knowContent.setText(Html.fromHtml(know.getString("content")));
						// Only a parsed reply enables the button, so any saved favourite carries
						// the fetched title.
						favButton.setEnabled(true);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(ViewActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT).show();
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				String jsonString = "{\"knowId\":" + JSONObject.quote(knowId) + "}";
				// 最多请求三次
				int i = 3;
				// i starts at 3 and drops by one per request. A first good reply stops after one
				// request; three failed replies stop the loop, and the handler then shows the
				// failure toast.
				while (i > 0 && ("".equals(knowStr) || "error".equals(knowStr))) {
					i--;
					knowStr = Webservice.getRemoteInfo(Constant.GET_KNOWLEDGE_INFO, jsonString);
				}
				knowHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	// 加入收藏，已收藏的移到最前
	private void addFav() {
		SQLiteDatabase db = openOrCreateDatabase("knowledge.db", MODE_PRIVATE, null);
		try {
			// Deleting before inserting means an item that is already saved gets a fresh addTime
			// and moves to the newest position. No duplicate rows are left.
			db.execSQL("DELETE FROM knowledge WHERE knowId = ?", new Object[] { knowId });
			db.execSQL("INSERT INTO knowledge (knowId, title, addTime) VALUES (?, ?, ?)", new Object[] { knowId, title,
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) });
			Toast.makeText(this, "收藏成功！", Toast.LENGTH_SHORT).show();
		} finally {
			db.close();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
		case R.id.favButton:
			addFav();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// 应用内打开的直接关闭，推送打开的回到首页
		if (!"app".equals(messagetype)) {
			Intent intent = new Intent(this, MainPageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
