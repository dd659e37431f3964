/*
 * Lets the user walk folders starting at /sdcard and pick a file, which goes back to the caller as
 * the data URI of a RESULT_OK intent. fill shows the progress bar and runs listFiles on a new
 * thread. listFiles builds the rows into listItems, and the thread then messages handler, which on
 * the UI thread hides the progress bar and sets a new adapter over listItems. Row 0 of each
 * listing points to the parent folder, and both tapping it and the back key use that row's path to
 * go up.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileBrowser extends Activity {
	
	/**
	 * Rows of the current listing, each a map of photo, name, path and progress. listFiles writes
	 * it on the worker thread, and handler and onKeyDown read it on the UI thread.
	 */
	private ArrayList<Map<String, Object>> listItems = null;
	private ListView list;
	private ProgressBar progress = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_list);
		
		list = (ListView)findViewById(R.id.lst_filebrowser_list);
		progress = (ProgressBar)findViewById(R.id.pgb_filebrowser_loading);
		list.setOnItemClickListener(listOnClick);
		
		try{
			// The starting folder is given / as its parent.
			fill("/sdcard", "/");
		}
		catch(Exception ex){
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			String folder = null, folderParent = null;
			if (listItems == null) {
				finish();
				return false;
			}
			if (listItems.size() < 1) {
				finish();
				return false;
			}
			// Row 0's path is the parent of the folder on screen, so folder is where back leads
			// and folderParent is the next step up. From /sdcard/music, folder is /sdcard, and
			// folderParent is "" before it becomes /.
			folder = (String)listItems.get(0).get("path");
			folderParent = folder.substring(0, folder.lastIndexOf("/"));
			if(folder == "/" && folderParent.length() == 0)
			{
				finish();
			}
			else{
				// A path such as /sdcard has its last slash at index 0, which leaves an empty
				// parent, so that case stands for the root.
				if(folderParent.length() == 0)
				{
					folderParent = "/";
				}
				File file = new File(folder);
				// A target that no longer exists or is not a folder leaves the listing as it is.
				if (file.exists() == true && file.isDirectory() == true)
				{
					this.fill(folder, folderParent);// 刷新页面
				}
			}
		}
		return false;
	}
	
	AdapterView.OnItemClickListener listOnClick  = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Tapping row 0 also goes up, because its path is the parent folder.
			// The row's own map, from the adapter on screen, even while a new listing loads.
			String tmpFolder = (String)((Map<?, ?>)parent.getItemAtPosition(position)).get("path");
			String folderParent = tmpFolder.substring(0, tmpFolder.lastIndexOf("/"));
			if(folderParent.length() == 0)
			{
				folderParent = "/";
			}
			File file = new File(tmpFolder);
			if (file.exists() == true && file.isDirectory() == true)
			{
				FileBrowser.this.fill(tmpFolder, folderParent);
			}
			else if(file.isFile())
			{
				Intent intent = getIntent();
				Uri uri = Uri.fromFile(file);
				intent.setData(uri);
				setResult(RESULT_OK, intent);
				FileBrowser.this.finish();
			}
		}
	};
	
	private void fill(final String folder, final String folderParent)
	{
		// The bar is shown before the thread starts, and only the what 0 message hides it again.
		progress.setVisibility(View.VISIBLE);
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					listFiles(folder, folderParent);
				}
				catch(Exception e){
					
				}
				// Sent even when listFiles failed, so the progress bar is hidden either way, and
				// after a failure the adapter is rebuilt from the unchanged listItems.
				handler.sendEmptyMessage(0);}
		}
		).start();
	}
	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// what 1 comes from listFiles when a folder can't be listed, and what 0 comes from
			// fill once listing is over; one call can send both.
			if(msg.what == 1)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.str_file_browser_no_premission), Toast.LENGTH_LONG).show();
			}
			if(msg.what == 0)
			{
				progress.setVisibility(View.GONE);
				// The do-while(false) lets break skip the adapter while no listing exists. photo,
				// name and progress bind to the icon, label and progress bar, while path stays
				// unbound and is read only on clicks.
				do {
					if (listItems == null) {
						break;
					}
					// 生成适配器的Item和动态数组对应的元素
					MySimpleAdapter listItemAdapter = new MySimpleAdapter(
							getApplicationContext(),
							listItems,// 数据源
							R.layout.directory_list_item,// ListItem的XML实现

							// 动态数组与ImageItem对应的子项
							new String[] { "photo", "name", "progress" },

							// ImageItem的XML文件里面的ImageView、TextView和ProgressBar ID
							new int[] { R.id.img_directory_item_icon,
									R.id.txtv_directory_item_name, R.id.pgb_directory_item_acting }
							);

					// 添加并且显示
					list.setAdapter(listItemAdapter);
				} while(false);
			}
		}
	};
	
	/***
	 * 调用此方法来输出SD卡上的文件列表
	 * @param folders  文件所在路径，即：你想要搜索SD下面哪个文件夹里的内容
	 * @param folderParent  当前文件夹的上级文件夹名称，用来作点击返回键时的返回路径
	 */
	private void listFiles(String folders, String folderParent)
	{
		// Rows go into a local list that replaces listItems only once it is complete.
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		File[] files = null;
		Map<String, Object> map;
		
		try {
			// listFiles() returns null for an unreadable folder. The handler then tells so, and
			// listItems is left unchanged.
			files = new File(folders).listFiles();
		} catch (Exception e) {
			files = null;
		}
		if (files == null) {
			handler.sendEmptyMessage(1);
			return ;
		}
		// Row 0 is the way up: its label shows the parent path and its path holds it.
		map = new HashMap<String, Object>();
		map.put("photo", R.drawable.ic_towards);
		map.put("name", getString(R.string.str_file_browser_to_top) + " " + folderParent + " ]");
		map.put("path", folderParent);
		map.put("progress", View.GONE);
		items.add(map);
		// Folders come first, in the order File.listFiles returns them, which is not sorted; this
		// pass skips plain files.
		for (File file : files) {
			try{
				if(file.isFile())
				{
					continue;
				}
				map = new HashMap<String, Object>();
				map.put("photo", R.drawable.ic_folder_open);
				map.put("name", file.getName().toString());
				map.put("path", file.getPath().toString());
				map.put("progress", View.GONE);
				items.add(map);
			}
			catch(Exception ex)
			{
				
			}
		}
		
		// The second pass adds the non-folder entries, each with an icon that FileFormats picks
		// from its name.
		for (File file : files) {
			if(file.isDirectory())
			{
				continue;
			}
			try{
				String filename = file.getName().toString();
				int type = FileFormats.getType(filename);
				int id = FileFormats.getFileIconByType(type);
				map = new HashMap<String, Object>();
				map.put("photo", id);
				map.put("name", filename);
				map.put("path", file.getPath().toString());
				map.put("progress", View.GONE);
				items.add(map);
			}
			catch(Exception ex)
			{
				
			}
		}
		listItems = items;
	}
}
