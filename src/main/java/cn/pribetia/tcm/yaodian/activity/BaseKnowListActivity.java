/*
 * Base activity whose viewactivity hook does nothing unless a subclass overrides it.
 */
package cn.pribetia.tcm.yaodian.activity;

import android.app.Activity;

public class BaseKnowListActivity extends Activity {
	public void viewactivity(String knowId) {
		
	}
}
