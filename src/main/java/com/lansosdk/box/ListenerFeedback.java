/*
 * Holds the SDK's listeners and delivers events to them, either directly on the calling thread or
 * through a Handler bound to a Looper. Each post* method stores its value in a field (position,
 * renderPosition, completedPath) or in the message, then sends a message with a fixed code. The
 * static dispatch* methods, notifyExportProgress and notifyRenderProgress read those fields back
 * and call the matching listener, so the value seen is whatever the field holds then. Progress
 * percentages divide a position by totalDuration and cap at 100. Temporary file paths are kept
 * here for deletion on release.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * 事件反馈
 * 把所有的事件全放到ListenerFeedback类中，
 */
public class ListenerFeedback{

    /**
     * Paths removed by deleteTempFiles; the list is set to null afterwards.
     */
    protected  ArrayList<String> tempFiles=new ArrayList<String>();
    
    /**
     * Null only when neither the current thread's Looper nor the main Looper is available; each
     * post* method then logs and drops the event.
     */
    private FeedbackHandler eventHandler;
    private OnLanSongSDKAddVideoProgressListener addVideoProgressListener;
    private OnLanSongSDKThreadProgressListener threadProgressListener;
    private OnLanSongSDKExportProgressListener exportProgressListener;
    private OnLanSongSDKRenderProgressListener renderProgressListener; 
     
    private OnLanSongSDKErrorListener errorListener=null;
    OnLanSongSDKBufferingListener bufferingListener; 
    OnLanSongSDKPreviewBufferingListener previewBufferingListener=null;
    OnLanSongSDKCompletedListener completedListener;
    OnLanSongSDKProgressListener progressListener;
    /**
     * Both in microseconds; totalDuration starts at 1,000,000, so the percentage division has a
     * non-zero divisor until it is set.
     */
    long position,totalDuration=1000000;//总时长
    private long renderPosition;
    String completedPath;
    
    public ListenerFeedback(){
        Looper looper;
        // Prefers the creating thread's Looper so messages are handled there; the main thread is
        // the fallback.
        if ((looper = Looper.myLooper()) != null) {
        	  eventHandler = new FeedbackHandler(this, this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
        	  eventHandler = new FeedbackHandler(this, this, looper);
        } else {
        	LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
        	eventHandler = null;
        }
    }

    static void dispatchProgress(ListenerFeedback feedback){
        if(feedback.progressListener!=null){
            // A zero total is replaced with 1,000,000 before dividing.
            if(feedback.totalDuration==0){
                feedback.totalDuration=1000000;
                LSOLog.e("json error. total Duration is zero");
            }
            // Kept in long arithmetic: a position of 2,500,000 of 10,000,000 µs gives 250,000,000
            // / 10,000,000 = 25 percent.
            int percent=(int)((feedback.position*100)/feedback.totalDuration);
            // A position past the total still reports 100.
            if(percent>100)percent=100;
            feedback.progressListener.onLanSongSDKProgress(feedback.position,percent);
        }
    }

    static void dispatchPreviewBuffering(ListenerFeedback feedback,int flag){
        if(feedback.previewBufferingListener!=null){
            // Flag 1 means buffering, matching the arg1 set by postPreviewBuffering.
            feedback.previewBufferingListener.onLanSongSDKBuffering(flag==1);
        }
    }

    static void dispatchCompleted(ListenerFeedback feedback){
        if(feedback.completedListener!=null){
            feedback.completedListener.onLanSongSDKCompleted(feedback.completedPath);
        }
    }

    static void dispatchBuffering(ListenerFeedback feedback,int percent){
        if(feedback.bufferingListener!=null){
            feedback.bufferingListener.onLanSongSDKBuffering(percent);
        }
    }
   
    //设置画布的背景颜色.
    protected float backgroundRed=0.0f;
    protected float backgroundGreen=0.0f;
    protected float backgroundBlue=0.0f;
    protected float backgroundAlpha=1.0f;
    /**
     * 设置DrawPad的背景颜色.
     * To set the background color of DrawPad.
     * @param R red 
     * @param G green
     * @param B blue
     * @param alpha alpha 
     */
    public void  setCompositionBackGroundColor(float R,float G,float B,float alpha){
    	backgroundRed=R;
    	backgroundGreen=G;
    	backgroundBlue=B;
    	backgroundAlpha=alpha;
    }
    
    
    /**
     * Unlike most post* methods, this one passes its value in arg1 rather than through a field.
     */
    protected  final void postBufferingPercent(int percent){
    	   if(eventHandler !=null){
	               Message m = eventHandler.obtainMessage(307);
	               m.arg1=percent;
	               eventHandler.sendMessage(m);
	           }else{
            	 LSOLog.w(" event handler is null. send message error.");
            }  	
    }

    protected  final void postProgress(long positionUS){
        if(eventHandler !=null){
            // The message carries only code 302, so the value reaches a listener only through this
            // field, and a later post made before handling overwrites it.
            position=positionUS;
            Message m = eventHandler.obtainMessage(302);
            eventHandler.sendMessage(m);
        }else{
            LSOLog.w(" event handler is null. send messege error.");
        }
    } 

     protected  final void notifyThumbnail(Bitmap bt){
         // Runs on the calling thread, not through the handler.
         if(thumbnailListener!=null){
          	  thumbnailListener.onLanSongSDKThumbnail(bt);
     	 }
     }
    
   
     
     protected  final void postResult(EventPayload payload){
     	 if(eventHandler !=null){
               // The payload travels in Message.obj, so each message keeps its own data, unlike
               // the field-based posts.
               Message m = eventHandler.obtainMessage(314, payload);
               eventHandler.sendMessage(m);
         }else{
         	 LSOLog.w(" event handler is null. send messege error.");
         }  	 
     }
  
    protected  final void postCompleted(String path){
        if(eventHandler !=null){
        	  // dispatchCompleted reads this field, not the message.
        	  completedPath=path;
              Message m = eventHandler.obtainMessage(304);
              eventHandler.sendMessage(m);
        }else{
        	 LSOLog.w(" event handler is null. send messege error.");
        } 
    }

    protected  final void postPreviewBuffering(boolean flag){
      if(eventHandler !=null){
          Message m = eventHandler.obtainMessage(306);
          // The boolean is encoded as 1 or 0 in arg1.
          m.arg1=flag?1:0;
          eventHandler.sendMessage(m);
	  }else{
      	 LSOLog.w(" event handler is null. send messege error.");
	  } 	
    }
    
    protected final  void notifyError(int errorCode){
    	// Called directly on the caller's thread.
    	if(errorListener!=null){
    		errorListener.onLanSongSDKError(errorCode);
    	}
    }
    
     protected  final void notifyThreadProgress(long positionUS){
    	 if(threadProgressListener !=null){
    		 // Uses the passed position, not the position field, and is not queued through the
    		 // handler.
    		 int percent=(int)((positionUS*100)/totalDuration);
    		 if(percent>100)percent=100;
    		 threadProgressListener.onLanSongSDKProgress(positionUS,percent);	
    	 }
     }
     
     protected  final void postExportProgress(long positionUS){
         if(eventHandler !=null){
             // Shares position with postProgress, so export and general progress overwrite each
             // other's value.
             position=positionUS;
             Message m = eventHandler.obtainMessage(303);
             eventHandler.sendMessage(m);
         }else{
             LSOLog.w(" event handler is null. send messege error.");
         }
     }
      
     protected  final void notifyExportProgress(){
    	 if(exportProgressListener !=null){
    		 // Reads whatever position postExportProgress or postProgress stored last; the result
    		 // is capped at 100.
    		 int percent=(int)((position*100)/totalDuration);
    		 if(percent>100)percent=100;
    		 exportProgressListener.onLanSongSDKExportProgress(position,percent);	
    	 }
     }
     
     protected  final void postRenderProgress(long positionUS){
         if(eventHandler !=null){
             // Separate from position, so render progress leaves export and general progress
             // alone.
             renderPosition=positionUS;
             Message m = eventHandler.obtainMessage(313);
             eventHandler.sendMessage(m);
         }else{
             LSOLog.w(" event handler is null. send messege error.");
         }
    } 
      
     protected  final void notifyRenderProgress(){
    	 if(renderProgressListener !=null){
    		 int percent=(int)((renderPosition*100)/totalDuration);
    		 if(percent>100)percent=100;
    		 renderProgressListener.onLanSongSDKRenderProgress(renderPosition,percent);	
    	 }
     } 

    protected  final void deleteTempFiles(){
  	  // The null check makes a second call, after the list was dropped, do nothing.
  	  if( this.tempFiles!=null){
  		   for(String p:tempFiles){
  			     FileUtils2.deleteFile(p);//删除临时文件;
  		   }
  		   this.tempFiles.clear();//清空所有;
  		   this.tempFiles=null;
  	  }
    }

    protected void release() {
        deleteTempFiles();
    }

    protected int thumbnailCount=0;
    protected OnLanSongSDKThumbnailListener thumbnailListener=null;
    /**
     * 异步得到一系列的诶图
     * @param  count  需获取的个数</br> 
     * @param listener 返回图片的接口; </br>
     */
    public void getThumbnailBitmapsAsynchronously(int count,OnLanSongSDKThumbnailListener listener){
            // A count of zero or less, or a null listener, leaves any earlier request unchanged.
            if(count>0 && listener!=null){
                thumbnailCount=count;
                thumbnailListener=listener;
            }
    }
    
  /***=============================================================================================
     * 以下代码是设置监听反馈回来的参数;
     * */
    /**
     * 完成时,会回调这个接口返回完成的路径; <br>
     * @param l
     */
    public void setOnLanSongSDKCompletedListener(OnLanSongSDKCompletedListener l){
         this.completedListener = l;
    }
    
    /**
     * 当编辑过程中,有错误产生时,会回调这个接口.
     * @param l
     */
    public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener l) {
           this.errorListener = l;
    }

    /**
     * 设置视频当前位置改变的回调接口;
     * 当前position/Duration 为当前的进度;
     * @param listener
     */
    public void setOnLanSongSDKProgressListener(OnLanSongSDKProgressListener listener) {
       this.progressListener = listener;
    }

    
    /**
     * 设置缓冲的监听函数, 回调整数参数;
     * 不设置或为null表示不需要回调;
     * @param listener
     */
    public void setOnLanSongSDKBufferingListener(OnLanSongSDKBufferingListener listener) {
        this.bufferingListener = listener;
    }

    /**
     * 设置预览时正在缓冲或缓冲就绪的监听函数, buffering==true,正在缓冲;
     * 不设置或者为null,不会回调;
     * @param l
     */
    public void setOnLanSongSDKPreviewBufferingListener(OnLanSongSDKPreviewBufferingListener l) {
        this.previewBufferingListener = l;
    }
    
    
    /**
     * 设置线程进度的回调接口;
     * 回调参数: 当前位置, integer:整数百分比;
     * @param l
     */
    public void setOnLanSongSDKThreadProgressListener(OnLanSongSDKThreadProgressListener l) {
        this.threadProgressListener = l;
    }
    
    /**
     * 在导出视频过程中,会回调的进度;
     * @param l
     */
    public void setOnLanSongSDKExportProgressListener(OnLanSongSDKExportProgressListener l) {
        this.exportProgressListener = l;
    }
    /**
     * 在视频渲染过程中,即处理过程中,会回调的进度.
     * @param l
     */
    public void setOnLanSongSDKRenderProgressListener(OnLanSongSDKRenderProgressListener l) {
        this.renderProgressListener = l;
    }

    /**
     * 设置添加视频的进度监听;
     *
     * @param l
     */
    public void setOnAddVideoProgressListener(OnLanSongSDKAddVideoProgressListener l) {
        this.addVideoProgressListener = l;
    }



}
