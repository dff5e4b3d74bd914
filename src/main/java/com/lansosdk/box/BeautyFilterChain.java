/*
 * Runs a texture through a chain of filter renderers, which holds just the one beauty renderer
 * built in the constructor at the given size, and can be turned off or back on through an atomic
 * flag.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongBeautyAdvanceFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 美颜Filter
 * 
 */
public final class BeautyFilterChain {
		 
	private List<FilterRenderer> filters = new ArrayList<FilterRenderer>();
	private AtomicBoolean enabled = new AtomicBoolean(true);
	private LanSongBeautyAdvanceFilter beautyFilter=new LanSongBeautyAdvanceFilter();
		 
	public BeautyFilterChain(int w,int h){
		filters.add(new FilterRenderer(w,h,beautyFilter));
	} 
		 
	protected final int applyFilters(int tex){
	    // When disabled, or after release has nulled the list, the input texture id is returned as
	    // is.
	    if (!enabled.get()) return tex;
		if (filters != null) {
			for (FilterRenderer filter : filters) {
				tex=filter.renderTexture(tex);  
			}
		}
		return tex;
	}
		 
	public final void disable() {
		enabled.set(false); 
	}
	  
	/**
	 * 设置美颜值.
	 * @param value
	 */
	public final void setBeautyLevel(float value){
		if(beautyFilter!=null){
			// Setting a level turns the chain back on after disable.
			enabled.set(true); 
			beautyFilter.setBeautyLevel(value);
		}
	}
		 
	public final void release(){
		if (filters != null) {
			for (FilterRenderer filter : filters) {
				filter.destroy();
			}
			filters.clear();
			filters = null;
		}
	}
}
