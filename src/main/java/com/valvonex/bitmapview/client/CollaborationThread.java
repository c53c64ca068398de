/*
 * Polls the image server for collaboration updates on a background thread and applies them on the
 * Swing event thread. Each request sends the user, the image, an optional collaboration id, and
 * lastid set to the owner's collaborateViewId. A reply that carries a view or collaborators
 * advances that id and is queued in results. An event-thread Runnable then takes the oldest reply,
 * applies its collaborators and, when newer, its image view and annotation selection. Polling ends
 * when finished is set, when the owner switches to another collaboration thread, or on a failure.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UrlReader;

import java.util.Vector;

import javax.swing.SwingUtilities;

final class CollaborationThread extends Thread {
  /**
   * Written from the event-thread task as well as read by the poll loop, hence volatile. Once it
   * is true, queued tasks do nothing and the loop exits after its current pass.
   */
  public volatile boolean finished = false;

  private boolean failed = false;

  private String errorMessage = null;

  /**
   * First-in, first-out hand-off of parsed replies from the poll loop to event-thread tasks. Each
   * task that passes its checks removes the oldest reply.
   */
  private Vector results = null;

  /**
   * Passed to applyCollaborators so that call can tell the first applied reply from later ones.
   */
  public boolean firstPass = true;

  private final ViewHost owner;

  CollaborationThread(ViewHost owner) {
    super();
    this.owner = owner;
  }

  public final void run() {
    this.setName("CollaborationThread");

    this.results = new Vector(1, 1);

    try {
      String coll = "userid=" + owner.settings.getUserId() + "&imageid="
          + owner.document.buildDocumentUrl();
      // The collaborationid parameter is sent only for a non-zero id.
      if (owner.collaborationId.intValue() != 0) {
        coll += "&collaborationid=" + owner.collaborationId;
      }
      String collall = coll;
      collall += "&lastid=";
      // The loop has no increment: retry is the number of socket failures still tolerated. It is
      // reset to UrlReader.retryCount after each completed poll and lowered only in the
      // SocketException handler. With a retryCount of 3, three consecutive socket errors are each
      // retried after a 1 s pause, and the fourth marks the thread failed.
      for (int retry = UrlReader.retryCount; true;) {

        try {
          if (Log.debug) {
            Log.logMessage("get collaboration: collaborateViewId="
                + owner.collaborateViewId);
          }

          // lastid is appended on every pass, so once a reply advances collaborateViewId, the next
          // request carries the newer id.
          final ImageStatusParser cdata = 
              new ImageStatusParser(owner.document.server.openReader(1, collall
              + owner.collaborateViewId), owner.document.getColorComponents());
          // A reply that arrives after the thread was finished or replaced is dropped without
          // touching the owner.
          if (this.finished || this != owner.collaborationThread)
            return;
          if (cdata.imageViewFound || (null != cdata.collaborators && cdata.collaborators.size() > 0)) {
            owner.collaborateViewId = new Integer(cdata.imageViewId);
            if (Log.debug) {
              Log.logMessage("retrieved collaboration: collaborateViewId="
                  + owner.collaborateViewId);
            }
            this.results.add(cdata);
            SwingUtilities.invokeLater(new Runnable() {
              public final void run() {
                // These checks are repeated on the event thread because collaboration may have
                // been disabled, or the thread finished or replaced, since the reply was queued.
                if (ViewHost.isCollaborationEnabled(CollaborationThread.this.owner) && !CollaborationThread.this.finished
                    && CollaborationThread.this == CollaborationThread.this.owner.collaborationThread) {
                  String an = null;
                  ImageStatusParser result = (ImageStatusParser) CollaborationThread.this.results
                      .remove(0);
                  boolean nfy = ViewHost.applyCollaborators(owner, result.collaborators, firstPass);
                  firstPass = false;
                  if (result.imageViewFound) {
                    // Only a newer view is applied. Building it on a copy keeps setParameters from
                    // changing the state in use before applyImageState runs.
                    if (CollaborationThread.this.owner.imageState.viewId < result.imageViewId) {
                      ViewHost.ImageState is = CollaborationThread.this.owner.imageState.copy();
                      is.setParameters(result.parameterView);
                      is.viewId = result.imageViewId;
                      try {
                        ViewHost.applyImageState(CollaborationThread.this.owner, is, true, false);
                        // Here saveAnnotations gets the server's selection, and nfy is cleared so
                        // it is not called a second time below.
                        if (result.annotationModified) {
                          CollaborationThread.this.owner.document.saveAnnotations(true, true,
                              result.selectedAnnotation);
                          nfy = false;
                        } else if (null != result.selectedAnnotation) {
                          CollaborationThread.this.owner.document.setSelectedAnnotation(
                              CollaborationThread.this.owner.document
                                  .findAnnotationById(result.selectedAnnotation), false, false, false,
                              false, true);
                        }
                      } catch (java.lang.ThreadDeath t) {
                        if (Log.debug)
                          Log.logMessage("Collaborartion runnable stopped (1)!");
                        throw t;
                      } catch (java.lang.Throwable t) {
                        CollaborationThread.this.errorMessage = Messages
                            .getString("CollFailedView") + " " + t.getMessage();
                        System.out.println(CollaborationThread.this.errorMessage);
                        t.printStackTrace();
                        CollaborationThread.this.finished = true;
                        CollaborationThread.this.failed = true;
                      }
                    }
                  }
                  if (nfy) {
                    if (CollaborationThread.this.owner.document.getSelectedAnnotation() != null) {
                      an = CollaborationThread.this.owner.document.getSelectedAnnotation().uniqueName;
                    }
                    try {
                      CollaborationThread.this.owner.document.saveAnnotations(true, true, an);
                    } catch (java.lang.ThreadDeath t) {
                      if (Log.debug)
                        Log.logMessage("Collaborartion runnable stopped (2)!");
                      throw t;
                    } catch (java.lang.Throwable t) {
                      CollaborationThread.this.errorMessage = Messages
                          .getString("CollFailedUpdate") + " " + t.getMessage();
                      System.out.println(CollaborationThread.this.errorMessage);
                      t.printStackTrace();
                      CollaborationThread.this.finished = true;
                      CollaborationThread.this.failed = true;
                    }
                  }
                }
              }
            });
          }
          // This is reached after any completed poll, even one with nothing new, so only
          // consecutive socket failures use up retries.
          retry = UrlReader.retryCount;

        } catch (Exception er) {
          if (retry > 0 && er instanceof java.net.SocketException) {
            if (this.finished)
              break;
            if (Log.debug)
              Log.logMessage("SocketException catched in Collaboration thread; will retry " + retry + " more times: " + er.toString());
            try {
              retry--;
              sleep(1000);
            } catch (Exception ex) {
            }
          } else if (this.finished && er instanceof java.lang.InterruptedException) {
            if (Log.debug)
              Log.logMessage("InterruptedException catched in Collaboration thread");
          } else {
            this.errorMessage = Messages.getString("CollFailedServer") + " " + er.getMessage();
            System.out.println(this.errorMessage);
            er.printStackTrace();
            this.finished = true;
            this.failed = true;
          }
        }
        
        if (this.finished)
          break;
      }
      if (this.failed && null != owner.collaborationThread)
        ViewHost.showError(owner, this.errorMessage);
    } catch (ThreadDeath t) {
      if (Log.debug)
        Log.logMessage("Collaborartion thread stopped!");
      throw t;
    } catch (java.lang.Throwable t) {
      System.out.println("Collaboration startup failed; error: " + t.getMessage());
      t.printStackTrace();
    }
  } // run
  
  static ViewHost getOwner(CollaborationThread thread) {
    return thread.owner;
  }
  
  static java.util.Vector getResults(CollaborationThread thread) {
    return thread.results;
  }
  
  static String setErrorMessage(CollaborationThread thread, String msg) {
    return thread.errorMessage = msg;
  }
  
  static String getErrorMessage(CollaborationThread thread) {
    return thread.errorMessage;
  }
  
  static boolean setFailed(CollaborationThread thread, boolean mode) {
    return thread.failed = mode;
  }
};
