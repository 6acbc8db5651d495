package cn.pribetia.tcm.yaodian.entity;

import java.util.List;

public class AppLabelData {
	
	private List<AppLabel> data;//标签数据
	
	/**
	 * Set independently of data. Nothing makes it equal data.size().
	 */
	private int totla;//标签列表总数目

	public List<AppLabel> getData() {
		return data;
	}

	public void setData(List<AppLabel> data) {
		this.data = data;
	}

	public int getTotla() {
		return totla;
	}

	public void setTotla(int totla) {
		this.totla = totla;
	}

	public AppLabelData(int totla,List<AppLabel> data) {
		this.totla = totla;
		this.data = data;
	}
	
}
