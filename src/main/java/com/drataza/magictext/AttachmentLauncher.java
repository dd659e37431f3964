/*
 * Builds the attachment chooser view and wires each of its nine buttons to an action that starts
 * another activity for a result. The action then dismisses the dialog passed in by the caller.
 * Each launch casts the given Context to Activity, so the caller must pass an Activity, and
 * results come back to that Activity tagged with one of Threading's LAUNCHER_* request codes.
 * Picture and video first close the chooser, then open a second list dialog to choose between the
 * gallery and the camera. Library, ecard and quick-text target activities in a separate package
 * and fall back to DownloadApp.downloadLibrary when launching fails.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the attachment picker view. Every option starts an activity for result, so the host must
 * handle Threading's LAUNCHER_* request codes in onActivityResult.
 */
public class AttachmentLauncher {
	/**
	 * Inflates without a parent, so the returned view is detached and the caller places it,
	 * usually as the content of the dialog it passes here for dismissal.
	 */
	public static View getAttachLauncher(final Context context, final DialogInterface dialog){
		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		View v = mLayoutInflater.inflate(R.layout.attach_launcher, null);
		ImageButton pictureButton = (ImageButton) v.findViewById(R.id.btn_attach_launcher_pic);
		ImageButton videoButton = (ImageButton) v.findViewById(R.id.btn_attach_launcher_video);
		ImageButton audioButton = (ImageButton) v.findViewById(R.id.btn_attach_launcher_audio);
		ImageButton libraryButton = (ImageButton) v.findViewById(R.id.btn_attach_launcher_library);
		ImageButton ecardButton = (ImageButton) v.findViewById(R.id.btn_attach_launcher_ecard);
		ImageButton quicktextButton = (ImageButton) v.findViewById(R.id.btn_attach_launcher_quicktext);
		ImageButton locationButton = (ImageButton) v.findViewById(R.id.btn_attach_launcher_location);
		ImageButton contactButton = (ImageButton) v.findViewById(R.id.btn_attach_launcher_contact);
		ImageButton otherButton = (ImageButton) v.findViewById(R.id.btn_attach_launcher_other);
		
		// The recorder intent is implicit, so startActivityForResult can throw when no installed
		// app handles it.
		View.OnClickListener audioOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try{
					Intent recorderIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
					((Activity) context).startActivityForResult(recorderIntent, Threading.LAUNCHER_AUD);
					// Dismissal sits inside the try, so on failure the chooser stays open and the
					// user sees the no-recorder toast instead.
					dialog.dismiss();
				} catch (Exception e) {
					PublicFunctions.log(e.toString() + " - AttachmentLauncher");
					Toast.makeText(context, context.getString(R.string.str_launcher_voxrecorder_noengine), Toast.LENGTH_LONG).show();
				}
			}
		};
		
		// Library, ecard and quick-text share one pattern: the extra RETURN=Y goes to an explicit
		// component in another package, and any launch failure, such as the package not being
		// installed, triggers DownloadApp.downloadLibrary.
		View.OnClickListener libraryOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try{
					Bundle extras = new Bundle();
					extras.putString("RETURN", "Y");
					Intent libraryIntent = new Intent();
					ComponentName comp = new ComponentName("com.drataza.smslibrary", "com.drataza.smslibrary.Library");
					libraryIntent.setComponent(comp);
					libraryIntent.setAction(Intent.ACTION_MAIN);
					libraryIntent.putExtras(extras);
					((Activity) context).startActivityForResult(libraryIntent, Threading.LAUNCHER_SMS_LIBRARY);
				} catch(Exception e) {
					DownloadApp.downloadLibrary(context);
				}
				// Outside the try, so the chooser closes whether the launch succeeded or the
				// download path was taken.
				dialog.dismiss();
			}
			
		};
		
		View.OnClickListener ecardOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try{
					Bundle extras = new Bundle();
					extras.putString("RETURN", "Y");
					Intent ecardIntent = new Intent();
					ComponentName comp = new ComponentName("com.drataza.smslibrary", "com.drataza.smslibrary.Ecard");
					ecardIntent.setComponent(comp);
					ecardIntent.setAction(Intent.ACTION_MAIN);
					ecardIntent.putExtras(extras);
					((Activity) context).startActivityForResult(ecardIntent, Threading.LAUNCHER_ECARD);
				} catch(Exception e) {
					DownloadApp.downloadLibrary(context);
				}
				dialog.dismiss();
			}
			
		};
		
		View.OnClickListener quickTextOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try{
					Bundle extras = new Bundle();
					extras.putString("RETURN", "Y");
					Intent quick_messageIntent = new Intent();
					ComponentName comp = new ComponentName("com.drataza.smslibrary", "com.drataza.smslibrary.QuickText");
					quick_messageIntent.setComponent(comp);
					quick_messageIntent.setAction(Intent.ACTION_MAIN);
					quick_messageIntent.putExtras(extras);
					((Activity) context).startActivityForResult(quick_messageIntent, Threading.LAUNCHER_QUICKTEXT);
				} catch(Exception e) {
					DownloadApp.downloadLibrary(context);
				}
				dialog.dismiss();
			}
			
		};
		
		// Location, contacts and other launch activities of this app by class, with no try/catch
		// around them.
		View.OnClickListener locationOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent mapIntent = new Intent(context, Mapview.class);
				((Activity) context).startActivityForResult(mapIntent, Threading.LAUNCHER_LOC);
				dialog.dismiss();
			}
			
		};
		
		View.OnClickListener contactOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent contactsIntent = new Intent(context, Contactlist.class);
				((Activity) context).startActivityForResult(contactsIntent, Threading.LAUNCHER_CON);
				dialog.dismiss();
			}
			
		};
		
		View.OnClickListener otherOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent other = new Intent(context, FileBrowser.class);
				((Activity) context).startActivityForResult(other, Threading.LAUNCHER_OTH);
				dialog.dismiss();
			}
			
		};
		
		View.OnClickListener videoOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The chooser is closed before the second dialog is built, so only the video list
				// stays on screen.
				dialog.dismiss();
				// Each map is one row; SimpleAdapter binds the "icon" value to the image view and
				// the "text" value to the text view, in the order the two arrays list them.
				ArrayList<Map<String, Object>> iconList = new ArrayList<Map<String, Object>>();
		    	HashMap<String, Object> option = new HashMap<String, Object>();
		    	option.put("icon", R.drawable.launcher_video);
		    	option.put("text", context.getString(R.string.str_launcher_browse_video));
		    	iconList.add(option);
		    	
		    	option = new HashMap<String, Object>();
		    	option.put("icon", R.drawable.ic_camera);
		    	option.put("text", context.getString(R.string.str_launcher_camera_video));
		    	iconList.add(option);

		    	SimpleAdapter simpleAdapter = new SimpleAdapter(context, iconList,
		    		R.layout.simple_selection_item_1, new String[] { "icon", "text" },
		    		new int[] { R.id.img_simple_selection_icon, R.id.txtv_simple_selection_txt });
		    	
		    	DialogInterface.OnClickListener itemSelection = new DialogInterface.OnClickListener(){

					// Here dialog is the video list's own dialog, which shadows the outer chooser
					// dialog; clicked is the row index, 0 for the gallery and 1 for the camera.
					public void onClick(DialogInterface dialog,
							int clicked) {
						if (clicked == 0) {
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("video/*");
							((Activity) context).startActivityForResult(intent, Threading.LAUNCHER_VID);
		        			dialog.dismiss();
						} else if (clicked == 1) {
		    				// EXTRA_VIDEO_QUALITY takes 0 for low and 1 for high; the high picture
		    				// quality setting selects 1.
		    				int videoQuality = 0;
		    				
		    				if (GeneralSettings.highPictureQuality(context)) {
		    					videoQuality = 1;
							}
		    				
							// A leftover tmp.3gp from an earlier capture is deleted before the
							// camera writes its output to this fixed path.
							File tmpVideo = new File(GeneralSettings.MEDIA_STORAGE(), "tmp.3gp");
			  				if (tmpVideo.exists())
			  					tmpVideo.delete();
							
			  				Uri videoUri = Uri.fromFile(tmpVideo);
			  				
			  				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			  				intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
			  				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
			  				// EXTRA_DURATION_LIMIT is in seconds, so a recording stops after three
			  				// minutes.
			  				intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);
							((Activity) context).startActivityForResult(intent, Threading.LAUNCHER_CAM_VID);
		        		}
						
						// Runs for every row, so the list closes even when the index matches
						// neither branch.
						dialog.dismiss();
					}
		    		
		    	};

		    	AlertDialog levelDialog;
	    		levelDialog = new AlertDialog.Builder(context)
	        		.setTitle(R.string.str_launcher_video)
	        		.setSingleChoiceItems(simpleAdapter, 0, itemSelection)
	        		.create();
		    	levelDialog.show();
			}
			
		};
		
		// Same two-step flow as video, with a third row (index 2) that opens the ecard activity
		// exactly as ecardOnClick does.
		View.OnClickListener pictureOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ArrayList<Map<String, Object>> iconList = new ArrayList<Map<String, Object>>();
		    	HashMap<String, Object> option = new HashMap<String, Object>();
		    	option.put("icon", R.drawable.launcher_picture);
		    	option.put("text", context.getString(R.string.str_launcher_browse_pic));
		    	iconList.add(option);
		    	
		    	option = new HashMap<String, Object>();
		    	option.put("icon", R.drawable.ic_camera);
		    	option.put("text", context.getString(R.string.str_launcher_camera_pic));
		    	iconList.add(option);
		    	
		    	option = new HashMap<String, Object>();
		    	option.put("icon", R.drawable.ic_ecard);
		    	option.put("text", context.getString(R.string.str_launcher_ecard));
		    	iconList.add(option);

		    	SimpleAdapter simpleAdapter = new SimpleAdapter(context, iconList,
		    		R.layout.simple_selection_item_1, new String[] { "icon", "text" },
		    		new int[] { R.id.img_simple_selection_icon, R.id.txtv_simple_selection_txt });
		    	
		    	DialogInterface.OnClickListener itemSelection = new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog,
							int clicked) {
						if (clicked == 0) {
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							((Activity) context).startActivityForResult(intent, Threading.LAUNCHER_PIC);
		        			dialog.dismiss();
						} else if (clicked == 1) {
			    			// The camera writes its output to tmp.png in the media storage folder;
			    			// this path is rebuilt here on every capture.
			    			File tmpImage = new File(GeneralSettings.MEDIA_STORAGE(), "tmp.png");
			  				
			  				Uri imageUri = Uri.fromFile(tmpImage);
			  				
			  				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			  				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			  				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
							((Activity) context).startActivityForResult(intent, Threading.LAUNCHER_CAM_PIC);
							dialog.dismiss();
		        		} else if (clicked == 2) {
		        			try{
		        				Bundle extras = new Bundle();
		        				extras.putString("RETURN", "Y");
		        				Intent ecardIntent = new Intent();
		        				ComponentName comp = new ComponentName("com.drataza.smslibrary", "com.drataza.smslibrary.Ecard");
		        				ecardIntent.setComponent(comp);
		        				ecardIntent.setAction(Intent.ACTION_MAIN);
		        				ecardIntent.putExtras(extras);
		        				((Activity) context).startActivityForResult(ecardIntent, Threading.LAUNCHER_ECARD);
		        			} catch(Exception e) {
		        				DownloadApp.downloadLibrary(context);
		        			}
		        		}
						
						dialog.dismiss();
					}
		    		
		    	};

		    	AlertDialog levelDialog;
	    		levelDialog = new AlertDialog.Builder(context)
	        		.setTitle(R.string.str_launcher_picture)
	        		.setSingleChoiceItems(simpleAdapter, 0, itemSelection)
	        		.create();
		    	levelDialog.show();
			}
			
		};
		
		// Listeners are attached last, after all nine have been built; the order among them does
		// not matter.
		pictureButton.setOnClickListener(pictureOnClick);
		videoButton.setOnClickListener(videoOnClick);
		audioButton.setOnClickListener(audioOnClick);
		libraryButton.setOnClickListener(libraryOnClick);
		ecardButton.setOnClickListener(ecardOnClick);
		quicktextButton.setOnClickListener(quickTextOnClick);
		locationButton.setOnClickListener(locationOnClick);
		contactButton.setOnClickListener(contactOnClick);
		otherButton.setOnClickListener(otherOnClick);
		
		return v;
	}
}
