/*
 * Builds the menu for an expandable list. It has one group per Elder, labelled by its account
 * number, plus a last create/join group with no children. Admin elders get three child labels and
 * other elders get two. Group views forward taps to MainActivity by casting the context and the
 * parent list, and they record the expanded group in MainActivity.menuExpListViewIndex.
 */
package com.belretro.yjxchuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.bean.Elder;

import java.util.ArrayList;

public class MenuExpListAdapter extends BaseExpandableListAdapter {

	protected static final String TAG = "MenuExpListAdapter";
	/**
	 * This field is static, so all instances share it, and the static isCreatOrJoin reads the
	 * groups of the adapter constructed most recently.
	 */
	private static String[] itemGroup;
	private String[][] items;
	private Context mContext;
	public static final String CREATE_OR_JOIN = "创建/加入";
	private LayoutInflater mInflater = null;
	private static final String[] ADMIN_CHILD_MENU = new String[] {"亲友列表", "远程设置", "登录二维码"};
	private static final String[] NOT_ADMIN_CHILD_MENU = new String[] {"亲友列表", "登录二维码"};
	/**
	 * These are indexes into ADMIN_CHILD_MENU that the static helpers below use to pick the label
	 * to compare against.
	 */
	public static final int VIEW_JUNIOR_LIST = 0;
	public static final int REMOTE_SETTING = 1;
	public static final int TDC_LOGIN = 2;
	
	public MenuExpListAdapter(Context context, ArrayList<Elder> elders)
	{
		
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// With no elders, only the create/join group exists, paired with an empty child array so
		// its child count is zero.
		if(elders == null || elders.size() <= 0)
		{
			itemGroup = new String[]{CREATE_OR_JOIN};
			items = new String[1][0];
		}
		else
		{
			// For example, two elders give three groups, with account numbers at 0 and 1, and the
			// loop leaves i at 2 for the create/join label.
			itemGroup = new String[elders.size() + 1];
			// the trailing create/join group keeps an empty child menu
			items  = new String[elders.size() + 1 ][0];	
			int i = 0;
			for(i = 0; i < elders.size(); i++)
			{
				itemGroup[i] = elders.get(i).getAccountNumber();
				if(elders.get(i).isAdmin())
				{
					items[i] = ADMIN_CHILD_MENU;
				}
				else
				{
					items[i] = NOT_ADMIN_CHILD_MENU;
				}
			}
			itemGroup[i] = CREATE_OR_JOIN;
		}
		
		
	}
	@Override
	public int getGroupCount() {
		return itemGroup.length;
	}

	@Override
	public String getGroup(int groupPosition) {
		return itemGroup[groupPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Positions past the child table report no children instead of throwing.
		if(groupPosition < items.length)
			return items[groupPosition].length;
		else
			return 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// An out-of-range child yields an empty string rather than an exception.
		if(groupPosition < items.length && childPosition < items[groupPosition].length)
			return items[groupPosition][childPosition];
		else
			return "";
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			final ViewGroup parent) {
		// A fresh row is inflated on every call, so the listeners below capture only this call's
		// groupPosition.
		convertView = mInflater.inflate(R.layout.menu_group_layout, null);
		TextView textView = (TextView) convertView.findViewById(R.id.menu_group_layout_textview);
		textView.setText(itemGroup[groupPosition]);
		textView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				((MainActivity)mContext).chatToElder(groupPosition);
			};
		});
		ImageView imageView = (ImageView) convertView.findViewById(R.id.menu_group_layout_imageview);
		// The create/join check comes first, so that group shows the add icon whether or not it is
		// expanded.
		if(CREATE_OR_JOIN.equals(itemGroup[groupPosition]))
		{
			imageView.setImageResource(R.drawable.menu_create_add_elder_account);
		}
		else if(isExpanded)
		{
			imageView.setImageResource(R.drawable.menu_elder_list_fold);
		}
		else
		{
			imageView.setImageResource(R.drawable.menu_elder_list_unfold);
		}
		imageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tapping the create/join icon passes its position to chatToElder and resets the
				// recorded index to -1; any other icon toggles its own group.
				if(MenuExpListAdapter.isCreatOrJoin(groupPosition))
				{
					((MainActivity)mContext).chatToElder(groupPosition);
					MainActivity.menuExpListViewIndex = -1;
				}
				else {
					if(((ExpandableListView) parent).isGroupExpanded(groupPosition))
					{
						((ExpandableListView) parent).collapseGroup(groupPosition);
					}
					else
					{
						// Only expanding records the index; collapsing leaves it at its last
						// value.
						MainActivity.menuExpListViewIndex = groupPosition;
						((ExpandableListView) parent).expandGroup(groupPosition);
					}					
				}
			}
			
		});
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The create/join group has no children, so for it the incoming convertView is returned
		// unchanged.
		if(!isCreatOrJoin(groupPosition)){
			LogUtil.i(TAG, "getChildView", "groupPosition = " + groupPosition + ", childPosition = " + childPosition);
			convertView = mInflater.inflate(R.layout.menu_child_elder_layout, null);
			TextView textView = (TextView) convertView.findViewById(R.id.menu_child_elder_layout_textview);
			textView.setText(items[groupPosition][childPosition]);
			// The tag holds the label text, which is the same value that isJuniorList,
			// isRemoteSetting and isTdcLogin compare.
			convertView.setTag(items[groupPosition][childPosition]);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	public static boolean isCreatOrJoin(int groupPosition)
	{
		if(CREATE_OR_JOIN.equals(itemGroup[groupPosition]))
			return true;
		return false;
	}
	/**
	 * These helpers match by label text, not position, so the non-admin menu, whose last label
	 * sits at index 1, still matches isTdcLogin against ADMIN_CHILD_MENU[TDC_LOGIN].
	 */
	public static boolean isJuniorList(String text){
		if(ADMIN_CHILD_MENU[VIEW_JUNIOR_LIST].equals(text)){
			return true;
		}
		return false;
	}
	public static boolean isRemoteSetting(String text){
		if(ADMIN_CHILD_MENU[REMOTE_SETTING].equals(text)){
			return true;
		}
		return false;
	}
	public static boolean isTdcLogin(String text){
		if(ADMIN_CHILD_MENU[TDC_LOGIN].equals(text)){
			return true;
		}
		return false;
	}

}
