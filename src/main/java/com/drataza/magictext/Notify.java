/*
 * Shows status-bar notifications: one-shot message alerts, and an attachment download whose
 * notification follows its progress. notify posts a single alert, and cleanMessageNotic removes
 * alerts posted under the three fixed ids. downloadAttachmentNotify posts an ongoing notification,
 * then a background thread asks the server for the attachment's URL and starts the download with a
 * Handler. The Handler receives progress and outcome as Message codes, edits that same
 * Notification object and reposts it under the same id. On success it hands the result to
 * UploadsManager for the attachment key.
 */
package com.drataza.magictext;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Notify {
	/**
	 * Fixed ids for message alerts; cleanMessageNotic cancels exactly these three, so callers of
	 * notify should pass one of them to make the alert clearable that way.
	 */
	public static final int INCOMING_MSG = 10;
	public static final int MSG_DELIVERY_FAILED = 20;
	public static final int MSG_SEND_FAILED = 21;
	
	/**
	 * Base id for downloads: a random offset of 0 to 9999 is added per download, giving ids 1010
	 * to 11009, clear of the fixed message ids, though two downloads can still draw the same id.
	 */
	public static int DOWNLOAD_NOTICID = 1010;
    
	/**
	 * Sound and vibration follow GeneralSettings, the LED blinks blue one second on and one second
	 * off, and tapping opens the intentAction activity and removes the alert.
	 */
	public static boolean notify(Context context, String title, String content,int icon, Class<?> intentAction, int notifyID) {
        Boolean isRunning=false;
        NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
        Notification notification =new Notification(icon, content, System.currentTimeMillis());
        if(GeneralSettings.sound(context)) notification.defaults |=Notification.DEFAULT_SOUND;
        if(GeneralSettings.vibrate(context)) notification.defaults|=Notification.DEFAULT_VIBRATE;
        notification.flags|=Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB=Color.BLUE; 
        notification.ledOnMS =1000; 
        notification.ledOffMS =1000; 
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        Intent notificationIntent = new Intent(context,intentAction);
        PendingIntent contentItent=PendingIntent.getActivity(context, 0, notificationIntent, 0); 
        notification.setLatestEventInfo(context, title, content, contentItent); 
        // isRunning turns true only if the post did not throw; any exception is swallowed and
        // reported as false.
        try{
        	notificationManager.notify(notifyID, notification); 
        	isRunning=true;
        }catch(Exception e){isRunning=false;}
        return isRunning;
	}
	public static void cleanMessageNotic(Context context){
		NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Notify.INCOMING_MSG);
		notificationManager.cancel(Notify.MSG_DELIVERY_FAILED);
		notificationManager.cancel(Notify.MSG_SEND_FAILED);
	}
	public static void downloadAttachmentNotify(final Context context, final String attachKey, Class<?> intentAction){
		final Notification notification=new Notification(); 
		final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        final RemoteViews animview = new RemoteViews(context.getPackageName(), R.layout.notification_progress_anim);
        final RemoteViews iconview = new RemoteViews(context.getPackageName(), R.layout.notification_progress_icon);
        Intent intent = new Intent(context, intentAction);
        // Tapping the download notification starts a service rather than an activity.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);
        
        Random random = new Random();
		final int noticId=DOWNLOAD_NOTICID+ random.nextInt(10000);
        notification.icon = R.anim.download_ic_notification_anim;
        // Flags are assigned, not or-ed, so the ongoing flag stays alone until the handler
        // replaces it on finish or failure, which keeps the notice from being swiped away
        // mid-download.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.contentView = animview; 
        notification.contentIntent = pIntent; 
        
        manager.notify(noticId, notification);
		
		// hasLen and len live in the handler between messages, so code 10 must arrive before
		// progress is shown; they start as false and 0.
		final Handler handler=new Handler(){
    		boolean hasLen=false;
    		int len=0;
        	public void handleMessage(Message msg) { 
        		switch(msg.what){
        		case 10: // total length known
        			hasLen=true;len=msg.arg1;break;
        		case 11: // total length unknown
        			hasLen=false;break;
        		case 1: // progress
        			// Without a known total, progress messages change nothing on screen.
        			if(hasLen){
        				// For example len 2048 and arg1 1024 sets the bar half full and the text
        				// to "1024 / 2048".
        				notification.contentView.setProgressBar(R.id.pgb_progress, len, msg.arg1, false);
        				notification.contentView.setTextViewText(R.id.txtv_progress, msg.arg1+" / "+len);
        				manager.notify(noticId, notification);
        			}
        			break;
        		case 0: // finished
        			// Switching to the icon layout and resetting flags to auto-cancel alone drops
        			// the ongoing flag, so the finished notice can be dismissed; len is the last
        			// value from code 10, or 0 if none came.
        			notification.contentView = iconview; 
        			notification.icon = R.drawable.ic_download_notification_finish;
        			notification.contentView.setImageViewResource(R.id.img_icon, R.drawable.ic_download_finish);
        			notification.contentView.setProgressBar(R.id.pgb_progress, len, msg.arg1, false);
    				notification.contentView.setTextViewText(R.id.txtv_progress, msg.arg1+" / "+len);
    				notification.flags = Notification.FLAG_AUTO_CANCEL;
    				manager.notify(noticId, notification);
    				new UploadsManager(context).updateAttachment(attachKey, msg.obj.toString());
        			// Terminal codes return early and skip super.handleMessage.
        			return;
        		case 2: // failed
        			notification.contentView = iconview; 
        			notification.icon = R.drawable.ic_download_notification_failed;
        			notification.contentView.setImageViewResource(R.id.img_icon, R.drawable.ic_download_failed);
        			notification.contentView.setProgressBar(R.id.pgb_progress, len, msg.arg1, false);
    				notification.contentView.setTextViewText(R.id.txtv_progress, msg.arg1+" / "+len);
    				notification.flags = Notification.FLAG_AUTO_CANCEL;
    				manager.notify(noticId, notification);
        			return;
        		}
        		super.handleMessage(msg);
        	}
        };
        
        // Network work runs off the calling thread; every failure path reports code 2 with a text
        // so the notification leaves its ongoing state.
        new Thread(new Runnable(){
			@Override
			public void run() {
				List<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("IDENTITY", GeneralSettings.KEY_POSTER_WEB));
				params.add(new BasicNameValuePair("KEY", attachKey));
				
				String url=null;
				Poster poster=new Poster();
				String resultData=null;
				try{
					resultData = poster.doPost(Poster.API_GETATTACHURL, params);
				}catch(Exception e){
					Message msg = Message.obtain(handler,2, "obtaining attachment url failed.");
	    			handler.sendMessage(msg);
					return;
				}
				
				// Poster returns "code;detail", so a valid reply splits into exactly two parts; a
				// reply like "100;" splits into one part, because split drops trailing empty
				// strings, and fails here.
				if(resultData.split(";").length!=2){
				    Message msg = Message.obtain(handler,2, "obtaining attachment url failed.");
		    		handler.sendMessage(msg);
				    return;
				}else{
					int retCode;
					try { 
						retCode=Integer.parseInt(resultData.split(";")[0].trim());
			        }catch (Exception e) { 
		    			Message msg = Message.obtain(handler,2, "obtaining attachment url failed, bad returned code.");
		        		handler.sendMessage(msg);
		        		return;
			        } 
					try { 
						url=resultData.split(";")[1];
			        }catch (Exception e) { 
		    			Message msg = Message.obtain(handler,2, "obtaining attachment url failed, bad returned url.");
		        		handler.sendMessage(msg);
		        		return;
			        } 
					// Only code 100 with a URL of at least 9 characters downloads; Poster's own
					// errors such as "-4;timeout" land in the else branch. For ".../a/pic.jpg" the
					// file becomes the media storage path, then the current millis, then ".jpg".
					if(retCode==100 && url.length()>=9){
						String fileName=GeneralSettings.MEDIA_STORAGE()+System.currentTimeMillis();
						String urlName=url.substring(url.lastIndexOf("/")+1);
						if(urlName.contains(".")) fileName=fileName+urlName.substring(urlName.lastIndexOf("."));
						// The 5000L value and the handler are passed on to the downloader, which
						// reports back through the codes handled above.
						PublicFunctions.download_file(url,fileName,handler,5000L);
					}else{
						Message msg = Message.obtain(handler,2, "obtaining attachment url failed, bad returns.");
		        		handler.sendMessage(msg);
					}
				}
			}
    	}).start();	
	}
}
