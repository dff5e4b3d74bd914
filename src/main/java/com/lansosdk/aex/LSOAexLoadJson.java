/*
 * Opens an animation JSON from a file path or an InputStream, wraps it in a JsonReader and parses
 * it into an AeDrawable. The parse runs either on the calling thread through
 * AexJsonLoadTask.parse, or on AsyncTask.THREAD_POOL_EXECUTOR through an AexJsonLoadTask that
 * holds the listener. The synchronous variants return an LSOAexJson and let every exception reach
 * the caller.
 */
package com.lansosdk.aex;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.lansosdk.aex.parser.AexJsonLoadTask;
import com.lansosdk.box.LSOLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LSOAexLoadJson{
	/**
	 * 异步加载AEX Json,通过listener回调
	 * @param context
	 * @param file ：标准的ae json 文件
	 * @param listener
	 */
	public static boolean loadJsonPathAsync(Context context, String file,OnLSOAexJsonLoadedListener listener) {
		if (file != null) {
			AexJsonLoadTask task = new AexJsonLoadTask(context, listener);
			try{
				JsonReader r=new JsonReader(new InputStreamReader(new FileInputStream(file)));
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,r);
				return true;
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}
		} else {
			// A null path, like a file that cannot be opened, falls through to the listener's null
			// callback below. The listener must therefore be non-null whenever loading cannot
			// start.
			LSOLog.e("LSOLoadAe Jsons  loadAsync error. file not exist:" + file);
		}

		listener.onCompositionsLoaded(null);
		return false;
	}
	
	/**
	 * 同步加载AEX json,比较耗时.
	 * @param file : 标准的ae json 文件.
	 * @throws Exception : 抛出异常
	 */
	public static LSOAexJson loadJsonPathSync(String file) throws Exception{
		LSOAexJson  compositions=null;
		// A file that does not exist throws FileNotFoundException from here straight to the
		// caller.
		JsonReader r=new JsonReader(new InputStreamReader(new FileInputStream(file)));
		AeDrawable composition= AexJsonLoadTask.parse(r);
		compositions=new LSOAexJson(composition);
		return compositions;
	}
	
	
	/**
	 * 异步加载AeX, 使用InputStream
	 * @param context
	 * @param inputStream
	 * @param listener
	 */
	public static boolean loadJsonStreamAsync(Context context,InputStream inputStream, OnLSOAexJsonLoadedListener listener){
		
		if(inputStream!=null){
			AexJsonLoadTask task = new AexJsonLoadTask(context,listener);
			// Unlike the path variant, a null stream returns false here without calling the
			// listener.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new JsonReader(new InputStreamReader(inputStream)));
			return true;
		}
		return false;
	}
	
	/** 使用InputStream, 同步加载AeX
	 * @param inputStream
	 * @throws Exception
	 */
	public static LSOAexJson loadJsonStreamSync(InputStream inputStream)throws Exception{
		JsonReader reader=new JsonReader(new InputStreamReader(inputStream));
		AeDrawable composition=  AexJsonLoadTask.parse(reader);
		LSOAexJson compositions=new LSOAexJson(composition);
	
		return compositions;
	}
}
