/*
 * Pairs a list of labels with a separate total, which the constructor takes first and stores as
 * given, without checking it against the list size.
 */
package cn.pribetia.tcm.yaodian.entity;

import java.util.List;

public class AppLabelData {
	
	private List<AppLabel> data;//标签数据
	
	private int total;//标签列表总数目

	public List<AppLabel> getData() {
		return data;
	}

	public void setData(List<AppLabel> data) {
		this.data = data;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public AppLabelData(int total,List<AppLabel> data) {
		this.total = total;
		this.data = data;
	}
	
}
