package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Cache of the preview images of the document's current page.
 *
 * A view asks for an area at a resolution (request). The area is cut into tiles of TILE pixels on
 * a grid that starts at the page origin, so the same tiles come back when the view moves. The
 * cache hands the view at once what it holds for the area, coarse images first and exact tiles
 * last, and fetches the missing tiles from the server (operation 16) on its worker thread: a
 * whole-page preview first when nothing covers the area yet, then the tiles nearest the centre.
 * Every fetched image goes to the views whose request it touches. The images are kept up to a
 * number and a byte budget; the least recently shown go first.
 */
public final class ImageCache
{
	/// Side of a tile in pixels.
	static final int TILE = 512;
	/// Long side of the whole-page preview in pixels.
	static final int PREVIEW = 512;

	private final MainPanel frame;
	private final CadDocument document;
	/// Most images kept; 0 for no limit.
	private final int count;
	/// Most bytes kept.
	private final int bytes;
	private int colorModel = 1;

	/// The images, least recently shown first.
	private final Vector views = new Vector();
	private int byteTotal = 0;
	/// What the worker fetches next, first in front.
	private final Vector jobs = new Vector();
	/// The current request of each view (ChannelMatcher to Request).
	private final Hashtable requests = new Hashtable();
	/// Raised when the images are dropped, so fetches under way are thrown away.
	private int generation = 0;
	private Thread worker = null;
	private boolean disposed = false;

	public ImageCache(MainPanel frame, CadDocument document, int count, int bytes)
	{
		this.frame = frame;
		this.document = document;
		this.count = count;
		this.bytes = bytes;
	}

	/// Set the color model of the requested images.
	public final void setColorModel(int colorModel)
	{
		this.colorModel = colorModel;
	}

	/// Forget the images of the previous page.
	public final void reset()
	{
		synchronized (this) {
			requests.clear();
		}
		clear();
	}

	/// Drop all images.
	public final void clear()
	{
		synchronized (this) {
			generation++;
			jobs.removeAllElements();
			for (int i = 0; i < views.size(); i++)
				((ImageView) views.get(i)).clearCachedImage();
			views.removeAllElements();
			byteTotal = 0;
		}
	}

	/// Stop loading and drop all images.
	public final void dispose()
	{
		Thread w;
		synchronized (this) {
			disposed = true;
			requests.clear();
			w = worker;
			worker = null;
			notifyAll();
		}
		clear();
		if (w != null)
			w.interrupt();
	}

	/**
	 * The view of matcher now shows wanted (page area and resolution, with its render settings).
	 * Hands it what the cache holds for the area and fetches what is missing, with a preview
	 * first when neither the cache nor the view has anything for the area. A matcher whose
	 * getCount is 0 takes no images.
	 */
	public final void request(RenderSettings wanted, ChannelMatcher matcher) throws Exception
	{
		int limit = matcher.getCount();
		boolean shown = matcher.countMatches(false) > 0;
		Request req = null;
		Vector items = null;
		if (limit > 0) {
			RenderSettings page = document.getImageInfo();
			DoubleRect seamBox = document.getSeamRect() != null ? document.getSeamRect() : page.getBounds();
			req = new Request(matcher, wanted, limit, document.buildPageUrl(), seamBox);
			req.tiles = getTiles(wanted, page);
		}
		synchronized (this) {
			if (disposed)
				return;
			dropJobs(matcher);
			if (req == null) {
				requests.remove(matcher);
				return;
			}
			req.generation = generation;
			requests.put(matcher, req);

			Vector missing = new Vector();
			for (int i = 0; i < req.tiles.size(); i++) {
				RenderSettings tile = (RenderSettings) req.tiles.get(i);
				if (findExact(tile) == null)
					missing.add(tile);
			}
			sortByDistance(missing, wanted);
			for (int i = 0; i < missing.size(); i++)
				jobs.add(new Job(req, (RenderSettings) missing.get(i)));
			if (missing.size() > 0 && !shown && !isCovered(wanted)) {
				RenderSettings preview = getPreview(wanted, document.getImageInfo());
				if (preview != null)
					jobs.insertElementAt(new Job(req, preview), 0);
			}
			items = collect(req);
			if (jobs.size() > 0)
				startWorker();
		}
		matcher.setItems(items);
	}

	/// Forget the request of this view and what is still to be fetched for it.
	public final void cancel(ChannelMatcher matcher)
	{
		synchronized (this) {
			dropJobs(matcher);
			requests.remove(matcher);
		}
	}

	/**
	 * Adds a fetched image. Then drops the least recently shown images while there are more than
	 * count or they take more than the byte budget; the newest image always stays.
	 */
	final synchronized void store(ImageView view)
	{
		views.add(view);
		byteTotal += view.byteCount;
		while (views.size() > 1 && (byteTotal > bytes || (count > 0 && views.size() > count))) {
			ImageView old = (ImageView) views.remove(0);
			byteTotal -= old.byteCount;
			old.clearCachedImage();
		}
	}

	final synchronized int getByteCount()
	{
		return byteTotal;
	}

	/**
	 * The grid tiles of the page that the wanted area touches, each with the wanted render
	 * settings.
	 */
	private static Vector getTiles(RenderSettings wanted, RenderSettings page)
	{
		Vector result = new Vector();
		if (wanted.resX <= 0.0 || wanted.resY <= 0.0 || page.width <= 0.0 || page.height <= 0.0)
			return result;
		double stepX = TILE / wanted.resX;
		double stepY = TILE / wanted.resY;
		double left = Math.max(wanted.posX, page.posX);
		double top = Math.max(wanted.posY, page.posY);
		double right = Math.min(wanted.posX + wanted.width, page.posX + page.width);
		double bottom = Math.min(wanted.posY + wanted.height, page.posY + page.height);
		if (right <= left || bottom <= top)
			return result;
		int i0 = (int) Math.floor((left - page.posX) / stepX);
		int i1 = (int) Math.ceil((right - page.posX) / stepX);
		int j0 = (int) Math.floor((top - page.posY) / stepY);
		int j1 = (int) Math.ceil((bottom - page.posY) / stepY);
		for (int j = j0; j < j1; j++) {
			for (int i = i0; i < i1; i++) {
				double x0 = page.posX + i * stepX;
				double y0 = page.posY + j * stepY;
				double x1 = Math.min(x0 + stepX, page.posX + page.width);
				double y1 = Math.min(y0 + stepY, page.posY + page.height);
				if (x1 <= x0 || y1 <= y0)
					continue;
				RenderSettings tile = wanted.copy((Vector) null);
				tile.posX = x0;
				tile.posY = y0;
				tile.width = x1 - x0;
				tile.height = y1 - y0;
				result.add(tile);
			}
		}
		return result;
	}

	/**
	 * The whole page at a resolution that fits it into PREVIEW pixels, or null when that is not
	 * much coarser than the wanted resolution.
	 */
	private static RenderSettings getPreview(RenderSettings wanted, RenderSettings page)
	{
		double res = PREVIEW / Math.max(page.width, page.height);
		if (res * 2 >= wanted.resX)
			return null;
		RenderSettings preview = wanted.copy((Vector) null);
		preview.setBounds(page.getBounds());
		preview.resX = res;
		preview.resY = res;
		return preview;
	}

	/// Nearest to the centre of the wanted area first.
	private static void sortByDistance(Vector tiles, RenderSettings wanted)
	{
		double cx = wanted.posX + wanted.width / 2, cy = wanted.posY + wanted.height / 2;
		for (int i = 1; i < tiles.size(); i++) {
			for (int j = i; j > 0; j--) {
				if (centreDistance((RenderSettings) tiles.get(j), cx, cy)
					>= centreDistance((RenderSettings) tiles.get(j - 1), cx, cy))
					break;
				Object t = tiles.get(j);
				tiles.set(j, tiles.get(j - 1));
				tiles.set(j - 1, t);
			}
		}
	}

	private static double centreDistance(RenderSettings rs, double cx, double cy)
	{
		double dx = rs.posX + rs.width / 2 - cx, dy = rs.posY + rs.height / 2 - cy;
		return dx * dx + dy * dy;
	}

	/// An image of exactly this tile: same settings and resolution, covering it.
	private ImageView findExact(RenderSettings tile)
	{
		for (int i = views.size() - 1; i >= 0; i--) {
			ImageView view = (ImageView) views.get(i);
			if (tile.isEquivalent(view.viewport, true))
				return view;
		}
		return null;
	}

	/// True when one image, at any resolution, covers the wanted area.
	private boolean isCovered(RenderSettings wanted)
	{
		for (int i = 0; i < views.size(); i++) {
			ImageView view = (ImageView) views.get(i);
			if (wanted.isEquivalent(view.viewport, false) && view.viewport.contains(wanted))
				return true;
		}
		return false;
	}

	/**
	 * What the view of req gets: only the exact tiles once all are here, otherwise every image
	 * that touches the area, coarsest first so that the sharper ones are painted over it. Marks
	 * them as recently shown.
	 */
	private Vector collect(Request req)
	{
		Vector result = new Vector();
		boolean complete = true;
		for (int i = 0; i < req.tiles.size(); i++) {
			ImageView view = findExact((RenderSettings) req.tiles.get(i));
			if (view == null)
				complete = false;
			else if (!result.contains(view))
				result.add(view);
		}
		if (!complete) {
			result = new Vector();
			for (int i = 0; i < views.size(); i++) {
				ImageView view = (ImageView) views.get(i);
				if (req.wanted.isEquivalent(view.viewport, false))
					result.add(view);
			}
			for (int i = 1; i < result.size(); i++) {
				for (int j = i; j > 0; j--) {
					ImageView a = (ImageView) result.get(j - 1), b = (ImageView) result.get(j);
					if (a.getDistance(req.wanted) >= b.getDistance(req.wanted))
						break;
					result.set(j - 1, b);
					result.set(j, a);
				}
			}
		}
		while (result.size() > req.limit)
			result.remove(0);
		for (int i = 0; i < result.size(); i++) {
			views.remove(result.get(i));
			views.add(result.get(i));
		}
		return result;
	}

	private void dropJobs(ChannelMatcher matcher)
	{
		for (int i = jobs.size() - 1; i >= 0; i--) {
			if (((Job) jobs.get(i)).request.matcher == matcher)
				jobs.remove(i);
		}
	}

	private void startWorker()
	{
		if (worker != null) {
			notifyAll();
			return;
		}
		worker = new Thread("ImageCache") {
			public final void run() {
				fetchLoop();
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	private void fetchLoop()
	{
		while (true) {
			Job job;
			synchronized (this) {
				while (!disposed && jobs.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				if (disposed)
					return;
				job = (Job) jobs.remove(0);
				if (job.request.generation != generation || findExact(job.settings) != null)
					continue;
			}
			ImageView view = null;
			Throwable failure = null;
			try {
				if (Log.debug)
					Log.logMessage("Fetching preview " + job.settings);
				ImageStatusParser answer = document.server.postForm(job.settings,
					job.request.url + job.settings.toUrlParams(colorModel, job.request.seamBox));
				if (!answer.previewCanceled)
					view = answer.previewBitmap;
			} catch (Throwable t) {
				failure = t;
			}
			final Vector deliveries = new Vector();
			synchronized (this) {
				if (disposed)
					return;
				if (job.request.generation != generation)
					continue;
				if (view != null) {
					store(view);
					for (Enumeration e = requests.elements(); e.hasMoreElements();) {
						Request req = (Request) e.nextElement();
						if (req.generation == generation && req.wanted.isEquivalent(view.viewport, false)) {
							deliveries.add(req);
							deliveries.add(collect(req));
						}
					}
				} else if (failure != null) {
					dropJobs(job.request.matcher);
				}
			}
			if (deliveries.size() > 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						for (int i = 0; i < deliveries.size(); i += 2) {
							Request req = (Request) deliveries.get(i);
							synchronized (ImageCache.this) {
								if (requests.get(req.matcher) != req)
									continue;
							}
							req.matcher.setItems((Vector) deliveries.get(i + 1));
						}
					}
				});
			}
			if (failure != null) {
				final Throwable error = failure;
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						UiUtil.showError(frame, Messages.getString("ServerPreviewError"), error);
					}
				});
			}
		}
	}

	/// What one view wants: the area and resolution, and its tiles.
	private static final class Request
	{
		final ChannelMatcher matcher;
		final RenderSettings wanted;
		final int limit;
		/// The page part of the query.
		final String url;
		final DoubleRect seamBox;
		Vector tiles;
		int generation;

		Request(ChannelMatcher matcher, RenderSettings wanted, int limit, String url, DoubleRect seamBox)
		{
			this.matcher = matcher;
			this.wanted = wanted;
			this.limit = limit;
			this.url = url;
			this.seamBox = seamBox;
		}
	}

	/// One image to fetch.
	private static final class Job
	{
		final Request request;
		final RenderSettings settings;

		Job(Request request, RenderSettings settings)
		{
			this.request = request;
			this.settings = settings;
		}
	}
}
