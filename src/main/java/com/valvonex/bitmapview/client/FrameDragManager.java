/*
 * Hooks the desktop manager's drag and resize callbacks. Each begin call clears the static
 * rendering flag before the stock behaviour runs. Each end call sets the flag again, lets the
 * stock behaviour finish, then repaints the owning MainPanel. The resize callbacks also write a
 * debug log line.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;

/**
 * Pauses ViewHost rendering while a frame is dragged or resized. The flag is static, so every page
 * view pauses.
 */
final class FrameDragManager extends DefaultDesktopManager {

    private final MainPanel owner;

    FrameDragManager(MainPanel owner) {
        this.owner = owner;
    }

    private static void setDraggingState(boolean state) {
        ViewHost.renderingEnabled = state;
    }

    @Override
    public void beginDraggingFrame(JComponent f) {
        setDraggingState(false);
        super.beginDraggingFrame(f);
    }
    
    @Override
    public void endDraggingFrame(JComponent f) {
        setDraggingState(true);
        super.endDraggingFrame(f);
        // Repainting once rendering is back on draws the panel at the frame's final bounds;
        // endResizingFrame repeats the same order.
        owner.repaint();
    }

    @Override
    public void beginResizingFrame(JComponent f, int direction) {
        if(Log.debug)
            Log.logMessage("beginResizingFrame");
        setDraggingState(false);
        super.beginResizingFrame(f, direction);
    }
    
    @Override
    public void endResizingFrame(JComponent f) {
        if(Log.debug)
            Log.logMessage("endResizingFrame");
        setDraggingState(true);
        super.endResizingFrame(f);
        owner.repaint();
    }
}
