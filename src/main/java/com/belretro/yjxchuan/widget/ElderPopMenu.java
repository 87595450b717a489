/*
 * Shows a drop-down list of Elder entries in a focusable PopupWindow, with a footer button placed
 * after the rows. Callers fill the list with updateList or addItem and then call
 * notifyDataSetChanged so the inner adapter redraws. The adapter reads the same elders list the
 * outer class edits, and it highlights the row whose index equals selectPos.
 */
package com.belretro.yjxchuan.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;

import java.util.ArrayList;

public class ElderPopMenu {

	private Context context;

	private ListView listView;
	private PopupWindow popupWindow;
	private PopAdapter adapter;
	private ArrayList<Elder> elders;

	private Button btn_create_or_join;
	/**
	 * Index of the highlighted row. The value -1 matches no row because positions start at 0.
	 * Callers set it and then call notifyDataSetChanged to redraw.
	 */
	public int selectPos=-1;
	public ElderPopMenu(Context context) {
		this.context = context;
		
		elders = new ArrayList<Elder>();
		
		View view = LayoutInflater.from(context).inflate(R.layout.popmenu, null);
		listView = (ListView) view.findViewById(R.id.listView);
		// The footer is added before setAdapter, which older Android versions require. With
		// isSelectable false the footer does not count as a selectable row, so the button handles
		// its own clicks through getFootView. With n rows, the footer sits at position n.
		btn_create_or_join = (Button) LayoutInflater.from(context).inflate(R.layout.elder_list_footer, null);
		listView.addFooterView(btn_create_or_join, null, false);
		adapter = new PopAdapter();
		listView.setAdapter(adapter);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background together with outside-touchable lets a tap outside the popup
		// dismiss it. Focusable lets the popup receive key events such as back.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
	}

	public Button getFootView(){
		return btn_create_or_join;
	}
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	public boolean isShowing(){
		return popupWindow.isShowing();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
	
	/**
	 * Copies the elements into the internal list, so later changes to es do not alter the shown
	 * rows. It does not redraw by itself, and a null es throws.
	 */
	public void updateList(ArrayList<Elder> es){
		elders.clear();
		for(Elder e:es){
			elders.add(e);
		}
	}
	
	public void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Appends the item without redrawing; call notifyDataSetChanged afterwards.
	 */
	public void addItem(Elder e){
		elders.add(e);
	}
	
	public void showAsDropDown(View parent) {
		popupWindow.showAsDropDown(parent, 0, 0);
		// 刷新状态
		popupWindow.update();
	}

	public void showAsDropDown(View parent, int x, int y) {
		popupWindow.showAsDropDown(parent, x, y);
		// 刷新状态
		popupWindow.update();
	}

	public void setWidth(int width) {
		popupWindow.setWidth(width);
	}

	public void setHeight(int height) {
		popupWindow.setHeight(height);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	private final class PopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return elders!=null ? elders.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			// An out-of-range position returns null instead of throwing. For example, the footer
			// position n gives null.
			return elders!=null && pos>=0 && pos<elders.size() ? elders.get(pos) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This is the view holder pattern: a new row view is inflated only when no recycled
			// view is passed in, and the TextView lookup is cached in the tag.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_pomenu, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
				viewHolder.groupItem = (TextView) convertView.findViewById(R.id.textView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Both branches set the background and the text colour, because a recycled view still
			// carries the styling of its previous row.
			if(selectPos==position){
				viewHolder.groupItem.setBackgroundColor(context.getResources().getColor(R.color.gray_item_p));
				viewHolder.groupItem.setTextColor(context.getResources().getColor(R.color.custom_red));
			}else{
				viewHolder.groupItem.setBackgroundColor(context.getResources().getColor(R.color.transparent));
				viewHolder.groupItem.setTextColor(context.getResources().getColor(R.color.gray));
			}
			
			// Each row shows only the elder's account number.
			viewHolder.groupItem.setText(elders.get(position).getAccountNumber());
			
			return convertView;
		}

		private final class ViewHolder {
			TextView groupItem;
		}
	}
}
