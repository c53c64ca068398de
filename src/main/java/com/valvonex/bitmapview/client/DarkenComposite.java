/*
 * Blends by keeping, per color channel, the lower of the source value and the destination value
 * faded towards white by the source alpha. createContext picks a context from the destination
 * color model's transfer type: byte and int rasters each get a context that is created on first
 * use, cached in a static field and shared by every instance, and any other type falls back to
 * SrcOver. The contexts keep no state between calls and their dispose does nothing.
 */
package com.valvonex.bitmapview.client;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * a composite rule that keeps, per channel, the darker of the source and
 * the destination faded towards white by the source alpha
 */
public final class DarkenComposite implements Composite {

	private static Composite compositeInstance = null;

	private static CompositeContext intContext = null;

	private static CompositeContext byteContext = null;

	public final CompositeContext createContext( ColorModel cm1, ColorModel cm2,
			RenderingHints hints ) {
		int type = cm2.getTransferType();
		if ( type == DataBuffer.TYPE_BYTE ) {
			// FIXME synchronization
			if ( byteContext == null ) {
				byteContext = new CompositeContext() {
					private DarkenComposite owner;

					public void dispose() {
						// noop
					}

					// Visits every pixel of dstOut and reads the source and destination at the
					// same coordinates.
					public void compose( Raster src, Raster dstIn,
							WritableRaster dstOut ) {
						final int[] srcPixel = { 0, 0, 0, 0 };
						final int[] dstPixel = { 0, 0, 0, 0 };
						final byte[] newPixel = { 0, 0, 0, 0 };
						for ( int y = dstOut.getMinY(); y < dstOut.getMinY()
								+ dstOut.getHeight(); y++ ) {
							for ( int x = dstOut.getMinX(); x < dstOut.getMinX()
									+ dstOut.getWidth(); x++ ) {
								src.getPixel( x, y, srcPixel );
								dstIn.getPixel( x, y, dstPixel );
								for ( int i = 0; i < 3; i++ ) {
									// E.g. destination 100 at source alpha 128 gives 255 -
									// 155*128/255 = 255 - 77 = 178, and a source of 200 leaves
									// 178; at alpha 255 the faded value is the destination itself,
									// and at alpha 0 it is 255, so the source value wins.
									newPixel[i] = ( byte ) Math.min( ( 255 - ( 255 - dstPixel[i] )
											* srcPixel[3] / 255 ), srcPixel[i] );
								}
								// Alpha is taken from the destination unchanged.
								newPixel[3] = ( byte ) dstPixel[3];
								dstOut.setDataElements( x, y, newPixel );
							}
						}
					}
				};
			}
			return byteContext;
		} else if ( type == DataBuffer.TYPE_INT ) {
			// FIXME synchronization
			if ( intContext == null ) {
				intContext = new CompositeContext() {
					private DarkenComposite owner;

					public void dispose() {
						// noop
					}

					public void compose( Raster src, Raster dstIn,
							WritableRaster dstOut ) {
						final int[] srcPixel = { 0, 0, 0, 0 };
						final int[] dstPixel = { 0, 0, 0, 0 };

						for ( int y = dstOut.getMinY(); y < dstOut.getMinY()
								+ dstOut.getHeight(); y++ ) {
							for ( int x = dstOut.getMinX(); x < dstOut.getMinX()
									+ dstOut.getWidth(); x++ ) {
								src.getPixel( x, y, srcPixel );
								dstIn.getPixel( x, y, dstPixel );
								int accum = 0;
								for ( int i = 0; i < 3; i++ ) {
									// Packs channels 0, 1 and 2 into one int, channel 0 in the
									// highest of the three bytes; e.g. 0x12, 0x34 and 0x56 become
									// 0x123456, with the top byte zero.
									accum = ( accum << 8 )
											+ Math.min( ( 255 - ( 255 - dstPixel[i] )
													* srcPixel[3] / 255 ),
													srcPixel[i] );
								}
								// dstPixel is reused as the output array, and only its first
								// element is written.
								dstPixel[0] = accum;
								dstOut.setDataElements( x, y, dstPixel );
							}
						}
					}
				};
			}
			return intContext;
		} else {
			return AlphaComposite.SrcOver.createContext( cm1, cm2, hints );
		}

	}

	// FIXME synchronization
	private static Composite getInstance() {
		if ( compositeInstance == null )
			compositeInstance = new DarkenComposite();
		return compositeInstance;
	}

};
