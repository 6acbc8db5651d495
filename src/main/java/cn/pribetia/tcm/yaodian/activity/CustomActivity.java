/*
 * Collects feedback text, posts it to the server on a background thread and reports the result on
 * the main thread. The worker stores the raw reply in feedbackStr and then messages
 * feedbackHandler, which reads that field, so the handler must exist before any send can run. A
 * reply counts as success only when it is JSON whose errorCode is "success". On success the screen
 * closes; otherwise a failure toast shows and the typed text stays for another try.
 */
package cn.pribetia.tcm.yaodian.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.pribetia.tcm.yaodian.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户反馈：把输入的意见提交到服务端。
 */
public class CustomActivity extends Activity implements View.OnClickListener {
	private EditText feedbackText;
	/**
	 * Starts empty. It holds the last raw reply, written by the worker thread and read by the
	 * handler.
	 */
	private String feedbackStr = "";
	private Handler feedbackHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_custom);
		feedbackText = (EditText) findViewById(R.id.feedbackText);
		findViewById(R.id.sendButton).setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);

		// Bound to the main looper, so the toast and finish run on the UI thread even though the
		// message comes from the worker.
		feedbackHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The "error" check runs first so that reply skips JSON parsing. A reply that
					// parses but has no errorCode makes getString throw JSONException and falls
					// through to the failure toast.
					if (!"error".equals(feedbackStr)
							&& "success".equals(new JSONObject(feedbackStr).getString("errorCode"))) {
						Toast.makeText(CustomActivity.this, "提交成功，感谢您的反馈！", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(CustomActivity.this, "提交失败，请检查网络或重试！", Toast.LENGTH_SHORT).show();
			}
		};
	}

	private void send() {
		String content = feedbackText.getText().toString().trim();
		// The text is trimmed first, so input of only spaces is rejected like empty input.
		if ("".equals(content)) {
			Toast.makeText(this, "请输入反馈内容！", Toast.LENGTH_SHORT).show();
			return;
		}
		// JSONObject.quote escapes quotes and backslashes, so user text cannot break the request
		// body: a"b becomes "a\"b".
		final String jsonString = "{\"type\":\"tcm_yaodian\",\"content\":" + JSONObject.quote(content) + "}";
		// Each tap on send starts its own thread, so two quick taps send two requests.
		new Thread(new Runnable() {
			@Override
			public void run() {
				feedbackStr = Webservice.getRemoteInfo("addFeedback", jsonString);
				feedbackHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.sendButton:
			send();
			break;
		}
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
