package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.UrlReader;

import java.awt.Component;
import java.awt.Image;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Caches thumbnail icons by file name and fetches missing ones on a single background thread. The
 * requests lock guards stopped, the pending requests and the fetcher's wait/notify. iconCache is
 * guarded by its own lock.
 */
final class IconCache
{
    
    /**
     *  icon cache
     */
    HashMap iconCache;
    
    /**
     *  the desired width of the icon
     */
    int thumbWidth;
    
    /**
     *  the desired height of the icon
     */
    int thumbHeight;
    
    /**
     *  a hashtable mapping drawing filenames to IconRequest objects,
     *  which wait for icons to be obtained from the drawing server 
     */
    Hashtable requests;
    
    /**
     *  a flag indicating whether the fetcher thread should stop
     *  
     */
    boolean stopped;
    
    /**
     *  the thread object
     */
    Thread fetcher;
    
    /**
     *  a component used when rendering the fetched bitmaps
     */
    Component parent;
    
    /**
     *  dummy Icon object which is displayed for failed requests
     */
    Icon placeholder = null;
    
    /**
     *  a cadDocument object which is associated with to the icon cache
     */
    CadDocument viewer;
    
    /**
     *  record for keeping information about icon requests
     */
    private class IconRequest
    {
        /**
         *  the filename of the requested drawing
         */
        public String fileName;
        
        /**
         *  the object that needs the icon for display
         */
        public Object target;

        /**
         *  a flag indicating whether there has already been a failed attempt to
         *  retrieve this icon
         */
        public boolean failed = false;

        /**
         * Function gets called to check whether the response to the icon
         * request is still wanted.  The icon
         * callback should implement the isWanted() functionality appropriately.
         */
        protected IconCallback callback;
        
        public IconRequest(String name, Object target, IconCallback callback)
        {
            this.fileName = name;
            this.target = target;
            this.callback = callback;
        }

        /**
         *  Deliver an icon: caches it and notifies the callback
         */
        public void deliver(Icon icon)
        {
            // The icon is cached before the callback runs, so a callback that calls getIcon gets
            // it from the cache. A null placeholder is cached too, so the failed file is not
            // queued again.
            synchronized (iconCache) {
                iconCache.put(fileName, icon);
            }
            callback.deliver(target);
        }

        /**
         * The fetcher calls this while it holds the requests lock.
         */
        public boolean isWanted()
        {
            return callback.isWanted(target);
        }

    }

    /**
     *  IconImageFetcher constructor 
     *
     * @param  parent       Component used when rendering fetched bitmaps.
     * @param  viewer       Associated cadDocument object.
     * @param  thumbWidth   Requested width of the icon
     * @param  thumbHeight  Requested height of the icon
     * @param  placeholder  Icon shown for failed requests
     */
    IconCache(Component parent, CadDocument viewer, int thumbWidth,
        int thumbHeight, Icon placeholder)
    {
        // stopped starts true so that startFetcher below actually creates the thread.
        iconCache=new HashMap();
        requests = new Hashtable();
        stopped = true;
        fetcher = null;
        this.parent = parent;
        this.viewer = viewer;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        this.placeholder = placeholder;
        startFetcher();
    }

    /**
     * Queue the given icon request appropriately.
     */
    private void queueRequest(String fileName, Object target,
        IconCallback callback)
    {
        // Requests are keyed by file name. While one is pending, further requests for the same
        // file are dropped, including their target and callback.
        synchronized (requests) {
            if (requests.get(fileName) == null) {
                if (Log.debug) {
                    Log.logMessage("requestImage: added new listener for file "
                        + fileName);
                }
                
                IconRequest request = new IconRequest(fileName, target,
                    callback);
                requests.put(fileName, request);
                if (Log.debug) {
                    Log.logMessage("requestImage: number of listeners: " +
                        requests.size());
                }                
                // Wakes the fetcher if it is waiting for work.
                requests.notify();
            }             
        }
    }

    /**
     *  starts the fetcher if it wasn't already running. This method can safely be
     *  called several times; it has no effect while the fetcher is running.
     */
    final void startFetcher()
    {
        // stopped is checked and set under the requests lock, so two concurrent calls cannot start
        // two threads.
        synchronized (requests) {
            if (!stopped) {
                return;
            }
            stopped = false;

            fetcher = new Thread() 
            {
                public final void run()
                {
                    IconRequest request = null;
                    // Counts SocketException retries. It is reset after each completed pass and
                    // after a final failure.
                    int retriesLeft = UrlReader.retryCount;
                    
                    setName("IconImageFetcherThread");
                    
                    for (;;) {
                        request = null;
                        try {
                            // pause between requests when running against an embedded server
                            if (viewer.isEmbeddedServer()) {
                                // This delay applies to every iteration, including ones that then
                                // only wait for work.
                                sleep(2500);
                            }
        
                            // see if there is a new request
                            synchronized (requests)
                            {
                                // stopped is checked after every wake-up, so the notify from
                                // stopFetcher ends the thread here.
                                if (stopped) {
                                    return;
                                }

                                // Every examined request is removed. Requests that are no longer
                                // wanted are discarded, and the first wanted one is processed.
                                Enumeration el = requests.elements();
                                request = null;
                                while (el.hasMoreElements()) {
                                    request = (IconRequest)el.nextElement();
                                    requests.remove(request.fileName);
                                    if (!request.isWanted()) {
                                        request = null;
                                        continue;
                                    }
                                    
                                    break;
                                }
                                // Nothing wanted is left, so the thread waits for a notify from
                                // queueRequest, the failure path or stopFetcher.
                                if (request == null) {
                                    // wait for any incoming requests
                                    requests.wait();
                                }
                            }
                            
                            if (request != null) {                     
                                // get icon image
                                ImageIcon icon = null;
                                if (request.target instanceof ApprovableDocumentPage) { 
                                    ApprovableDocumentPage page = (ApprovableDocumentPage)request.target;
                                    URL url;
                                    String path;
                                    ImageServerClient server = (ImageServerClient) 
                                        viewer.server;
                                 
                                    // For example, thumbWidth 96 and thumbHeight 72 give
                                    // "...thumbdata.jsp?file=<encoded name>&px=96&py=72&res=0".
                                    if (page.isIsmServed()) {
                                        path = server.getServerBaseUrl()
                                            + "thumbdata.jsp?file=" + 
                                            DocumentItem.urlEncode(request.fileName);
                                        path += "&px=" + thumbWidth;
                                        path += "&py=" + thumbHeight;
                                        path += "&res=0";
                                    }
                                    else {
                                        // handle non ISM-served pages too
                                        path = viewer.session.getThumbnailUrl(page, request.fileName);
                                      }
                                    if (Log.debug) {
                                        Log.logMessage("requesting: " + path);
                                    }
                                    url = new URL(path);
                                    icon = new ImageIcon(UrlReader.readBytes(url));
                                    // The request is marked failed before throwing, so the handler
                                    // delivers the placeholder at once and skips the usual second
                                    // attempt.
                                    if (icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
                                        request.failed = true;
                                        throw new ParseException("Zero size icon");
                                    }
                                 }                          
                                else {
                                    // Any other target must be a DocumentItem. Otherwise the cast
                                    // throws and the request goes through the failure handling
                                    // below.
                                    DocumentItem item = (DocumentItem) 
                                        request.target;                             
                                    // The file name is preferred, then the GI file name, then the
                                    // default GI file name. pageno is appended only when a page
                                    // number is set.
                                    String query;
        
                                    // construct query
                                    if (item.getFileName(0) != null) {
                                        query = "file=" + 
                                            DocumentItem.urlEncode(item.getFileName(0));
                                    }
                                    else if (item.getGiFileName() != 
                                        null) {
                                        query = "gifile=" + 
                                            DocumentItem.urlEncode(item.getGiFileName());
                                    }
                                    else { 
                                        query= "gifile=" + 
                                        DocumentItem.urlEncode(item.getDefaultGiFileName());
                                    }
                                    if (item.getPageNumber() != null) {
                                        query = query + "&pageno=" + 
                                        item.getPageNumber();
                                    }
                                    query += 
                                        "&px=" +
                                        thumbWidth +
                                        "&py=" +
                                        thumbHeight +
                                        "&res=0";
                                                        
                                    // fetch icon
                                    ImageStatusParser iss;
                                    iss = viewer.server.postForm(
                                        viewer.getImageInfo(), query);
                                    // Only previewQuality 0 produces an icon. Otherwise icon stays
                                    // null and the request ends without delivery or retry.
                                    if (iss.previewQuality == 0) {            
                                        // create an icon from the image                    
                                        ImageView bitmap = iss.previewBitmap;
                                        icon = new ImageIcon(
                                            bitmap.getFilteredImage(parent, null));                                  
                                    }
                                }
        
                                // A result fetched after stopFetcher is discarded rather than
                                // cached or delivered.
                                if (stopped) {
                                    return;
                                }
        
                                // send icon to listener
                                if (icon != null) {
                                    // validate size
                                    int w, h;
                                    // A thumb dimension of 0 means no limit on that axis.
                                    if (thumbWidth != 0) {
                                        w = thumbWidth;
                                    }
                                    else {
                                        w = icon.getIconWidth();
                                    }
                                    if (thumbHeight != 0) {
                                        h = thumbHeight;
                                    }
                                    else {
                                        h = icon.getIconHeight();
                                    }
                                    // Icons are only ever shrunk, and each axis is scaled on its
                                    // own. Thumb 64x0 with a 128x80 icon gives 64x80. A 32x32 icon
                                    // with thumb 64x64 stays as it is.
                                    if (icon.getIconWidth() > w ||
                                        icon.getIconHeight() > h) {
                                        icon = new ImageIcon(icon.getImage().getScaledInstance(
                                            Math.min(w, icon.getIconWidth()),
                                            Math.min(h, icon.getIconHeight()), Image.SCALE_SMOOTH));
                                    }
                                        
                                    request.deliver(icon);
                                }
                            }
                            // Reached after a pass that did not throw, including one that found no
                            // request.
                            retriesLeft = UrlReader.retryCount;
                        }
                        catch (ThreadDeath tde) {
                            if (Log.debug) {
                                Log.logMessage("IconImageFetcher thread stopped (1)!");
                            }
                            // Rethrown so that Thread.stop still ends the thread.
                            throw tde;
                        }
                        catch (InterruptedException e) {
                            if (Log.debug) {
                                Log.logMessage("IconImageFetcher interrupted (1)!");
                            }
                            // An interrupt does not end the thread; only stopped does.
                            continue;
                        }
                        catch (Throwable th) {
                            // While retriesLeft is positive, a SocketException decrements it and
                            // re-queues the request.
                            // The per-request handling below runs for other errors, or once the
                            // retries are used up.
                            if (retriesLeft > 0 && th instanceof SocketException) {
                                if (Log.debug) {
                                    Log.logMessage("SocketException catched in IconImageFetcher thread; will retry " + retriesLeft + " more times: " + th.toString());
                                }
                                retriesLeft--;
                                if (request != null) {
                                    synchronized (requests) {
                                        requests.put(request.fileName, request);
                                        requests.notify();
                                    } // synchronized
                                }
                            }
                            else {
                                if (Log.debug) {
                                    String message = Messages.format("ViewReceiveError", new Object[] { viewer.currentPage.getDisplayLabel() });
                                    if (Log.debug) {
                                        Log.logMessage(message);
                                    }
                                }
        
                                // A request gets two attempts. The first failure re-queues it with
                                // failed set. The second delivers the placeholder, which is then
                                // cached for that file.
                                if (request != null) {
                                    if (request.failed) {
                                        request.deliver(placeholder);
                                        if (Log.debug) {
                                            Log.logMessage("Disabled listener for file " + request.fileName);
                                         }
                                    }
                                    else {
                                        // try it again one more time
                                        request.failed = true;
                                        if (Log.debug) {
                                            Log.logMessage("Try once more for file " + request.fileName);
                                         }
                                        synchronized (requests) {
                                            requests.put(request.fileName, request);
                                            requests.notify();
                                        } // synchronized
                                    }
                                }
                                retriesLeft = UrlReader.retryCount;
                            }
                            
                            // Pauses one second after any failure before the next pass. Anything
                            // other than ThreadDeath thrown during the pause just continues the
                            // loop.
                            try {
                                sleep(1000);
                                continue;
                            }
                            catch (ThreadDeath tde) {
                                if (Log.debug) {
                                    Log.logMessage("IconImageFetcher thread stopped (2)!");
                                }
                                throw tde;
                            }
                            catch (Throwable th1) {
                                continue;
                            }
                        }
                    }            
                }
            };
                            
            fetcher.start();
        }
    }

    /**
     *  stops the fetcher.
     */
    final void stopFetcher()
    {
        try {
            synchronized (requests) {
                // The notify wakes a waiting fetcher so it sees stopped. Clearing the pending
                // requests means none of them is delivered.
                stopped = true;
                requests.notify(); // wakes up the fetcher if it's currently
                                   // waiting
                requests.clear();
            }
            // join runs outside the lock because the fetcher must take that lock to see stopped.
            // Joining while holding it would block both threads.
            fetcher.join();
            fetcher = null;
        }
        catch (Throwable th) {
            if (Log.debug) {
                Log.logMessage(th.toString());
            }
        }
    }

    /**
     *  requests the specified icon if not already in the cache
     */
    final Icon getIcon(String fileName, Object target, IconCallback callback)
    {

        Icon icon;
        
        synchronized (iconCache) {
            // Returns the cached icon, or null after queuing a fetch. A queued icon arrives later
            // through callback.deliver on the fetcher thread. Failed files return the cached
            // placeholder.
            icon = (Icon)iconCache.get(fileName);
            if (icon != null || iconCache.containsKey(fileName)) {
                return icon;
            }
        }
        queueRequest(fileName, target, callback);
        return null;
    }

}
