/*
 * Drives a grid of juniors whose context must be a JuniorListActivity, because every click handler
 * and image load casts mContext to it. The constructor copies the given juniors and appends one
 * blank Junior for an add cell, plus a second blank for a remove cell when the elder is an admin.
 * getView chooses the cell kind from the position. Tapping the remove cell hides both trailing
 * cells and flags every entry to show its delete icon, after which tapping a junior removes it
 * instead of opening its detail. Removal, invitation and detail navigation are all handed to the
 * activity.
 */
package com.belretro.yjxchuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.JuniorListActivity;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.Junior;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JuniorsGridAdapter extends BaseAdapter {
	private static final String TAG = null;
	private LayoutInflater mInflater = null;
	/**
	 * The adapter's own list, so appending the blank control entries leaves the caller's list
	 * unchanged.
	 */
	private ArrayList<Junior> juniors = new ArrayList<Junior>();
	private Context mContext;
	private Elder elder = null;

	public JuniorsGridAdapter(Context context, ArrayList<Junior> juniorsTmp,
			Elder elder) {
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.elder = elder;
		// juniorsTmp and elder must be non-null, since the loop and isAdmin dereference them.
		for (Junior junior : juniorsTmp) {
			juniors.add(junior);
		}
		// The add cell sits at position count-1 for a non-admin elder and at count-2 for an admin.
		juniors.add(new Junior());// 用来显示添加赤子的按钮
		if (elder.isAdmin()) {
			juniors.add(new Junior());// 用来显示删除赤子的按钮
		}
	}

	@Override
	public int getCount() {
		return juniors.size();
	}

	@Override
	public Object getItem(int position) {
		if (null != juniors && position >= 0 && position < juniors.size()) {
			return juniors.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public List<Junior> getList() {
		return juniors;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LogUtil.i(TAG, "JuniorsAdapter_getView", "getView");
		JuniorViewHolder holder = null;
		if (convertView == null) {
			holder = new JuniorViewHolder();
			convertView = mInflater.inflate(R.layout.junior_gv_item, null);
			holder.iv_delete = (ImageView) convertView
					.findViewById(R.id.iv_delete);
			holder.iv_face = (ImageView) convertView.findViewById(R.id.iv_face);
			holder.iv_is_admin = (ImageView) convertView
					.findViewById(R.id.iv_is_admin);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (JuniorViewHolder) convertView.getTag();
		}
		// The position is always below getCount here, so getItem returns a real entry.
		final Junior junior = (Junior) getItem(position);
		// Example: an admin elder with 3 juniors gives a count of 5, so position 4 is the remove
		// cell, position 3 the add cell, and positions 0 to 2 are juniors. A non-admin elder with
		// 3 juniors gives a count of 4, and position 3 is the add cell.
		if (this.elder.isAdmin() && position == getCount() - 1) {
			holder.iv_delete.setVisibility(View.INVISIBLE);
			holder.iv_is_admin.setVisibility(View.GONE);
			holder.iv_face.setImageResource(R.drawable.junior_list_remove);
			holder.tv_name.setText("");
			// The cell's visibility follows the blank entry's showSelf flag; INVISIBLE keeps its
			// grid slot occupied.
			convertView.setVisibility(junior.isShowSelf() ? View.VISIBLE : View.INVISIBLE);
			holder.iv_face.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For an admin elder, the last two entries are the remove and add cells, so
					// both are hidden. setShowRemoveBtn is also set on those blanks, but the
					// control-cell branches never read it.
					juniors.get(getCount() - 1)
							.setShowSelf(false);
					juniors.get(getCount() - 2)
							.setShowSelf(false);
					for (Junior junior : juniors) {
						junior.setShowRemoveBtn(true);
					}
					notifyDataSetChanged();
				}
			});
		} else if ((this.elder.isAdmin() && position == getCount() - 2)
				|| (!this.elder.isAdmin() && position == getCount() - 1)) {
			holder.iv_delete.setVisibility(View.INVISIBLE);
			holder.iv_is_admin.setVisibility(View.GONE);
			holder.iv_face.setImageResource(R.drawable.junior_list_add_new);
			holder.tv_name.setText("");
			convertView.setVisibility(junior.isShowSelf() ? View.VISIBLE : View.INVISIBLE);
			holder.iv_face.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((JuniorListActivity) mContext).inviteJunior();
				}
			});
		} else {
			JuniorListActivity activity = (JuniorListActivity) mContext;
			
			File faceFile = new File(junior.getFacePictruePath());
			if(faceFile.exists()){
				activity.getImageLoader().displayImage("file://" + junior.getFacePictruePath(), holder.iv_face,
						activity.options, activity.animateFirstListener);
			}else{
				// 使用默认头像
				activity.getImageLoader().displayImage("drawable://" + R.drawable.default_person_face, holder.iv_face,
						activity.options, activity.animateFirstListener);
			}
			
			holder.tv_name.setText(junior.getJuniorCall());
			if (junior.isAdmin()) {
				holder.iv_is_admin.setVisibility(View.VISIBLE);
			} else {
				holder.iv_is_admin.setVisibility(View.GONE);
			}
			holder.iv_delete
					.setVisibility(junior.isShowRemoveBtn() ? View.VISIBLE
							: View.INVISIBLE);
			// Set explicitly because this recycled view may previously have been an invisible
			// control cell.
			convertView.setVisibility(View.VISIBLE);
			// Junior entries were copied ahead of the appended blanks, so this position is also
			// the junior's index in the list the adapter was built from.
			holder.iv_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((JuniorListActivity) mContext).removeJunior(position);
				}
			});
			holder.iv_face.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag set by the remove cell switches a face tap from opening the detail
					// to removing the junior.
					if (juniors.get(position).isShowRemoveBtn()) {
						((JuniorListActivity) mContext).removeJunior(position);
					} else {
						((JuniorListActivity) mContext).toJuniorDetail(juniors
								.get(position));
					}

				}
			});
		}
		return convertView;
	}

	private class JuniorViewHolder {
		public ImageView iv_delete;
		public ImageView iv_face;
		public ImageView iv_is_admin;
		public TextView tv_name;
	}

}
