/*
 * Renders the folder browser's FileEntry list. Each row shows the entry's file name with a left
 * icon picked from four drawables loaded once at construction. A directory gets a storage icon
 * when its full path from the browser matches one of two fixed mount paths, and a plain folder
 * icon otherwise. Every non-directory gets the text icon. Row views are recycled through an
 * ItemHolder kept as the view's tag.
 */
package com.gardenor.textviewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

class FolderListAdapter extends ArrayAdapter {
	private LayoutInflater mInflater;
	private List items;
	private int itemLayout;
	private int textViewId;
	final CWTextViewerFolderBrowser browser;
	private final HashMap<String, Drawable> iconMap = new HashMap<String, Drawable>();
	
	public FolderListAdapter(CWTextViewerFolderBrowser browser, Context context, int resource, int textViewResourceId,
			List objects) {
		super(context, resource, textViewResourceId, objects);
		this.browser = browser;
		itemLayout = resource;
		textViewId = textViewResourceId;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = objects;
		loadIcons(context);
	}
	
	private void loadIcons(Context context) {
		iconMap.put("txt", context.getResources().getDrawable(R.drawable.ic_txt));
		iconMap.put("folder", context.getResources().getDrawable(R.drawable.ic_folder));
		iconMap.put("nand", context.getResources().getDrawable(R.drawable.ic_folder_hdd));
		iconMap.put("sdcard", context.getResources().getDrawable(R.drawable.ic_folder_sd));		
	}
	
	/**
	 * Paths are matched as exact strings: /mnt/sdcard gives the nand icon and /mnt/sdcard/tflash
	 * the sdcard icon. A trailing slash or any subfolder falls back to the folder icon.
	 */
	private Drawable iconFor(int position) {
		Drawable icon;
		FileEntry entry = (FileEntry) items.get(position);
		if (entry.isDirectory()) {
			String dirPath = browser.pathAt(position);
			if (dirPath.equals("/mnt/sdcard")) {
				icon = iconMap.get("nand");
			}
			else if (dirPath.equals("/mnt/sdcard/tflash")) {
				icon = iconMap.get("sdcard");
			}
			else {
				icon = iconMap.get("folder");
			}
		}
		else {
			icon = iconMap.get("txt");
		}
		return icon;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		// Only a freshly inflated view gets a new holder. A recycled view already carries one from
		// an earlier call, so the tag lookup below works for both.
		if (convertView == null) {
			view = mInflater.inflate(itemLayout, null);
			
			ItemHolder holder = new ItemHolder();
			holder.label = (TextView) view.findViewById(textViewId);
			view.setTag(holder);
		}
		else {
			view = convertView;
		}
		ItemHolder holder = (ItemHolder) view.getTag();
		String label = ((FileEntry) items.get(position)).getFileName(); 
		holder.label.setText(label);
		Drawable icon = iconFor(position);
		holder.label.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		return view;
	}
}
