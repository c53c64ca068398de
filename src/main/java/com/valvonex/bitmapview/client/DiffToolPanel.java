/*
 * Builds a horizontal toolbar of rotate, mirror and, for a non-primary panel, invert buttons that
 * edit a DocumentItem taken from the host's current page. A primary panel edits the page's own
 * view settings and a non-primary one edits its diff settings, through getter and setter pairs
 * that branch on primary. Each button handler changes the setting, reads it back to refresh the
 * button's icon, tooltip and selection, then asks the host to switch to that page again so the
 * change shows. A view listener on the host rebinds the target to the current page and reloads
 * every button whenever visibility changes.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public final class DiffToolPanel extends JPanel {
	CadDocument host;
	/**
	 * The item the buttons edit; reloadState replaces it so it follows the host's current page.
	 */
	DocumentItem diffTarget;
	/**
	 * True edits the page's own rotation and mirroring; false edits the diff settings and also
	 * shows the invert button.
	 */
	boolean primary;
	JLabel titleLabel= new JLabel();
	JButton rotateButton= new JButton();
	JToggleButton mirrorButton= new JToggleButton();
	JToggleButton invertButton= new JToggleButton();

	public DiffToolPanel(CadDocument host, String title, boolean primary) {
		try {
			this.host= host;
			this.primary= primary;
			diffTarget=  host.currentPage;
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setAlignmentX(0);
			if (title != null)
				titleLabel.setText(title + " ");
			// rotate button
			ToolbarUtil.configureButton(rotateButton, this, null, null, null, null, new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					onRotateClicked(e);
				}
			}, null, null);
			// Initial icons come from the host's rotation and mirror state, not from diffTarget; a
			// null host gives step 0 and unmirrored.
			setRotateIcon(host != null ? host.getRotationSteps() : 0);
			// mirror toggle
			ToolbarUtil.configureButton(mirrorButton, this, null, null, null, null, new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					toggleMirror();
				}
			}, null, null);
			setMirrorState(host != null ? host.isMirrored() : false);
			// invert button
			ToolbarUtil.configureButton(invertButton, this, "InvertA20.gif", "Invert20Disabled.gif", null, null, new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					toggleInvert();
				}
			}, null, null);
			if (title != null)
				add(titleLabel, null);
			add(rotateButton, null);
			add(ToolbarUtil.createTallSpacer());
			add(mirrorButton, null);
			// The invert button is configured in both cases but only placed for a non-primary
			// panel, which matches getInvert and setInvert doing nothing for primary.
			if (!primary) {
				add(ToolbarUtil.createTallSpacer());
				add(invertButton, null);
			}
			if (host != null)
				host.addViewListener(new ViewListener() {
					public final void onVisibilityChanged(boolean visible)
						throws Exception {
						reloadState();
					}
				});
		} catch (Throwable t) {
			// Any failure during setup leaves the constructor with its original type, checked or
			// not, through sneakyThrow.
			throw sneakyThrow(t);
		}
	}
	/**
	 * Steps 1 to 3 each pick their own icon and tooltip key; 0 and any value outside 1 to 3 fall
	 * to the default.
	 */
	private void setRotateIcon(int steps) {
		String ttKey;
		switch (steps) {
			case 1:
				rotateButton.setIcon(UiUtil.loadIcon("RotateB20.gif", this));
				ttKey= "RotateDiff180TT";
				break;
			case 2:
				rotateButton.setIcon(UiUtil.loadIcon("RotateC20.gif", this));
				ttKey= "RotateDiff270TT";
				break;
			case 3:
				rotateButton.setIcon(UiUtil.loadIcon("RotateD20.gif", this));
				ttKey= "RotateDiff0TT";
				break;
			default:
				rotateButton.setIcon(UiUtil.loadIcon("RotateA20.gif", this));
				ttKey= "RotateDiff90TT";
		}
		rotateButton.setToolTipText(Messages.getString(ttKey));
	}
	private void setMirrorState(boolean mirror) {
		String key;
		if (mirror) {
			mirrorButton.setIcon(UiUtil.loadIcon("FlipB20.gif", this));
			key= "MirrorDiffTT2";
		} else {
			mirrorButton.setIcon(UiUtil.loadIcon("FlipA20.gif", this));
			key= "MirrorDiffTT";
		}
		mirrorButton.setToolTipText(Messages.getString(key));
		mirrorButton.setSelected(mirror);
	}
	private void setInvertState(boolean inverted) {
		String key;
		if (inverted) {
			invertButton.setIcon(UiUtil.loadIcon("InvertB20.gif", this));
			key= "ToolInvertDiffTT2";
		} else {
			invertButton.setIcon(UiUtil.loadIcon("InvertA20.gif", this));
			key= "ToolInvertDiffTT";
		}
		invertButton.setToolTipText(Messages.getString(key));
		invertButton.setSelected(inverted);
	}
	private boolean getInvert() {
		if (primary)
			return false;
		else
			return diffTarget.isDiffInverted();
	}
	private void setInvert(boolean invert) {
		if (!primary)
			diffTarget.setDiffInverted(invert);
	}
	private boolean getMirror() {
		if (primary)
			return diffTarget.isMirrored();
		else
			return diffTarget.isDiffMirrored();
	}
	private void setMirror(boolean mirror) {
		if (primary)
			diffTarget.setMirrored(mirror);
		else
			diffTarget.setDiffMirrored(mirror);
	}
	private int getRotation() {
		if (primary)
			return diffTarget.getRotation();
		else
			return diffTarget.getDiffRotation();
	}
	private void setRotation(int rotation) {
		if (primary)
			diffTarget.setRotation(rotation);
		else
			diffTarget.setDiffRotation(rotation);
	}
	final void toggleMirror() {
		try {
			setMirror(!getMirror());
			setMirrorState(getMirror());
			// Switching to the same page with true as the second argument makes the new setting
			// visible; errors from any step are shown in a dialog, not thrown.
			host.switchPage(diffTarget, true);
		} catch (Throwable e) {
			UiUtil.showError(this, Messages.getString("MirrorDiffError"), e);
		}
	}
	final void onRotateClicked(ActionEvent e) {
		try {
			// Shift adds 3, which modulo 4 is one step back: from 0 shift gives 3, and from 3 a
			// plain click gives 0.
			boolean cnt= (e.getModifiers()
				& ActionEvent.SHIFT_MASK) != 0;
			setRotation((getRotation() + (cnt ? 3 : 1)) % 4);
			setRotateIcon(getRotation());
			host.switchPage(diffTarget, true);
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("RotateDiffError"), t);
		}
	}
	final void toggleInvert() {
		try {
			setInvert(!getInvert());
			setInvertState(getInvert());
			host.switchPage(diffTarget, true);
		} catch (Throwable e) {
			UiUtil.showError(this, Messages.getString("ToolInvertDiffError"), e);
		}
	}
	/**
	 * The host's view listener calls this; it rebinds to the current page before reading so the
	 * icons describe that page.
	 */
	private void reloadState()
		throws Exception {
		diffTarget= host.currentPage;
		setRotateIcon(getRotation());
		setMirrorState(getMirror());
		setInvertState(getInvert());
	}
	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
