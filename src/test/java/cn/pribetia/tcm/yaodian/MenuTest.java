/*
 * Clicks every bottom menu button on five screens and checks where each one leads. It then checks
 * that back on the home screen asks before closing. All of it runs against the portal that
 * PortalTest starts.
 */
package cn.pribetia.tcm.yaodian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import cn.pribetia.tcm.yaodian.activity.KnowListActivity;
import cn.pribetia.tcm.yaodian.activity.MainActivity;
import cn.pribetia.tcm.yaodian.activity.MainPageActivity;
import cn.pribetia.tcm.yaodian.activity.MyFoundActivity;
import cn.pribetia.tcm.yaodian.activity.R;
import cn.pribetia.tcm.yaodian.activity.SearchKnowListActivity;
import cn.pribetia.tcm.yaodian.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends PortalTest {
	/**
	 * Name, value pairs that open reads two at a time, so the count must stay even.
	 */
	private static final String[] EXTRAS = { "messagetype", "app", "labelId", "skin", "labelName", "养颜护肤",
			"keywords", "茶", "bundleLabelId", "skin", "bundleName", "养颜护肤" };
	/**
	 * Parallel to TARGETS: clicking BUTTONS[i] must lead to TARGETS[i], so both arrays keep the
	 * same order and length.
	 */
	private static final int[] BUTTONS = { R.id.menu_main_page, R.id.menu_category, R.id.menu_faxian, R.id.menu_more };
	private static final Class<?>[] TARGETS = { MainPageActivity.class, MainActivity.class, MyFoundActivity.class,
			SettingActivity.class };

	@Test
	public void everyBottomMenuButtonOpensItsScreen() {
		for (Class<? extends Activity> screen : new Class[] { MainPageActivity.class, MainActivity.class,
				KnowListActivity.class, SearchKnowListActivity.class, MyFoundActivity.class }) {
			for (int i = 0; i < BUTTONS.length; i++) {
				// Each click gets a fresh screen, since a click may finish the screen or start
				// another one.
				Activity activity = open(screen, EXTRAS);
				activity.findViewById(BUTTONS[i]).performClick();
				Intent started = shadowOf(activity).getNextStartedActivity();
				if (TARGETS[i] == screen) {
					continue;// 本页的按钮
				}
				if (started == null) {// 回到首页的关闭本页
					// Only the home button may start nothing, and it must then close the current
					// screen instead.
					assertEquals(screen + " " + i, MainPageActivity.class, TARGETS[i]);
					assertTrue(activity.isFinishing());
					continue;
				}
				assertEquals(screen + " " + i, TARGETS[i].getName(), started.getComponent().getClassName());
				if (TARGETS[i] == MainActivity.class) {
					assertEquals("1aae135a-c7f7-4994-b02e-546e86d08f1d", started.getStringExtra("bundleLabelId"));
					// Building MainActivity from the very intent it was sent makes the test fail
					// if that intent can't bring it up.
					Robolectric.buildActivity(MainActivity.class, started).setup();
				}
			}
		}
	}

	@Test
	public void backOnTheHomePageAsksBeforeExiting() {
		MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		home.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel must dismiss the prompt and leave home open. The second back press shows a new
		// dialog, which is why the dialog is fetched again before ok is clicked.
		dialog.getWindow().findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.btn_ok).performClick();
		assertTrue(home.isFinishing());
	}
}
