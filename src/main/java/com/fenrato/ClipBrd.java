/*
 * Copies a string onto the system clipboard from an AsyncTask worker thread, as a plain-text clip
 * labelled "simple text". Call setContext before execute, because doInBackground reads the stored
 * context to get the clipboard service.
 */
package com.fenrato;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

public class ClipBrd extends AsyncTask<String, Void, Void>{
	private Context context = null;

	public void setContext(Context p_context){
		context = p_context;		
	}
	
	@Override
    protected Void doInBackground(String... params) 
    {
		try
		{
			Log.d("DEBUG","ClipBrd doInBackground: str: " + params[0]);

			if (Looper.myLooper() == null) Looper.prepare(); // pool threads are reused
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("simple text",params[0]);
			clipboard.setPrimaryClip(clip);
		}
		catch (Exception e)
        {
			// Any failure is only logged, such as a null context or a call with no argument, and
			// the task still returns null.
			Log.e("DEBUG","ClipBrd error! Message:" + e.getMessage() + ", " + e.toString());
        }
			
		Log.d("DEBUG","ClipBrd doInBackground end");
        return null;
    }
}
