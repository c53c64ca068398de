/*
 * Wraps one ViewHost in an internal frame whose title, icon and tooltip come from its SpotColor
 * channel or, for channel index 1 without a channel, from the current page. The constructor
 * registers a ViewStub with the host so that the host can select this frame through reset, and
 * activating the frame hands the host to MainPanel. Showing and hiding are mirrored onto the host,
 * and detach must be called to unregister the stub.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.InternalFrameUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

final class ImageInternalFrame extends JInternalFrame {

	private ViewHost bitmapWindow = null;
	private SpotColor channel;
	private int channelIndex;
	private ViewStub activationListener;
	private boolean showUnits = false;

	public ImageInternalFrame(ViewHost bitmapWindow,
    ScrollablePanel scrollPanel, SpotColor channel, int channelIndex,
    MainPanel mainPanel, boolean showUnits) {

		super("", false);
		this.bitmapWindow = bitmapWindow;
		this.channel = channel;
		this.channelIndex = channelIndex;
		this.showUnits = showUnits;

		// A caller may pass null to have a new scroll panel built around the same host.
		if (scrollPanel == null) {
			scrollPanel = new ScrollablePanel(bitmapWindow);
		}

		this.getContentPane().add(scrollPanel);
		activationListener =
			new ViewStub() {
                final ImageInternalFrame owner = ImageInternalFrame.this;

                public final void reset() {

					if (Log.debug) {
						Log.logMessage(new StringBuffer().append("Activated frame: ").append(owner.getTitle()).toString()); //$NON-NLS-1$
					}
					// A vetoed selection leaves the frame unselected, and reset still returns
					// normally.
					try {
						owner.setSelected(true);
					}
					catch (PropertyVetoException ex) {}
				}
			};

		bitmapWindow.addViewStub(activationListener);

		addInternalFrameListener( new InternalFrameAdapter() {

			// ------------------- Events ------------------------

			public final void internalFrameActivated(InternalFrameEvent e) {

				mainPanel.attachPageView(ImageInternalFrame.this.bitmapWindow);
			}

		});

	}

	// --------------------------- Public Methods -------------------------

	public final boolean acceptsEvent(int type, long state, int keyCode) {
		// With a channel, event type 5 with key code 0 is refused and every other event follows
		// the channel's mask for the given state; without a channel only type 5 is accepted.
		if (channel != null) {
			if (type == 5 && keyCode == 0) {
				return false;
			}
			return channel.isMasked(type, state);
		}
		else if (type == 5) {
			return true;
		}
		else {
			return false;
		}
	}

	private void updateTooltip(String tooltip) {
		final InternalFrameUI ui = getUI();
		if (ui instanceof BasicInternalFrameUI) {
			if (((BasicInternalFrameUI) ui).getNorthPane() != null) {
				((BasicInternalFrameUI) ui).getNorthPane().setToolTipText(tooltip);
			}
		}
	}

	final public int getZOrder() {
		// Groups frames by channel index in steps of 100, then by channel order; e.g. index 2 with
		// order2 7 gives 107, and index 1 without a channel gives 0.
		return (channelIndex - 1) * 100 + (channel != null ? channel.order2 : 0);
	}

	public final void setTitle(String title) {
		super.setTitle(title);
		updateTooltip(getTitle());
	}

	public final void setVisible(boolean b) {
		if (b) {
			setTitle(channel != null
				? channel.getFullName(showUnits)
				: (channelIndex == 1)
					? bitmapWindow.document.currentPage.getDiffTitle()
					: getTitle());
			// setTitle has just pointed the title-bar tooltip at the plain title; for a channel
			// the HTML tooltip set next replaces it.
			if (channel != null) {
				setFrameIcon(channel.createIcon(16, 16));
				updateTooltip(channel.toHtml(showUnits));
			}
		}
		else if (bitmapWindow != null) {
			// The host is told it is about to hide before its visibility changes.
			bitmapWindow.prepareHide();
        }

		if (bitmapWindow != null) {
			bitmapWindow.setVisible(b);
			// synchronize from parent window context if showing
			if (b && bitmapWindow instanceof ChildImagePane) {
				try {
					((ChildImagePane) bitmapWindow).syncFromParent();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// The frame itself is shown or hidden last, after the host has been updated.
		super.setVisible(b);
	}

	public final void detach() {

		bitmapWindow.removeViewStub(activationListener);
		if (bitmapWindow instanceof ChildImagePane) {
			((ChildImagePane)bitmapWindow).detach();
		}
	}

}
