/*
 * Turns a list of '&'-separated device strings into list rows built entirely in code. Each row has
 * a logo chosen from the third field and drawn at twice its size, with the first field beside it
 * as the device name. The list is held by reference, so entries the owner appends show up after
 * notifyDataSetChanged. getView builds a fresh row on every call, which also lets the owner ask
 * for a detached copy of a row.
 */
package com.rennemex.jfpalpay_v2_ex_ui.swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.util.ResourceIdResolver;

import java.util.List;

public final class DeviceListAdapter extends BaseAdapter{

    private Context context;
    private List<String> items;

    public DeviceListAdapter(Context context, List<String> devices) {
        this.items = devices;
        this.context = context;
    }

    public String getEntry(int position){
        return items.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Needs at least three fields. For "POS-1&x&ABC" the name is "POS-1" and the icon resource
        // is sdk_ex_ui_icon_abc; fewer fields throw ArrayIndexOutOfBoundsException.
        String[] fields = items.get(position).split("&");
        FrameLayout frameLayout = new FrameLayout(context);

        ImageView logo = new ImageView(context);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ResourceIdResolver.getDrawableId(context, "sdk_ex_ui_icon_"+fields[2].toLowerCase()));
        Matrix matrix = new Matrix();
        matrix.postScale(2,2); //长和宽放大缩小的比例
        // Scaling by 2 on both axes turns a 40×40 icon into 80×80, with filtering on.
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);

        BitmapDrawable drawable = new BitmapDrawable(context.getResources(),resizeBmp);

        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        logoParams.gravity =  Gravity.CENTER_VERTICAL;
        logoParams.setMargins(20,20,20,20);

        logo.setLayoutParams(logoParams);
        ResourceIdResolver.setBackground(logo, drawable);

        int offsetX = drawable.getIntrinsicHeight();

        TextView deviceName = new TextView(context);
        deviceName.setText(fields[0]);
        deviceName.setTextColor(Color.parseColor("#565656"));

        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The logo's 20px margins plus its size place its margin box's right edge at size + 40, so
        // for a square icon the name starts just past that box.
        nameParams.leftMargin = offsetX + 40;
        nameParams.gravity =  Gravity.CENTER_VERTICAL;
        deviceName.setLayoutParams(nameParams);
        deviceName.setGravity( Gravity.LEFT|Gravity.CENTER_VERTICAL);

        // Row height is the logo's intrinsic width plus 40, covering its 20px top and bottom
        // margins.
        frameLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 40 + drawable.getIntrinsicWidth()));
        frameLayout.setBackgroundColor(Color.parseColor("#FFFFFFFF"));

        frameLayout.addView(logo);
        frameLayout.addView(deviceName);

        return frameLayout;
    }
}
