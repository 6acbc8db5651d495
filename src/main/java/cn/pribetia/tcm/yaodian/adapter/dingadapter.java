/*
 * Shows knowledge rows in a list and opens the one tapped. bindlist turns a JSON reply into maps
 * keyed knowId, title and createTime and appends them to the shared row list. getView lets
 * SimpleAdapter bind a row, then, unless setFlagBusy(true) was called, rewrites the title with a
 * typeface span and attaches a click listener that hands the row's knowId to the activity's
 * viewactivity.
 */
package cn.pribetia.tcm.yaodian.adapter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.pribetia.tcm.yaodian.activity.BaseKnowListActivity;
import cn.pribetia.tcm.yaodian.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the knowledge list. Counts, click lookups and super.getView all use the list passed
 * to the constructor, which setList, clearList and bindlist change in place.
 */
public class dingadapter extends SimpleAdapter {
	private BaseKnowListActivity context;
	private List<Map<String, String>> list;
	/**
	 * While true, getView leaves the title text as SimpleAdapter bound it and only logs.
	 */
	private boolean mBusy = false;
	public dingadapter(BaseKnowListActivity context,
			List<Map<String, String>> data, int resource, String[] from,
			int[] to) { 
		super(context,data ,resource ,from ,to );
		this.context = context;
		this.list = data;
	}


	
	public void setFlagBusy(boolean busy){
		mBusy = busy;
		}
	/**
	 * The rows are copied into the list the adapter binds from. Call notifyDataSetChanged
	 * afterwards so the new size is picked up.
	 */
	public void setList(List<Map<String, String>> list){
		// Copying first keeps this working when the argument is the adapter's own list: clearing
		// it before addAll would otherwise leave nothing to add.
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>(list);
		this.list.clear();
		this.list.addAll(rows);
	}
	
	public void clearList(){
		list.clear();
		System.out.println(list.size());
	}
	@Override
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	static class dingViewHolder {
		TextView textview1   ;


	}  
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		//进行布局转换
		View v = super.getView(position, convertView, parent); 
		
	    
		try {
		//创建holder对象
		dingViewHolder viewHolder = new dingViewHolder();

		//找到某一项的具体的view
		viewHolder.textview1 = (TextView) v.findViewById(R.id.activity_main_listView1_items_textView1);

		try{
			
			if(!mBusy){//判断是否占用处理
				// A row with no title throws here, and the catch below then also skips setting the
				// click listener for that row.
				SpannableString msp = new SpannableString(list.get(position).get("title").toString());
				// Spans the first two characters, or all of a shorter title.
				msp.setSpan(new TypefaceSpan("微软雅黑"),0, Math.min(2, msp.length()),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//0，2是起止位置，改变该范围内的字体
				viewHolder.textview1.setText(msp);
			}else{
				Log.e("busy", "正在刷新。。。");

			}
			
			// The listener reads the list when tapped, not when bound, so it sees whatever row
			// sits at this position at that time.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("list==null", list==null?"true":"false");
					Log.e("list.get(position)==null", list.get(position)==null?"true":"false");
					Log.e("list.get(position).get(knowId)==null", list.get(position).get("knowId")==null?"true":"false");
					// The three logs above show which lookup was null when toString fails on a
					// missing knowId.
					context.viewactivity(list.get(position).get("knowId").toString());
				}
			});
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		} catch (Exception e) {
		e.printStackTrace();
	}

	return v;
	
	}

	//json数据整理函数
	public void bindlist(String knowListResponse) {
		JSONObject knowListResponseJson;
		try {
			// The string "error" is what Webservice.getRemoteInfo returns on failure, so no JSON
			// parse is tried for it.
			if(!"error".equals(knowListResponse)){
				knowListResponseJson = new JSONObject(knowListResponse);
				JSONArray dataArray = knowListResponseJson.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject knowJson = dataArray.getJSONObject(i);
					Map<String,String> map = new HashMap<String, String>();
					map.put("knowId", knowJson.getString("knowId"));

					map.put("title", knowJson.getString("title"));

					map.put("createTime", knowJson.getString("createTime"));

					// Rows are appended to the existing ones, so call clearList first to replace
					// them. If an element lacks a key, getString throws and the rows already added
					// stay: a second of three elements without title leaves one new row.
					list.add(map);

				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		} 
	}
		
	}
