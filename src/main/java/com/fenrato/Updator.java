/*
 * Downloads a file by HTTP GET into Download/fenrato.apk on external storage, on an AsyncTask
 * worker thread. It then asks the system to view the file as an Android package, which opens the
 * installer. The public progress field is polled from another thread: it rises from 0 to 100
 * during the download and becomes -1 on any exception. Call setContext before execute, because the
 * final startActivity uses that context.
 */
package com.fenrato;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Updator extends AsyncTask<String, Void, Void> {
	private Context context = null;
	/**
	 * Volatile so that a thread polling the value sees the writes the worker thread makes.
	 */
	public volatile int progress = 0;
	
	public void setContext(Context p_context){
		context = p_context;		
	}
	
	@Override
    protected Void doInBackground(String... params) 
    {
		try
		{
			Log.d("DEBUG","Updator doInBackground: url: " + params[0]);

		    int count;
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            
            connection.connect();

            String path = Environment.getExternalStorageDirectory().getPath() + "/Download/";
			Log.d("DEBUG","Updator doInBackground: path: " + path);

            File dir = new File(path);
            // The result of mkdirs is ignored; if the directory still doesn't exist, the
            // FileOutputStream below throws and progress becomes -1.
            dir.mkdirs();
            
            File file = new File(dir, "fenrato.apk");
            if (file.exists ()) {
            	Log.d("DEBUG","Updator doInBackground: delete old");
            	file.delete ();
           	}
 
            FileOutputStream fos = new FileOutputStream(file);

            int lenghtOfFile = connection.getContentLength();
            
			Log.d("DEBUG","Updator doInBackground: getContentLength: " + lenghtOfFile);
			
            InputStream input = connection.getInputStream();

            // avoid division by zero in the progress calculation
            if(lenghtOfFile==0)lenghtOfFile++;

            byte data[] = new byte[1024];
            long total = 0;
            while ((count = input.read(data)) != -1) {
            	
                fos.write(data, 0, count);

                total += count;
              
                // For example, 51200 of 102400 bytes gives progress 50. total is a long, so total
                // * 100 doesn't overflow int on large files.
                if (lenghtOfFile > 0) progress = (int)(total * 100 / lenghtOfFile); // unknown length (-1) keeps 0
                
    			Log.d("DEBUG","Updator doInBackground: progress: " + progress);
            }
            // Set to 100 even when the length was unknown and progress stayed at 0 throughout.
            progress = 100;
            
            fos.close();
            input.close();
            
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.fromFile(new File(path+"/fenrato.apk")), "application/vnd.android.package-archive");
		    // Starting an activity from a non-Activity context, such as the application context
		    // that startUpdate passes, needs a new task.
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		    Log.d("DEBUG","Updator doInBackground: startActivity");		    
		    context.startActivity(intent);
			    
		}
		catch (Exception e)
        {
			Log.e("DEBUG","Updator Update error! Message:" + e.getMessage() + ", " + e.toString());
			progress = -1;
        }			
        return null;
    }

}
