/*
 * Immutable record of one image asset from the animation data: its pixel size, its id, and the
 * file and directory names it is stored under, all fixed at construction.
 */
package com.lansosdk.aex;

public class AexImage {
	private final int width;
	private final int height;
	private final String id;
	private final String fileName;
	private final String dirName;
	
	public AexImage(int width, int height, String id, String fileName, String dirName) {
		this.width = width;
		this.height = height;
		this.id = id;
		this.fileName = fileName;
		this.dirName = dirName;
	}
	
	public String getDirName() {
		return dirName;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public int getHeight() {
		return height;
	}
	
	public String getId() {
		return id;
	}
	
	public int getWidth() {
		return width;
	}
}
