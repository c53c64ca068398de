/*
 * Holds one image for a set of render settings, either as compressed bytes decoded on first use or
 * as a pixel array turned into an image at once. getImage and getFilteredImage cache their
 * results; clearCachedImage drops the decoded image only when it can be rebuilt from the bytes.
 * getDistance scores how closely the stored settings match other ones.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.UiUtil;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;

public final class ImageView {
	RenderSettings viewport;
	int scale;
	final int byteCount;
	/**
	 * Multiplies the larger-to-smaller ratios of the X and Y resolutions, so 1 means an exact
	 * match; for example 100 against 200 on X with equal Y gives 2. A nonzero scale divides resY
	 * first and multiplies the result by 1.8.
	 */
	public final double getDistance(RenderSettings other){
		double r1=viewport.resX,r2=viewport.resY;
		if(scale!=0)r2/=scale; // if image is scaled not as mathematically exact as scale 0 image
		double r3=other.resX,r4=other.resY,
			dist=(Math.max(r3,r1)/Math.min(r3,r1))*(Math.max(r4,r2)/Math.min(r4,r2));
		if(scale!=0)dist*=1.8; // inflate distance to penalize less optimal scale
		if(dist<1.0001) dist=1; // ensure minor variance treated as exact match
		return dist;
	}

	private ImageFilter lastFilter=null;
	private Image img=null, filteredImage=null;
	private byte[] compressedData;
	public final Image getImage()throws Exception{
		Image img=this.img;
		if(img==null) this.img=img=UiUtil.decodeImage(compressedData);
		return img;
	}

	public final Image getFilteredImage(Component c, ImageFilter filter) throws Exception{
		Image img2=filteredImage;
		if(img2!=null&&filter==lastFilter)
			return img2;
		Image img=getImage();
		if(img!=null&&filter!=null){
			filteredImage=c.createImage(new FilteredImageSource(img.getSource(), filter));
			lastFilter=filter;
			return filteredImage;
		}else return img;
	}

	public final void clearCachedImage(){
		if(compressedData!=null) img=null;
	}

	public ImageView(RenderSettings viewport, byte[] compressedData, int scale)throws Exception{
		this.viewport=viewport;
		this.compressedData = compressedData;
		this.scale=scale;
		byteCount = compressedData.length;
		if(Log.debug) Log.logMessage("New compressed image view: "+byteCount+" bytes");
	}

	public ImageView(RenderSettings viewport, int width, int height, int stride, int offset, int pixels[], int scale)throws Exception{
		this.viewport=viewport;
		compressedData=null;
		this.img = UiUtil.createImage(width, height, stride, offset, pixels);
		this.scale=scale;
		byteCount = width*height*4;
		if(Log.debug) Log.logMessage("New image view: "+byteCount+" bytes");
	}
}
