package cn.pribetia.tcm.yaodian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import cn.pribetia.tcm.yaodian.activity.MyFoundActivity;
import cn.pribetia.tcm.yaodian.activity.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DiscoverTest extends PortalTest {

	/** The script the discover page is handed with the portal's apps. */
	private static String apps(MyFoundActivity discover) {
		WebView web = discover.findViewById(R.id.my_found);
		assertEquals("file:///android_asset/html/Myfound/MyFound.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		return scripts(web, 1).get(0);
	}

	private static MyFoundActivity confirmDownload(String downlink) throws Exception {
		MyFoundActivity discover = Robolectric.buildActivity(MyFoundActivity.class).setup().get();
		String apps = apps(discover);
		assertTrue(apps, apps.startsWith("javascript:showMyFound('<ul class=\"myFoundUl\"><li onclick=\"downApp("
				+ "\\'\\\\u767e\\\\u8349\\\\u56fe\\\\u9274\\',\\'\\\\u002fapps\\\\u002fbaicao\\\\u002eapk\\')\">"));
		assertTrue(apps, apps.contains("<div class=\"myFoundTitle\" >百草图鉴</div>"));

		callJs(discover.findViewById(R.id.my_found), "downApp", "百草图鉴", downlink);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认下载\"百草图鉴\"吗？建议在wifi环境下下载。",
				((TextView) dialog.getWindow().findViewById(R.id.querentuichu)).getText().toString());
		dialog.getWindow().findViewById(R.id.btn_ok).performClick();
		return discover;
	}

	@Test
	public void appIsListedDownloadedAndHandedToTheInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyFoundActivity discover = confirmDownload("/apps/baicao.apk");
		waitFor(() -> shadowOf(discover).peekNextStartedActivity() != null);
		Intent install = shadowOf(discover).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(discover.getExternalFilesDir(null), new File(install.getData().getPath()).getParentFile());
		assertTrue(Files.readString(new File(install.getData().getPath()).toPath())
				.equals(Files.readString(Paths.get("stubs/portal/files/apps/baicao.apk"))));
	}

	@Test
	public void appTextIsEscapedForThePage() throws Exception {
		restartWith(data -> data.replace("常用中草药图谱", "<b>'&\\\"%</b>").replace("/apps/baicao.apk", "/a');x('"));
		String apps = apps(Robolectric.buildActivity(MyFoundActivity.class).setup().get());
		assertTrue(apps, apps.contains(",\\'\\\\u002fa\\\\u0027\\\\u0029\\\\u003bx\\\\u0028\\\\u0027\\')\">"));
		assertTrue(apps, apps.contains("<div class=\"myFoundDes\" >&lt;b&gt;&#39;&amp;&quot;&#37;&lt;/b&gt;</div>"));
	}

	@Test
	public void failedDownloadShowsItsToast() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		confirmDownload("/apps/missing.apk");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("下载失败，请检查网络或者去官网www.herbal-shop.example手动下载！", ShadowToast.getTextOfLatestToast());
	}
}
