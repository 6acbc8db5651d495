/*
 * Robolectric tests of the category screen reached from the home screen's category menu, run
 * against the portal inherited from PortalTest. One test taps label rows to expand and collapse
 * their sub-labels, checks the arrow drawable and the extras of the KnowListActivity intent, and
 * checks that a failed sub-label fetch leaves the previous group expanded. The other checks that
 * the "firststart" preference is cleared only after a successful load, and that the portal records
 * a single download over repeated openings.
 */
package cn.pribetia.tcm.yaodian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pribetia.tcm.yaodian.activity.KnowListActivity;
import cn.pribetia.tcm.yaodian.activity.MainActivity;
import cn.pribetia.tcm.yaodian.activity.MainPageActivity;
import cn.pribetia.tcm.yaodian.activity.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CategoryTest extends PortalTest {

	private MainActivity openCategories() {
		MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		home.findViewById(R.id.menu_category).performClick();
		return next(home, MainActivity.class);
	}

	private static void tap(ListView list, int position) {
		// The row's own view is passed, with the position used as both position and id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void groupOpensAndClosesItsSubLabelsAndALabelOpensItsList() throws Exception {
		MainActivity categories = openCategories();
		ListView labels = categories.findViewById(R.id.activity_main_listView);
		// The rows arrive asynchronously, so the test polls until all three label rows exist.
		waitFor(() -> labels.getChildCount() == 3);
		assertEquals("美容保健", ((TextView) categories.findViewById(R.id.mainTitle)).getText().toString());
		View group = labels.getChildAt(0);
		assertEquals("养颜护肤", ((TextView) group.findViewById(R.id.activity_main_listView_items_textView)).getText().toString());
		ListView subLabels = group.findViewById(R.id.activity_sub_label);

		tap(labels, 0);
		waitFor(() -> subLabels.getAdapter() != null && subLabels.getAdapter().getCount() == 2);
		// An expanded sub-list has a positive height and a collapsed one exactly 0, which the
		// second tap checks.
		assertTrue(subLabels.getLayoutParams().height > 0);
		assertEquals(R.drawable.rightjiantou, shadowOf(group.findViewById(R.id.sub_moreButton).getBackground()).getCreatedFromResId());

		tap(labels, 0);
		waitFor(() -> subLabels.getAdapter().getCount() == 0);
		assertEquals(0, subLabels.getLayoutParams().height);
		assertEquals(R.drawable.downjiantou, shadowOf(group.findViewById(R.id.sub_moreButton).getBackground()).getCreatedFromResId());

		tap(labels, 0);
		waitFor(() -> subLabels.getAdapter().getCount() == 2);
		// Position 1 is the second sub-label of the first group, and it should open the list for
		// "skin-hair".
		subLabels.performItemClick(subLabels.getAdapter().getView(1, null, subLabels), 1, 1);
		Intent list = shadowOf(categories).getNextStartedActivity();
		assertEquals(KnowListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("skin-hair", list.getStringExtra("labelId"));
		assertEquals("乌发养发", list.getStringExtra("labelName"));
		assertEquals("app", list.getStringExtra("messagetype"));

		// With the portal stopped, row 2's sub-label fetch fails. The test then checks that the
		// first group's sub-labels are still shown and still open their own list.
		portal.stop();
		tap(labels, 2);// 这一行取子标签失败，展开的仍是第一组
		waitFor(() -> "分类获取失败，请检查网络或重试！".equals(ShadowToast.getTextOfLatestToast()));
		subLabels.performItemClick(subLabels.getAdapter().getView(0, null, subLabels), 0, 0);
		assertEquals("skin-face", shadowOf(categories).getNextStartedActivity().getStringExtra("labelId"));
		// The portal is restarted so the last tap can load normally.
		portal = start(DATA);

		tap(labels, 1);// 无子标签的直接打开知识列表
		waitFor(() -> shadowOf(categories).peekNextStartedActivity() != null);
		assertEquals("slim", shadowOf(categories).getNextStartedActivity().getStringExtra("labelId"));
	}

	@Test
	public void downloadIsReportedOnceAndOnlySuccessClearsFirstStart() throws Exception {
		portal.stop();
		// The first opening runs with the portal stopped, so firststart must still read true. The
		// default of true also covers a missing key.
		SharedPreferences preferences = openCategories().getSharedPreferences("phone", Context.MODE_PRIVATE);
		waitFor(() -> "分类获取失败，请检查网络或重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(preferences.getBoolean("firststart", true));

		portal = start(DATA);
		openCategories();
		waitFor(() -> !preferences.getBoolean("firststart", true));
		// This third opening, like the second, runs against the restarted portal. A count of 1
		// shows no second download after the success.
		ListView labels = openCategories().findViewById(R.id.activity_main_listView);
		waitFor(() -> labels.getChildCount() == 3);
		assertEquals(1, portal.downloads("tcm_meirong"));
	}
}
