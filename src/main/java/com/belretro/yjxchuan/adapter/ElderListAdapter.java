/*
 * Backs a list of elders: updateData keeps the caller's list and caches its size as the row count,
 * and getView fills a reused or newly inflated row with one elder's account number. The public
 * selectPos chooses the single row drawn with the selected icons, text colour and background,
 * while every other row gets the unselected look. The adapter never calls notifyDataSetChanged
 * itself, so callers do that after updateData or after changing selectPos.
 */
package com.belretro.yjxchuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;

import java.util.List;

public class ElderListAdapter extends BaseAdapter{

	/**
	 * Kept by reference rather than copied; getList hands back this same list.
	 */
	private List<Elder> elders = null;
	
	/**
	 * Row count taken when updateData runs, or 0 for a null list; later changes to the list do not
	 * affect it until updateData is called again.
	 */
	private int showCount;

	/**
	 * Row positions start at 0, so the initial -1 highlights no row.
	 */
	public int selectPos = -1;

	private Context context;

	public ElderListAdapter(Context context) {
		this.context = context;
	}

	public void updateData(List<Elder> listData) {
		this.elders = listData;
		if (null != listData) {
			showCount = listData.size();
		} else {
			showCount = 0;
		}
	}

	public List<Elder> getList() {
		return elders;
	}

	@Override
	public int getCount() {
		return showCount;
	}

	@Override
	public Object getItem(int pos) {
		// Out-of-range positions or a null list give null instead of an exception.
		if (null != elders && pos >= 0 && pos < elders.size()) {
			return elders.get(pos);
		}
		return null;
	}

	@Override
	public long getItemId(int pos) {

		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup) {
		ListHolder listHolder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_menu_elder, null);

			listHolder = new ListHolder();
			listHolder.tv_elder_name = (TextView) convertView
					.findViewById(R.id.tv_elder_name);
			// The holder is stored in the view's tag so a recycled row can skip the findViewById
			// lookups.
			convertView.setTag(listHolder);
		} else {
			listHolder = (ListHolder) convertView.getTag();
		}
		bindDataToHolder(listHolder, pos);

		return convertView;
	}

	private void bindDataToHolder(ListHolder listHolder, int pos) {
		Elder elderTmp = elders.get(pos);
		listHolder.tv_elder_name.setText(elderTmp.getAccountNumber());
		// Each branch sets drawables, text colour and background, so a recycled row never keeps
		// the other state's look.
		if (selectPos == pos) {
			listHolder.tv_elder_name
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.menu_item_selected, 0,
							R.drawable.menu_item_arrow_s, 0);
			listHolder.tv_elder_name.setTextColor(context.getResources()
					.getColor(R.color.menu_text_s));
			listHolder.tv_elder_name.setBackgroundColor(context.getResources()
					.getColor(R.color.menu_item_selected_bg));
		} else {
			listHolder.tv_elder_name.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.menu_item_not_s, 0,
					R.drawable.menu_item_arrow, 0);
			listHolder.tv_elder_name.setTextColor(context.getResources()
					.getColor(R.color.menu_text));
			listHolder.tv_elder_name.setBackgroundColor(context.getResources()
					.getColor(R.color.transparent));
		}
	}

	static class ListHolder {
		public TextView tv_elder_name;
	}
}
