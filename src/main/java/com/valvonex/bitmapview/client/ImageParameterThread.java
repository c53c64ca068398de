/*
 * Fetches page parameters from the document's server on a background thread and hands the response
 * to the Swing event thread, which applies it. A SocketException is retried up to
 * UrlReader.retryCount times with a one-second pause. Any other failure, or running out of
 * retries, shows an error and switches the document to a page built from params.levelCode. The
 * document's imageParamThread field marks the current fetch, and a response is applied only while
 * this thread is still that field. The wait cursor is cleared on exit unless the response was
 * applied.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;
import com.valvonex.libndy.UrlReader;

import java.net.SocketException;
import java.util.Vector;

import javax.swing.SwingUtilities;

final class ImageParameterThread extends Thread {

    /**
     * Checked only at the top of each attempt, so a request already in flight still completes
     * before the loop ends.
     */
    public boolean stopRequested = false;
    String paramName;
    Vector paramList;
    boolean forceReload;
    boolean silent;
    /** Set when the response is applied; applyPageResponse clears the wait cursor itself. */
    boolean applied = false;
    private final CadDocument document;

    /**
     * Fetches image's parameters
     */
    ImageParameterThread(CadDocument document, String paramName, Vector paramList, boolean forceReload, boolean silent) {
        super();
        this.document = document;
        this.paramName = paramName;
        this.paramList = paramList;
        this.forceReload = forceReload;
        this.silent = silent;
    }

    public final void run() {
        try {
            this.setName("ImageParameterThread");
            // Socket errors are retried this many times
            int count = UrlReader.retryCount;
            for (;;) {
                try {
                    if (stopRequested) {
                        break;
                    }
                    // Blocks until the server answers or throws, and any throw is handled by the
                    // catch clauses below.
                    final ImageStatusParser parsed = document.server.request(5, paramName);
                    // invokeAndWait holds this thread until the event-thread code has finished, so
                    // `applied` is settled before the finally block reads it.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        private final ImageStatusParser response;
                        private final ImageParameterThread thread;

                        {
                            thread = ImageParameterThread.this;
                            response = parsed;
                        }

                        public final void run() {
                            try {
                                // The response of a thread that a later page switch replaced
                                // (the spread buttons step twice) is not applied.
                                if (thread.document.imageParamThread != thread) {
                                    return;
                                }
                                // Marks this thread stopped before applying, so the document sees
                                // it as finished while the response is in use.
                                thread.document.imageParamThread.stopRequested = true;
                                thread.applied = true;
                                thread.document.applyPageResponse(response, thread.paramList, thread.forceReload, thread.silent);
                                thread.document.stopParamThread();
                            } catch (Exception imageParamError) {
                                imageParamError.printStackTrace();
                            }
                        }
                    });
                    // Exceptions thrown while applying are caught inside the Runnable, so a
                    // successful request always ends the loop here.
                    break;
                } catch (ThreadDeath threadDeath) {
                    if (Log.debug) {
                        Log.logMessage("ImageParameterThread stopped (1)!");
                    }
                    // Rethrown so the thread really terminates, and the finally block still runs.
                    throw threadDeath;
                } catch (InterruptedException interruptedException) {
                    if (Log.debug) {
                        Log.logMessage("ImageParameterThread interrupted (1)!");
                    }
                } catch (Throwable error) {
                    // Only socket errors are retried; with a count of 3 the request is tried at
                    // most four times.
                    if (count > 0 && error instanceof SocketException) {
                        if (Log.debug) {
                            Log.logMessage("SocketException catched in ImageParameterThread; will retry " + count + " more times: " + error.toString());
                        }
                        count--;
                        try {
                            sleep(1000L);
                        } catch (ThreadDeath threadDeath2) {
                            if (Log.debug) {
                                Log.logMessage("ImageParameterThread thread stopped (2)!");
                            }
                            throw threadDeath2;
                        } catch (Throwable imageParamError) {
                        }
                        continue;
                    }
                    if (Log.debug) {
                        Log.logMessage(Messages.format("ServerImageParmsError", new Object[]{document.currentPage.getTitle()}));
                    }
                    // Unlike the success path this uses invokeLater, so the thread breaks out
                    // immediately and the finally block clears the wait cursor.
                    SwingUtilities.invokeLater(new Runnable() {
                        private final Throwable failure;
                        private final ImageParameterThread thread;

                        {
                            thread = ImageParameterThread.this;
                            // The catch parameter is effectively final, so the anonymous class can
                            // capture it.
                            failure = error;
                        }

                        public final void run() {
                            try {
                                thread.document.imageParamThread.stopRequested = true;
                                UiUtil.showError(thread.document.getViewerFrame(), Messages.format("ServerImageParmsError", new Object[]{thread.document.currentPage.getTitle()}),
                                        failure);
                                // The parameter thread is stopped before falling back to the page
                                // built from the document's level code.
                                thread.document.stopParamThread();
                                thread.document.switchPage(new DocumentItem(thread.document.params.levelCode), false);
                            } catch (Exception imageParamError) {
                                imageParamError.printStackTrace();
                            }
                        }
                    });
                    break;
                }
            }
        } finally {
            // The wait cursor is cleared on every other exit path, including ThreadDeath.
            if (!applied) {
                document.setWaitCursor(false);
            }
        }
    }
}
