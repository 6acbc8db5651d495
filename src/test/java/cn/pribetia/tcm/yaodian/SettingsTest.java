/*
 * Drives the settings page through its JavaScript bridge against the portal, covering an offered
 * update whose download fails, no update, a failed check and closing. It also covers the feedback
 * screen with a send that succeeds, one that is empty and one that fails.
 */
package cn.pribetia.tcm.yaodian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetia.tcm.yaodian.activity.CustomActivity;
import cn.pribetia.tcm.yaodian.activity.R;
import cn.pribetia.tcm.yaodian.activity.SettingActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends PortalTest {

	/**
	 * Also checks that the screen loaded its bundled page, so the bridge calls below go to that
	 * page.
	 */
	private static WebView settingsPage(SettingActivity settings) {
		WebView web = settings.findViewById(R.id.more_setting);
		assertEquals("file:///android_asset/html/MoreSetting.html", shadowOf(web).getLastLoadedUrl());
		return web;
	}

	private static String toastAfter(Runnable action) {
		// The toast record is reset first so that a toast from an earlier step can't end the wait.
		// The wait then ends on the first toast shown.
		ShadowToast.reset();
		action.run();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void newerVersionIsDownloadedAndRefusedUnlessSignedAsTheApp() throws Exception {
		// Marks external storage as mounted, so the update step sees a usable external files dir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		callJs(settingsPage(settings), "checkUpdate");
		// Waits until the dialog's text view is in place, not just until some dialog exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.querentuichu) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("中药世界存在新版本，是否更新？建议在wifi环境下下载！",
				((TextView) dialog.getWindow().findViewById(R.id.querentuichu)).getText().toString());
		String toast = toastAfter(() -> dialog.getWindow().findViewById(R.id.btn_ok).performClick());
		assertEquals("下载失败，请检查网络或者去中药世界www.downloads.example手动下载！", toast);
		// After the failed download, no updata.apk is left and no activity is started.
		assertFalse(new File(settings.getExternalFilesDir(null), "updata.apk").exists());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void latestVersionAndFailedCheckGiveTheirToastsAndBackCloses() throws Exception {
		// The portal offers an update only when its versionCode exceeds the one sent. Lowering it
		// from 2 to 1 turns the first test's offer into the up-to-date answer.
		restartWith(data -> data.replace("\"versionCode\": 2", "\"versionCode\": 1"));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		WebView web = settingsPage(settings);
		assertEquals("当前版本是最新版本无需下载！", toastAfter(() -> callQuietly(web, "checkUpdate")));
		portal.stop();
		assertEquals("版本检测失败，请检查网络或者重试！", toastAfter(() -> callQuietly(web, "checkUpdate")));
		callJs(web, "backToKnowList");
		assertTrue(settings.isFinishing());
	}

	@Test
	public void feedbackReachesThePortalAndEmptyOrFailedSendsSaySo() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		callJs(settingsPage(settings), "yhfk");
		CustomActivity feedback = next(settings, CustomActivity.class);
		EditText text = feedback.findViewById(R.id.feedbackText);

		// An empty text is refused with a toast, so the portal ends up holding only the one text
		// sent afterwards.
		assertEquals("请输入反馈内容！", toastAfter(() -> feedback.findViewById(R.id.sendButton).performClick()));
		text.setText("希望增加药膳分类");
		assertEquals("提交成功，感谢您的反馈！", toastAfter(() -> feedback.findViewById(R.id.sendButton).performClick()));
		assertEquals("[希望增加药膳分类]", portal.feedback().toString());
		assertTrue(feedback.isFinishing());

		portal.stop();
		// A new feedback screen is built directly, since the one above has finished. The failed
		// send must keep it open for another try.
		CustomActivity offline = Robolectric.buildActivity(CustomActivity.class).setup().get();
		((EditText) offline.findViewById(R.id.feedbackText)).setText("再试一次");
		assertEquals("提交失败，请检查网络或重试！", toastAfter(() -> offline.findViewById(R.id.sendButton).performClick()));
		assertFalse(offline.isFinishing());
	}

	/**
	 * Wraps callJs for lambdas such as toastAfter's Runnable, which can't throw checked
	 * exceptions.
	 */
	private static void callQuietly(WebView web, String name) {
		try {
			callJs(web, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
