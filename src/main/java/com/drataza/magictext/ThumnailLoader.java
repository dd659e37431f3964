/*
 * Loads thumbnail drawables for image keys in the background and keeps them in a cache of soft
 * references. loadDrawable returns a cached drawable at once. Otherwise it returns null and starts
 * a thread that asks the server for the image location and then downloads it. The result, or null
 * on any failure, reaches the ImageCallback through a Handler, which runs on the thread that
 * called loadDrawable. That thread must therefore have a Looper, such as the main thread.
 */
package com.drataza.magictext;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ThumnailLoader {
   private Map<String, SoftReference<Drawable>> imageCache;    
 
   public ThumnailLoader()
   {
       imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>(); 
   }
 
   public Drawable loadDrawable(final String imageKey, final ImageCallback callback)
   {
       if (imageCache.containsKey(imageKey)) 
       {
           // The garbage collector may clear a soft reference, so a key that is still present can
           // yield null and be loaded again.
           Drawable cached = imageCache.get(imageKey).get();
           if (cached != null) 
           {
               return cached;
           }
       }
 
       // Created in the calling thread so the callback runs there rather than on the worker
       // thread.
       final Handler handler = new Handler()
       {
           public void handleMessage(Message message)
           {
        	   callback.imageLoaded((Drawable) message.obj, imageKey);
           }
       };
       new Thread()
       {
           public void run()
           {
               try 
               {
                   Drawable drawable = loadImageFromUrl(imageKey);
                   imageCache.put(imageKey, new SoftReference<Drawable>(drawable));
                   handler.sendMessage(handler.obtainMessage(0, drawable));
               }
               catch (Exception ex)
               {
            	   // Every failure, including a bad server reply, reaches the callback as a null
            	   // drawable.
            	   handler.sendMessage(handler.obtainMessage(0, null));
               }
           }
       }.start();
       // Null means the drawable will arrive later through the callback; calling again before it
       // arrives starts another download for the same key.
       return null;
   }
  
   protected Drawable loadImageFromUrl(String imageKey) 
   {	   
	   String linksString = getThnailLink(imageKey);	   
	   String[] links = linksString.split(";");
	   
	   // The reply must split into exactly two parts; the default "-1;UNKNOWN ERROR." passes this
	   // check but is then rejected because its code is not 100.
	   if (links.length != 2) 
	   {		   
		   throw new RuntimeException("BAD REQUEST");
	   }
	   
	   int statusCode = 0;
	   String imagePath = "";
	   
	   try
	   { 
			statusCode = Integer.parseInt(linksString.split(";")[0]);			
	   }
	   catch (Exception ex)
	   { 
		   throw new RuntimeException(ex);
	   }
	   
	   try
	   { 
			imagePath = linksString.split(";")[1];
	   }
	   catch (Exception ex)
	   { 
		   throw new RuntimeException(ex);
	   }
	   
	   // Status 100 is required, and a path of 9 characters or fewer is rejected as well.
	   if (statusCode != 100 || imagePath.length() <= 9) 
	   {
		   throw new RuntimeException("BAD IMAGE KEY.");
	   }	   	     	  
	   
	   try
	  {
		   InputStream is = new URL(imagePath).openStream();
		   Drawable drawable = Drawable.createFromStream(is, "src");
		   is.close();
		   return drawable;
	  }
	  catch (Exception ex)
	  { 
		  throw new RuntimeException(ex);
	  }
   }
 
   public interface ImageCallback 
   {
       /**
        * The second argument receives the image key passed to loadDrawable.
        */
       public void imageLoaded(Drawable imageDrawable, String imageUrl);
   }
   
   // Returns "<status code>;<image location>"; status 100 means success.
   protected String getThnailLink(String imageKey)
   {	    
	   String LinkString = "-1;UNKNOWN ERROR.";
	   
	   List<NameValuePair> params = new ArrayList<NameValuePair>();
	   
	   params.add(new BasicNameValuePair("IDENTITY", GeneralSettings.KEY_POSTER_WEB));
	   params.add(new BasicNameValuePair("KEY", imageKey));
	   
	   Poster post = new Poster();
	   try 
	   {
		   // Sends IDENTITY and KEY as form parameters; any exception is ignored, leaving the
		   // default error reply.
		   LinkString = post.doPost(Poster.API_GETTHMNAIL, params);
		}
		catch (Exception ex)
		{}
	   
	   return LinkString;
   }
}
