/*
 * Searches from the category, knowledge list and home screens and checks the result lists, paging,
 * and repeated and failed searches. It also checks that an answer to an older request can't
 * overwrite a newer search.
 */
package cn.pribetia.tcm.yaodian;

import static cn.pribetia.tcm.yaodian.KnowListTest.drag;
import static cn.pribetia.tcm.yaodian.KnowListTest.loadMore;
import static cn.pribetia.tcm.yaodian.KnowListTest.titles;
import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetia.tcm.yaodian.activity.KnowListActivity;
import cn.pribetia.tcm.yaodian.activity.MainActivity;
import cn.pribetia.tcm.yaodian.activity.MainPageActivity;
import cn.pribetia.tcm.yaodian.activity.R;
import cn.pribetia.tcm.yaodian.activity.SearchKnowListActivity;
import cn.pribetia.tcm.yaodian.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends PortalTest {

	/**
	 * Types the keywords and fires the keyboard's search action on the box, as pressing search
	 * would.
	 */
	private static void search(android.app.Activity screen, String keywords) {
		EditText etSearch = screen.findViewById(R.id.etSearch);
		etSearch.setText(keywords);
		etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void categoryAndListSearchBarsSearchTheirOwnLabel() {
		for (android.app.Activity screen : new android.app.Activity[] {
				open(MainActivity.class, "bundleLabelId", "skin", "bundleName", "养颜护肤"),
				open(KnowListActivity.class, "messagetype", "app", "labelId", "skin", "labelName", "养颜护肤") }) {
			screen.findViewById(R.id.searchBtnB).performClick();
			search(screen, "面膜");
			// Each screen must hand the search to a new SearchKnowListActivity; next fails
			// otherwise.
			SearchKnowListActivity results = next(screen, SearchKnowListActivity.class);
			XListView list = results.findViewById(R.id.activity_main_listView1);
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		}
	}

	@Test
	public void searchFromTheHomePageListsPagesAndSearchesAgain() {
		MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		home.findViewById(R.id.searchBtn).performClick();
		search(home, "茶");
		SearchKnowListActivity results = next(home, SearchKnowListActivity.class);
		assertEquals("\"茶\"的搜索结果", ((TextView) results.findViewById(R.id.title)).getText().toString());
		XListView list = results.findViewById(R.id.activity_main_listView1);
		// The adapter count runs two above the titles shown: 7 for the five titles of the first
		// page, and 9 after the second page adds two more.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		assertEquals("酸枣仁安神茶 荷叶茶轻身 菊花茶明目 枸杞菊花茶 红枣桂圆茶", titles(list));

		loadMore(list, 9);
		String teas = "酸枣仁安神茶 荷叶茶轻身 菊花茶明目 枸杞菊花茶 红枣桂圆茶 玫瑰花茶养颜 白芷美白茶";
		assertEquals(teas, titles(list));

		// Searching the same keywords again starts over at the first page (7 again). Paging once
		// more gives the same seven titles, none repeated.
		search(results, "茶");
		waitFor(() -> list.getAdapter().getCount() == 7);
		loadMore(list, 9);
		assertEquals(teas, titles(list));

		search(results, "面膜");
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("茯苓面膜祛斑 绿豆面膜清热 珍珠粉面膜的用法", titles(list));
		assertEquals("\"面膜\"的搜索结果", ((TextView) results.findViewById(R.id.title)).getText().toString());

		search(results, "人参");
		waitFor(() -> list.getAdapter().getCount() == 2);

		// With the portal down the search fails with a toast, and the list keeps the previous 人参
		// results.
		portal.stop();
		search(results, "茶");
		waitFor(() -> "拉取失败，请检查网络或重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void pullAndSearchBeforeTheFirstPageShowTheNewSearchAlone() throws Exception {
		// The first page request for 茶 is held unanswered, so the pull and the 面膜 search below
		// both happen before it.
		SearchKnowListActivity results = holdingFirstRequest(() -> open(SearchKnowListActivity.class,
				"labelId", "1aae135a-c7f7-4994-b02e-546e86d08f1d", "keywords", "茶"));
		XListView list = results.findViewById(R.id.activity_main_listView1);
		drag(list, 100, 400);
		// Waits on the list's private refreshing flag until the pull has ended.
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(list, "refreshing"));
		search(results, "面膜");
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		held.close();// "茶"的第一页这才到
		// The count reaching three shows the held request has come through after the pull and the
		// 面膜 search. The extra 300 ms of looper work lets a late answer reach the list before the
		// check.
		waitFor(() -> portal.calls("getKnowlistByLabelIdAndKeywords") == 3);
		long until = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > until);
		// The newest search must win: the late 茶 page must not replace the 面膜 results.
		assertEquals("茯苓面膜祛斑 绿豆面膜清热 珍珠粉面膜的用法", titles(list));
	}
}
