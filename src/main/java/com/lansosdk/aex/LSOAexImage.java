/*
 * Describes one replaceable image layer of a loaded animation and lets a caller swap its content.
 * Layer size, id and timing are fixed at construction. updatePath records the requested path and
 * uses the file's extension to choose between an ImageFileSource and an AudioFileSource for the
 * AeDrawable. isVideo and the thumbnail request read back from that drawable.
 */
package com.lansosdk.aex;

import com.lansosdk.aex.drawable.AeDrawable;
import com.lansosdk.box.AudioFileSource;
import com.lansosdk.box.BaseComponent;
import com.lansosdk.box.ByteArrayUtils;
import com.lansosdk.box.ImageFileSource;
import com.lansosdk.box.OnLanSongSDKThumbnailBitmapListener;

import java.io.File;

public class LSOAexImage extends BaseComponent {
	public final int index;
	public final int width;
	public final int height;
	public final String imageId;
	public final AeDrawable  imageBody;
	public final float startTimeS;//开始时间,秒.
	public final float durationS;//总时长,秒.
	private String path=null;
	
	public LSOAexImage(int index, int width, int height, String imageId, long startMs, long durationMs, AeDrawable drawable) {
		this.index=index;
		this.width = width;
		this.height = height;
		this.imageId =imageId;
		this.imageBody=drawable;
		startTimeS=ByteArrayUtils.toSeconds(startMs);
		durationS=ByteArrayUtils.toSeconds(durationMs);
	}
	
	/**
	 * 获取时长, 单位秒.
	 */
	public float getDurationS() {
		return durationS;
	}
	
	
	public int getHeight() {
		return height;
	}
	
	public String getImageId() {
		return imageId;
	}
	
	/**
	 * 获取开始时间,单位秒.
	 */
	public float getStartTimeS() {
		return startTimeS;
	}
	/**
	 * 获取更新的路径
	 */
	public String getUpdatePath() {
		return path;
	}
	

	/**
	 * 获取视频的缩率图,异步进行,通过 OnLanSongSDKThumbnailBitmapListener获取缩率图.
	 * @param l
	 */
	public void getVideoThumbnailBitmapAsync(OnLanSongSDKThumbnailBitmapListener l) {
		if(imageBody!=null){
			imageBody.getThumbnailBitmapAsync(l);
		}
	}
	
	public int getWidth() {
		return width;
	}
	
	/**
	 * 判断是否是视频. 为false就是图片.
	 */
	public boolean isVideo(){
		return imageBody != null && imageBody.videoSource !=null;
	}

	@Override
	public String toString() {
		String value="image_id:"+imageId+" width:"+width+" height:"+height+" 开始时间(startTime):"+startTimeS+" 时长(duration):"+durationS;
	     
		return value;
		
	}
	/**
	 * 更新这个图层的图片或视频.
	 * 
	 * option为空时使用默认参数.
	 * @param file :图片路径,或者视频路径, 或者null代表清空该层.
	 *@param option: 图层的显示参数.
	 */
	public boolean updatePath(String file,LSOAexOption option){
		// Saved before any check, so getUpdatePath reports the last request even when this method
		// returns false.
		this.path=file;
		// A null file clears the drawable's source, and the method still returns false.
		if(file==null){
			if(imageBody!=null){
				imageBody.clearSource();
			}
		}else{
			boolean  isExist=false;
			if(file!=null)
			{
				File f=new File(file);
				if(f!=null && f.exists()){
					isExist=true;
				}
			}
			
			// A file that does not exist, or a null drawable, skips both branches, leaves the
			// current source in place and returns false.
			if(isExist && imageBody!=null){
				
				if(option==null){
					option=new LSOAexOption();
				}
				
				boolean isImage=false;
				String name =  "";
				if (file != null) {
					// Takes the text after the last dot anywhere in the path. For example,
					// "/a.dir/photo" yields "dir/photo", which matches no image type and so takes
					// the video branch. A path with no dot keeps the empty name.
					int dotPos = file.lastIndexOf('.');
					if (0 <= dotPos) {
						name = file.substring(dotPos + 1);
					}
				}
				
				if(("jpg").equalsIgnoreCase(name) || ("JPEG").equalsIgnoreCase(name) || ("png").equalsIgnoreCase(name) ){
					isImage=true;
				}
				
				if (isImage) {
					ImageFileSource source;
					try {
						source = new ImageFileSource(file);
						imageBody.setImageSource(source, option);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Any extension other than jpg, jpeg or png reaches this branch. If prepare
					// fails, nothing is set and the method returns false.
					AudioFileSource source = new AudioFileSource(file);
					if(source.prepare()){
						imageBody.setVideoSource(source, option);
						return true;
					}
				}
			}
		}
		return false;
	}
}
