/*
 * Backs a list view of Junior entries, where each row shows the junior's face picture, call text
 * and an admin marker. The constructor stores the caller's list reference as given, so getCount
 * and getItem read whatever that list holds at the time. Row views are reused through a holder
 * kept in each view's tag.
 */
package com.belretro.yjxchuan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Junior;

import java.util.ArrayList;

public class JuniorsAdapter extends BaseAdapter {
	/**
	 * Caches the three child views of one row, so reused rows skip repeated findViewById lookups.
	 */
	private class JuniorViewHolder{
		public TextView textView;
		public ImageView face;
		public RelativeLayout managerLayout;
	}
	private static final String TAG = null;
	private LayoutInflater mInflater =  null;
	private ArrayList<Junior> juniors = new ArrayList<Junior>();

	public JuniorsAdapter(Context context, ArrayList<Junior> juniors){
		mInflater = LayoutInflater.from(context);
		this.juniors = juniors;		
	}
	
	@Override
	public int getCount() {
		return juniors.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, including any position on an empty list, yield null rather than
		// throwing.
		if(position < 0 || position >= juniors.size()){
			return null;
		}else {
			return juniors.get(position);
		}
		
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogUtil.i(TAG, "JuniorsAdapter_getView", "getView");
		JuniorViewHolder holder;
		if(convertView == null){
			holder = new JuniorViewHolder();
			convertView = mInflater.inflate(R.layout.junior_list_item, null);
			holder.face = (ImageView) convertView.findViewById(R.id.junior_list_item_face);
			holder.textView = (TextView) convertView.findViewById(R.id.junior_list_item_text);
			holder.managerLayout = (RelativeLayout) convertView.findViewById(R.id.junior_list_item_manager);
			convertView.setTag(holder);
		}else{
			holder =  (JuniorViewHolder) convertView.getTag();
		}
		
		Junior junior = (Junior) getItem(position);
		// The picture is loaded again on every call, with 100 by 100 passed as the target size;
		// when no bitmap comes back, the default face drawable is shown instead.
		Bitmap b = BitmapUtils.getSelfAdaptionBitmap(junior.getFacePictruePath(), 100, 100);
		if(b != null){
			holder.face.setImageBitmap(b);
		}else{
			holder.face.setImageResource(R.drawable.default_person_face);
		}
		holder.textView.setText(junior.getJuniorCall());
		// Both branches set visibility because a recycled row may still carry the previous
		// junior's state; INVISIBLE keeps the marker's space in the layout.
		if(junior.isAdmin()){
			holder.managerLayout.setVisibility(View.VISIBLE);
		}else{
			holder.managerLayout.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	
}
