package com.valvonex.bitmapview.client;

/**
 * Cache of the preview images of the document's current page.
 */
public final class ImageCache
{
	public ImageCache(MainPanel frame, CadDocument document, int count, int bytes)
	{
	}

	/// Set the color model of the requested images.
	public final void setColorModel(int colorModel)
	{
	}

	/// Forget the images of the previous page.
	public final void reset()
	{
	}

	/// Drop all images.
	public final void clear()
	{
	}

	/// Stop loading and drop all images.
	public final void dispose()
	{
	}
}
