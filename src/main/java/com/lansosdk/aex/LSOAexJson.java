/*
 * Wraps a loaded AeDrawable and passes size, frame rate, frame count, duration and the replaceable
 * image list through to it. After release the drawable reference is null. Each getter then returns
 * a fixed fallback instead of failing: a null list, 1000 us, 15 fps, 100x100 and 1 frame.
 */
package com.lansosdk.aex;

import java.util.List;

public class LSOAexJson{
    public AeDrawable aeDrawable=null;
	private boolean released=false;
	
    public LSOAexJson(AeDrawable drawable){
    	aeDrawable=drawable;
    }
    public AeDrawable getAeDrawable(){
    	return aeDrawable;
    }
    
    /**
     * 获取Aex 的图层列表.
     */
    public List<LSOAexImage> getAexImageList(){
    	if(aeDrawable!=null){
    		return aeDrawable.getImageList();
    	}
    	return null;
    }
    /**
     * 获取aexjson的总播放时长，单位微妙，即us。
     */
    public long getDurationUS() {
    	if(aeDrawable!=null){
    		// Scales the drawable's millisecond duration to microseconds; for example, 3000 ms
    		// becomes 3000000 us.
    		return aeDrawable.getDurationMs() * 1000L;//转化为us 
    	}
    	return 1000;
    }

    
    /**获取json中的帧率, 帧/秒.
     */
    public float getJsonFrameRate() {
    	if(aeDrawable!=null){
    		return aeDrawable.getFrameRate();
    	}
        return 15;
    }

    /**返回aejson 中的高.
     */
    public int getJsonHeight() {
    	if(aeDrawable!=null){
    		return aeDrawable.getHeight();
    	}
    	return 100;
    }

    /**获取aejson中的宽.
     */
    public int getJsonWidth() {
    	if(aeDrawable!=null){
    		return aeDrawable.getWidth();
    	}
    	return 100;
    }

    /**
	 * 获取aejson中的总帧数
	 */
    public int getTotalFrame(){ 
    	if(aeDrawable!=null){
    		return aeDrawable.getTotalFrames();
    	}
    	return 1;
    }
    
	/**
	 * 将aejson释放
	 */
	public void release(){
		if(aeDrawable!=null){
			// Setting the field to null after release makes a second call do nothing.
			aeDrawable.release();
			aeDrawable=null;
		}
	}
	
	@Override
	public String toString(){
		return super.toString();
	}
}
