package cn.pribetia.tcm.yaodian;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.pribetia.tcm.yaodian.activity.MainPageActivity;
import cn.pribetia.tcm.yaodian.activity.R;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start, left out of the test run: starts the stand-in portal with the data file
 * -Dportal.data names (the shipped one by default), runs the launcher activity against it, finishes
 * its page load as the host would, and prints the scripts its WebView is handed.
 */
public class Start extends PortalTest {

	@Test
	public void home() throws Exception {
		portal.stop();
		portal = start(Paths.get(System.getProperty("portal.data", DATA.toString())));
		MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		WebView web = home.findViewById(R.id.main_page);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		for (String script : scripts(web, 3)) {
			System.out.println(script);
		}
	}
}
