package cn.pribetia.tcm.yaodian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import cn.pribetia.tcm.yaodian.activity.MainActivity;
import cn.pribetia.tcm.yaodian.activity.MainPageActivity;
import cn.pribetia.tcm.yaodian.activity.MyFavActivity;
import cn.pribetia.tcm.yaodian.activity.R;
import cn.pribetia.tcm.yaodian.activity.SettingActivity;
import cn.pribetia.tcm.yaodian.activity.ViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FavouritesTest extends PortalTest {

	private static ViewActivity view(String knowId) {
		ViewActivity view = open(ViewActivity.class, "knowId", knowId, "messagetype", "app");
		waitFor(() -> ((TextView) view.findViewById(R.id.knowTitle)).getText().length() > 0
				|| ShadowToast.getTextOfLatestToast() != null);
		return view;
	}

	private static String favourites(Activity screen, int webViewId) throws Exception {
		WebView web = screen.findViewById(webViewId);
		callJs(web, "getMyFav");
		return scripts(web, 1).get(0);
	}

	@Test
	public void knowledgePageShowsItsItemAndFavouritesListItNewestFirst() throws Exception {
		Robolectric.buildActivity(MainPageActivity.class).setup();
		ViewActivity first = view("k01");
		assertEquals("珍珠粉面膜的用法", ((TextView) first.findViewById(R.id.knowTitle)).getText().toString());
		assertEquals("珍珠粉调蜂蜜敷面，每周两次。", ((TextView) first.findViewById(R.id.knowContent)).getText().toString().trim());
		first.findViewById(R.id.favButton).performClick();
		Thread.sleep(2);
		view("k14").findViewById(R.id.favButton).performClick();

		for (Activity screen : new Activity[] { Robolectric.buildActivity(MyFavActivity.class).setup().get(),
				Robolectric.buildActivity(SettingActivity.class).setup().get() }) {
			int webViewId = screen instanceof MyFavActivity ? R.id.my_found : R.id.more_setting;
			String list = favourites(screen, webViewId);
			assertTrue(list, list.startsWith("javascript:showMyFav('<ul><li"));
			assertTrue(list, list.indexOf("荷叶茶轻身") < list.indexOf("珍珠粉面膜的用法"));
			callJs(screen.findViewById(webViewId), "viewKnowledge", "k01");
			assertEquals("k01", shadowOf(screen).getNextStartedActivity().getStringExtra("knowId"));
		}
	}

	@Test
	public void unknownItemGivesTheFailureToastAfterThreeTries() {
		ViewActivity view = view("nope");
		assertEquals("拉取失败，请检查网络或重试！", ShadowToast.getTextOfLatestToast());
		assertFalse(view.findViewById(R.id.favButton).isEnabled());
		assertEquals(3, portal.calls("getAppKnowledgeByKnowId"));
		view("k02");
		assertEquals(4, portal.calls("getAppKnowledgeByKnowId"));
	}

	@Test
	public void favouritesAreKeptWhenTheCategoriesOpenAndTheirTextIsEscaped() throws Exception {
		Robolectric.buildActivity(MainPageActivity.class).setup();
		ViewActivity view = view("k02");
		view.openOrCreateDatabase("knowledge.db", 0, null).execSQL(
				"INSERT INTO knowledge (knowId, title, addTime) VALUES ('a''b', '<i>''x''</i>\\', '9999')");
		view.findViewById(R.id.favButton).performClick();
		open(MainActivity.class, "bundleLabelId", "skin", "bundleName", "养颜护肤");

		String myFav = favourites(Robolectric.buildActivity(MyFavActivity.class).setup().get(), R.id.my_found);
		assertTrue(myFav, myFav.contains("viewKnowledge(\\'a\\\\u0027b\\')\">&lt;i&gt;&#39;x&#39;&lt;/i&gt;&#92;<img"));
		assertTrue(myFav.contains("白芷美白茶"));
		String settings = favourites(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.more_setting);
		assertTrue(settings, settings.contains("&lt;i&gt;\\'x\\'&lt;/i&gt;\\\\</li>"));
	}
}
