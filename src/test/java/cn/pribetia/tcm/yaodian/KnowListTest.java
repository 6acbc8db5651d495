/*
 * Robolectric tests of KnowListActivity and its XListView against the inherited portal. Helpers
 * read row titles through the adapter while skipping the header and footer, feed a ten-step
 * synthetic drag, tap the footer to load the next page, and check that the idle header takes no
 * room. The tests cover the first page, a pull, load more, opening an item and reloading through
 * the private refresh method. They also cover a pull made before the first page arrives, a failed
 * load followed by rows set on the adapter directly, and back from in-app and push launches of
 * KnowListActivity and ViewActivity.
 */
package cn.pribetia.tcm.yaodian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import cn.pribetia.tcm.yaodian.activity.KnowListActivity;
import cn.pribetia.tcm.yaodian.activity.MainPageActivity;
import cn.pribetia.tcm.yaodian.activity.R;
import cn.pribetia.tcm.yaodian.activity.ViewActivity;
import cn.pribetia.tcm.yaodian.adapter.dingadapter;
import cn.pribetia.tcm.yaodian.view.XListView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class KnowListTest extends PortalTest {

	/** The rows' titles; the first row is the pull-down header, the last the "load more" footer. */
	static String titles(XListView list) {
		StringBuilder titles = new StringBuilder();
		// Index 0 is the header and count - 1 the footer, so an adapter count of 7 yields five
		// titles.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			titles.append(((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.activity_main_listView1_items_textView1)).getText()).append(' ');
		}
		return titles.toString().trim();
	}

	static void drag(View view, float fromY, float toY) {
		// All events share the down time t. The move times advance 10 ms per step, and UP comes at
		// t + 120.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// The ten moves are equal: a drag from 100 to 400 moves 30 px per step, 300 px in total,
		// far past the list's 60 px threshold.
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * step / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Taps the "load more" footer and waits until the list holds rows entries, header and footer included. */
	static void loadMore(XListView list, int rows) {
		// For the footer position, HeaderViewListAdapter returns the footer view itself, so
		// performClick runs its click listener.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> list.getAdapter().getCount() == rows);
	}

	/** Lays the list out, as the next frame does, and checks that the resting header takes no room: only its divider lies above the first row. */
	static void assertHeaderAtRest(XListView list) {
		// Running the main looper lets the pending layout pass happen before the positions are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, list.getChildAt(0).getTop());
		assertEquals(0, list.getChildAt(0).getHeight());
		// The first data row starts right after one divider, which proves the header adds no
		// height.
		assertEquals(list.getDividerHeight(), list.getChildAt(1).getTop());
	}

	@Test
	public void listPagesOnPullAndLoadMoreAndOpensAnItem() throws Exception {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);// as a finger on the screen does
		KnowListActivity screen = open(KnowListActivity.class, "messagetype", "app", "labelId", "skin", "labelName", "养颜护肤");
		XListView list = screen.findViewById(R.id.activity_main_listView1);
		// A count of 7 is the header, five rows and the footer.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		assertEquals("何首乌乌发 芦荟外敷祛痘 菊花茶明目 茯苓面膜祛斑 枸杞菊花茶", titles(list));
		assertHeaderAtRest(list);

		drag(list, 100, 400);
		// A count of 12 means ten rows. The five titles that arrived last end the list.
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertHeaderAtRest(list);
		assertTrue(titles(list).endsWith("银耳羹润肤 绿豆面膜清热 红枣桂圆茶 薏米祛湿美白 当归补血润肤"));
		View header = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) ((android.view.ViewGroup) header).getChildAt(1)).getText().toString().startsWith("最近更新："));

		// A count of 15 means only three more rows came, so this page is short.
		loadMore(list, 15);
		assertTrue(titles(list).endsWith("当归补血润肤 玫瑰花茶养颜 白芷美白茶 珍珠粉面膜的用法"));

		// Row 1 is the first data row, whose item is k13.
		list.getAdapter().getView(1, null, list).performClick();
		Intent item = shadowOf(screen).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("k13", item.getStringExtra("knowId"));
		assertEquals("app", item.getStringExtra("messagetype"));

		// refresh is private, so it is reached by reflection.
		Method refresh = KnowListActivity.class.getDeclaredMethod("refresh", String.class);
		refresh.setAccessible(true);
		refresh.invoke(screen, "skin");// 重新载入：问第1页，再从第2页翻起
		waitFor(() -> list.getAdapter().getCount() == 7);
		// After the reload the count is back to 7, and the next load adds five rows, which shows
		// paging restarted from page 2.
		loadMore(list, 12);
	}

	@Test
	public void pullBeforeTheFirstPageKeepsThePagesInOrder() throws Exception {
		// The first request is held, so the drag happens while the list is still empty.
		KnowListActivity screen = holdingFirstRequest(
				() -> open(KnowListActivity.class, "messagetype", "app", "labelId", "skin", "labelName", "养颜护肤"));
		XListView list = screen.findViewById(R.id.activity_main_listView1);
		drag(list, 100, 400);
		// refreshing is private, so it is read by reflection. The test waits for it to be cleared
		// before releasing the first page.
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(list, "refreshing"));
		held.close();// 第一页这才到
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		loadMore(list, 12);
		// The ten titles appear in page order with no repeats, even though the pull came before
		// page 1.
		assertEquals("何首乌乌发 芦荟外敷祛痘 菊花茶明目 茯苓面膜祛斑 枸杞菊花茶 银耳羹润肤 绿豆面膜清热 红枣桂圆茶 薏米祛湿美白 当归补血润肤",
				titles(list));
	}

	@Test
	public void failedLoadShowsItsToastAndRowsSetLaterShow() {
		portal.stop();
		XListView list = open(KnowListActivity.class, "messagetype", "app", "labelId", "skin", "labelName", "养颜护肤")
				.findViewById(R.id.activity_main_listView1);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("拉取失败，请检查网络或重试！", ShadowToast.getTextOfLatestToast());
		// A count of 2 is only the header and footer.
		assertEquals(2, list.getAdapter().getCount());

		// The HeaderViewListAdapter is unwrapped to reach the adapter that holds the rows.
		dingadapter rows = (dingadapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		rows.setList(List.of(Map.of("knowId", "k13", "title", "何首乌乌发", "createTime", "2026-02-01 09:00")));
		rows.notifyDataSetChanged();
		assertEquals("何首乌乌发", titles(list));
	}

	@Test
	public void backClosesInTheAppAndGoesHomeFromAPush() {
		for (Class<? extends Activity> screen : new Class[] { KnowListActivity.class, ViewActivity.class }) {
			// Both screens get all the extras they read, so one call can open either of them.
			Activity inApp = open(screen, "messagetype", "app", "labelId", "skin", "knowId", "k01");
			inApp.onBackPressed();
			assertTrue(inApp.isFinishing());
			assertNull(shadowOf(inApp).getNextStartedActivity());

			// With no messagetype, the screen behaves as if it was opened from a push.
			Activity pushed = open(screen, "labelId", "skin", "knowId", "k01");
			pushed.findViewById(R.id.backButton).performClick();
			assertTrue(pushed.isFinishing());
			Intent home = shadowOf(pushed).getNextStartedActivity();
			assertEquals(MainPageActivity.class.getName(), home.getComponent().getClassName());
			// The flags must equal exactly CLEAR_TOP, with no other flag added.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		}
	}
}
