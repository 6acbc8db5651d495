package cn.pribetia.tcm.yaodian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.pribetia.tcm.yaodian.activity.MainPageActivity;
import cn.pribetia.tcm.yaodian.activity.R;
import cn.pribetia.tcm.yaodian.activity.ViewActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomePageTest extends PortalTest {

	@Test
	public void homePageShowsAdsHotAndLatestAndOpensAnItem() throws Exception {
		MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		WebView web = home.findViewById(R.id.main_page);
		assertEquals("file:///android_asset/html/mainPage/MainPage.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

		List<String> calls = scripts(web, 3);
		assertTrue(calls.get(0), calls.get(0).startsWith("javascript:showImage('<a"));
		assertTrue(calls.get(0).contains("src=\"http://www.herbal-portal.example/images/tea.png\""));
		assertTrue(calls.get(1).startsWith("javascript:showDjph('"));
		assertOrder(calls.get(1), "何首乌乌发", "荷叶茶轻身", "白芷美白茶", "银耳羹润肤", "当归补血润肤");
		assertTrue(calls.get(1).contains("浏览60次"));
		assertTrue(calls.get(2).startsWith("javascript:showZxzs('"));
		assertOrder(calls.get(2), "酸枣仁安神", "荷叶茶轻身", "何首乌乌发", "芦荟外敷祛痘", "菊花茶明目");

		String shown = shadowOf(web).getLastLoadedUrl();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.herbal-portal.example/tea"));// 点广告
		assertEquals(shown, shadowOf(web).getLastLoadedUrl());
		Intent ad = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertEquals("http://www.herbal-portal.example/tea", ad.getDataString());

		callJs(web, "showKnowInfo", "k13");
		ViewActivity view = next(home, ViewActivity.class);
		waitFor(() -> ((TextView) view.findViewById(R.id.knowTitle)).getText().length() > 0);
		assertEquals("何首乌乌发", ((TextView) view.findViewById(R.id.knowTitle)).getText().toString());
	}

	@Test
	public void portalDownGivesEmptyListsAfterThreeTriesEach() {
		portal.stop();
		MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		WebView web = home.findViewById(R.id.main_page);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals("[javascript:showImage(''), javascript:showDjph(''), javascript:showZxzs('')]", scripts(web, 3).toString());
	}

	@Test
	public void titlesAndIdsAreEscapedForThePage() throws Exception {
		restartWith(data -> data.replace("\"knowId\": \"k13\"", "\"knowId\": \"a'b\"").replace("何首乌乌发", "<b>'&\\\"%</b>"));
		MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		WebView web = home.findViewById(R.id.main_page);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		String hot = scripts(web, 2).get(1);
		assertTrue(hot, hot.contains("onclick=\"showKnowInfo(\\'a\\\\u0027b\\')\"><div class=\"knowItem noLine\">"
				+ "<p class=\"knowTitle\">&lt;b&gt;&#39;&amp;&quot;&#37;&lt;/b&gt;</p>"));
	}

	private static void assertOrder(String html, String... titles) {
		int at = -1;
		for (String title : titles) {
			int next = html.indexOf(title);
			assertTrue(title, next > at);
			at = next;
		}
	}
}
