/*
 * Shows a 3-column, 12-cell PIN keypad whose digit keys are server-supplied images. The
 * constructor takes the key list and the screen width; the adapter is attached only by the
 * FrameLayout overload of setLayoutParams; and each cell's view id encodes what a tap means. Taps
 * pass a 200 ms repeat guard, then reach the listener as onKeyClick with the key's order value or
 * as onDelete.
 */
package com.rennemex.jfpalpay_v2_ui.wid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;

import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.util.Base64Util;
import com.rennemex.jfpalpay_v2_ui.util.ResourceIdResolver;
import com.rennemex.jfpalpay_v2_ui.bean.KeyboardInfo;

import java.util.List;

public final class KeyboardGridView extends GridView {

	private Context context;
	private final int horizontalSpacing = 1;
	private final int verticalSpacing = 1;
	private int itemCount = 0;
	private int screenWidth = 0;
    private final int numColumns = 3;

	private List<KeyboardInfo> keyboards;
	private OnKeyboardClickListener clickListener;

	/**
	 * The context must be an Activity, since its window supplies the screen width. With a null
	 * list, no style or width is set and the adapter reports no cells.
	 */
	public KeyboardGridView(Context context, List<KeyboardInfo> kbInfos) {
		super(context);
		this.context = context;
		if (kbInfos != null) {
			this.keyboards = kbInfos;
			itemCount = keyboards.size();
			
			//获取屏幕
	        DisplayMetrics dm = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;  
			
			initStyle();
		}
	}

	private void initStyle() {
		setBackgroundColor(getResources().getColor(R.color.sdk_ui_color_text_gray3));
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setHorizontalSpacing(horizontalSpacing);
		setVerticalSpacing(verticalSpacing);
		setGravity(Gravity.CENTER);
		setNumColumns(numColumns);
	}

	/**
	 * Adding children by hand does nothing; cells come only from the adapter.
	 */
	@Override
	public void addView(View child) {}

	/**
	 * The last accepted click time is kept on the view under tag key -1. A click within 200 ms of
	 * it is rejected without updating the stored time, so taps at 0, 150 and 250 ms give accept,
	 * reject, accept.
	 */
	private boolean isDoubleClick(View v) {
		Object obj = v.getTag(-1);
		long clickTime = System.currentTimeMillis();
		long lastClickTime;
		if (!(obj instanceof Long)) {
			v.setTag(-1, clickTime);
			return false;
		}

		lastClickTime = (Long) obj;
		if (clickTime - lastClickTime < 200) {
			return true;
		}
		v.setTag(-1, clickTime);
		return false;
	}

	/**
	 * Generic layout params are ignored; only the FrameLayout overload below applies them.
	 */
	@Override
	@Deprecated
	public void setLayoutParams(ViewGroup.LayoutParams params) {}

	class KeyboardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (keyboards == null)
				return 0;
			// The grid always has 12 cells, whatever the list size: cells 0-8 and 10 show keys,
			// cell 9 is blank and cell 11 is delete.
			return 12;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cell width is a third of the screen minus 1 for spacing, and the height is that
			// width less 10, halved. On a 1080-pixel screen that gives 359 by 174.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams( (screenWidth/3)-1, ((screenWidth/3)-1-10)/2);

			ImageButton imgItem;
			
			// 第11格显示第10个键盘按键
			int keyIndex = position;
			if (keyIndex == 10)
				keyIndex--;

			imgItem = new ImageButton(context);
			imgItem.setLayoutParams(param);
			imgItem.setPadding(2, 2, 2, 2);
			imgItem.setId(keyIndex);
			Bitmap bmp;

			// Cell 9 gets id -1 so its taps are ignored. Cell 11 keeps id 11, which the click
			// handler treats as delete once it exceeds the key count. With ten keys, cells 0-8 and
			// 10 therefore map to keys 0-9.
			if (position == 9) {
				imgItem.setId(-1);
				bmp = null;
			} else if (position == 11) {
				Matrix matrix = new Matrix(); 
				matrix.postScale(0.5f, 0.5f);
				Bitmap first = BitmapFactory.decodeResource(getResources(), R.mipmap.sdk_ui_icon_delete);
				bmp = Bitmap.createBitmap(first, 0, 0, first.getWidth(), first.getHeight(), matrix, true); 
			} else {
				// The stored image text decodes from Base64 into a bitmap drawn at double size,
				// and the key's index value rides on the plain tag.
				KeyboardInfo keyInfo = keyboards.get(keyIndex);

				byte[] imageBytes = Base64Util.decode(keyInfo.getImgBase64());

				Bitmap first = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
				Matrix matrix = new Matrix(); 
				matrix.postScale(2, 2);
				bmp = Bitmap.createBitmap(first, 0, 0, first.getWidth(), first.getHeight(), matrix, true); 

				imgItem.setTag(keyInfo.getIndexValue());
			}

			ResourceIdResolver.applyColorDrawable(imgItem, new ColorDrawable(getResources().getColor(R.color.sdk_ui_color_white)));
			imgItem.setImageBitmap(bmp);
			imgItem.setOnClickListener(itemClickListener);
			imgItem.setBackgroundDrawable(getDrawable());
			return imgItem;
		}
	}

	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isDoubleClick(v)) // 防止重复点击
				return;
			if(clickListener != null){ 
				// Ids below the key count select a key whose order value goes to the listener, and
				// ids above it mean delete. An id of -1, or one equal to the count, does nothing;
				// with ten keys, id 11 deletes.
				int keyIndex = v.getId();
				if(keyIndex >= 0 && keyIndex < itemCount) 
					clickListener.onKeyClick(v, keyboards.get(keyIndex).getOrder(), v.getId());
				else if (keyIndex > itemCount)
					clickListener.onDelete(); 
			} 
		}
	};

	// 按钮背景
	private StateListDrawable getDrawable() {
		// Each cell gets its own state list, so it shows white normally and light grey when
		// pressed, focused or selected.
		ColorDrawable forward = new ColorDrawable(Color.WHITE);
		ColorDrawable pressed = new ColorDrawable(Color.parseColor("#E8E8E8"));
		if (pressed != null && forward != null) {
			StateListDrawable sd = new StateListDrawable();
			sd.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
			sd.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, pressed);
			sd.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_selected }, pressed);
			sd.addState(new int[] { android.R.attr.state_enabled }, forward);
			return sd;
		}
		return null;
	}

	/**
	 * Setting FrameLayout params is what creates and attaches the adapter, so the keypad stays
	 * empty until this is called.
	 */
	public void setLayoutParams(FrameLayout.LayoutParams params) {
		super.setLayoutParams(params);
		setAdapter(new KeyboardAdapter());
	}
	
	public interface OnKeyboardClickListener {
		public void onDelete();
		public void onKeyClick(View view, String order, int id);
	}

	public void setOnKeyboardClickListener(OnKeyboardClickListener clickListener) {
		this.clickListener = clickListener;
	}

}
