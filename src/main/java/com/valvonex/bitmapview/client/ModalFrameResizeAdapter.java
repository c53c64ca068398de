/*
 * Resize listener that keeps a modal internal frame's glass pane the same size as its owner's
 * desktop and repositions the frame inside it. Owner, frame and desktop are reached only through
 * static accessors on ModalFrameHost.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ModalFrameResizeAdapter extends ComponentAdapter
    {
        private final ModalFrameHost owner;
        
        ModalFrameResizeAdapter(ModalFrameHost owner)
        {
            this.owner = owner;
        }
        
        public final void componentResized(ComponentEvent e)
        {
  
            if (Log.debug) {
                Log.logMessage("ModalInternalFrame: Component resized");
            }
            Dimension desktopSize = ModalFrameHost.getDesktop(owner).getSize();
            // The glass pane is resized first, so the frame is positioned against the new desktop
            // size.
            ModalInternalFrame.getGlassPane(ModalFrameHost.getFrame(owner)).setSize(desktopSize);
            ModalFrameHost.getFrame(owner).setLocationWithin((Point)null);
                       
        }
    }
