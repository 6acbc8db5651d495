/*
 * Keeps the state of one expandable parent row: its view, its child label rows, and the adapter
 * and list view that show them, plus whether it is expanded. Only getters and setters are shown,
 * so callers keep these fields consistent with each other.
 */
package cn.pribetia.tcm.yaodian.entity;

import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class SubLabelItem {
	private View parentView; 
	private List<Map<String, String>> subLabelList;//子标签数据集
	private SimpleAdapter subAdapter;
	private ListView subListView;
	/**
	 * Starts false, so a new item counts as collapsed until setOpen(true).
	 */
	private boolean isOpen=false;//是否展开子标签

	public View getParentView() {
		return parentView;
	}

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}
	
	
	public ListView getSubListView() {
		return subListView;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public void setSubListView(ListView subListView) {
		this.subListView = subListView;
	}

	public List<Map<String, String>> getSubLabelList() {
		return subLabelList;
	}

	public void setSubLabelList(List<Map<String, String>> subLabelList) {
		this.subLabelList = subLabelList;
	}

	public SimpleAdapter getSubAdapter() {
		return subAdapter;
	}

	public void setSubAdapter(SimpleAdapter subAdapter) {
		this.subAdapter = subAdapter;
	}
	
}
