package com.valvonex.bitmapview.client;

import java.awt.Frame;

import javax.swing.JDesktopPane;

/**
 * A sub-pane whose state is kept in sync with a parent pane.
 *  
 * */
final class ChildImagePane extends ViewHost {

	final public String getName() {
		return "ChildImagePane "+childId;
	}
	
	private long childId;
	private int childFlags;
	private ViewHost parentPane;
	private ViewStub parentListener;
	

	public ChildImagePane(
			ViewHost parent, 
			long childId, 
			int channelSubId, 
			UserSettings settings,
			CadDocument annotationManager,
			Frame _frame, 
			JDesktopPane _pane,
			JDesktopPane selectionPane) throws Exception {
			
		super(true, null, settings, annotationManager, _frame, _pane, selectionPane);
		
		this.childId = childId; 
		this.childFlags = channelSubId;
		parentPane = parent;
		interactive = false;
		setVisible(false);
		
		// Receives changes from the parent. It calls super directly so that this class's
		// overrides, which forward unconstrained markup to the parent, are bypassed and the change
		// does not bounce back.
		parentListener = new ViewStub() {
			
			@Override
			public void applyFilter(RenderSettings _renderSettings) throws Exception {
				applyEdit(_renderSettings);
			}
			
			@Override
			public void applyCursor(Selection markup) {
				// Constrained markup is handled locally by applyChange and revertChange, so the
				// parent's copy of it is ignored here.
				if (markup.constrained) {
					return;
				}
				repaint();
				if (markup.isEllipse()) {
					ChildImagePane.super.revertChange(markup,true);
				}
				else {
					ChildImagePane.super.applyChange(markup,true);
				}				
			}
		};
		parent.addViewStub(parentListener);
	}
	

	@Override
	final void applyChange(Selection markup, boolean update) {
		// Constrained markup stays in this pane without an update. Anything else goes to the
		// parent, which passes it back to every child through its listener.
		if (markup.constrained) {
			super.applyChange(markup, false);
		}
		else {
			parentPane.applyChange(markup, true);
			parentPane.repaint();
		}
	}


	@Override
	final void revertChange(Selection markup, boolean update) {
		if (markup.constrained) {
			super.revertChange(markup, false);
		}
		else {
			parentPane.revertChange(markup, true);
			parentPane.repaint();
		}
	}
		
	/**
	 * Retrieve the current state of the parent and then set that as the new state 
	 * with an updated copy of the render settings.
	 */ 
	final void syncFromParent() throws Exception {
		if (parentPane != null) {
			imageState.copyFrom((ViewState) parentPane.imageState);
			applyEdit(parentPane.getRenderSettings());
		}
	}

	/**
	 * Make another parameter set active. This only updates the pane's own state. 
	 */ 
	final void applyEdit(RenderSettings _renderSettings) throws Exception {

		// A null parameter set leaves the current state unchanged.
		if (_renderSettings == null) {
			return;
		}
		ImageState edit = imageState.copy();
		// The copy keeps this pane's own channel selection rather than the parent's.
		edit.view = _renderSettings.copy(
				imageState.view != null ?
						imageState.view.channels : null);
		// A child id of 0 keeps the parent's colour mask. childFlags of -1 keeps the parent's
		// dMode.
		if (childId != 0) {
			edit.view.colorMask = childId;
		}
		if (childFlags != -1 && PageModes.isStartGroup(edit.view.dMode)) {
			edit.view.dMode = childFlags;
		}
		commitEdit(edit, false, false, false);
		
	}
	
	/**
	 * Assign a new state and also update the state in the original parent pane. 
	 */
	public final void commitEdit(
			ImageState editSettings, 
			boolean interactive, 
			boolean lockSettings, 
			boolean rebuildSettings) throws Exception {
 
		// Rebuilt settings are pushed to the parent first. The local commit then always runs as
		// non-interactive and unlocked, whatever the caller passed.
		if (rebuildSettings) {
			parentPane.applyEdit(editSettings.view);
		}
		super.commitEdit(editSettings, false, false, rebuildSettings);
		
	}
	
	public final void detach() {
		// Caches are cleared and the parent listener is removed before resources are released, so
		// the parent stops calling into a pane that is being torn down.
		imageCache.clear();		// free up as much memory as possible as soon as possible 
		tileCache.clear();
		parentPane.removeViewStub(parentListener);
		release();
	}
	
	/** 
	 * Derive the row index from the lowest bit set in the child id. 
	 * @return the row index, or -1 if the pane is not visible 
	 */
	final int getRowIndex(boolean dmodeAtTop) {
		if (! isVisible()) {
			return -1;
		}
		int index;
		long mask = 1L;
		if (childId != 0) {			
			// Finds the lowest set bit of childId. Example: childId 4 gives index 2, so the row is
			// 128, or 63 when childFlags is non-zero. A childFlags of -1 also counts as non-zero.
			for (index = 0; index < 64; index++) {
				if ((childId & mask << index) != 0) {
					break;
				}
			}
			return 130 - index - (childFlags != 0 ? 65 : 0);
		}
		else if (childFlags != 0) {
			return dmodeAtTop ? 1 : 0;
		}
		else {
			return 0;
		}
	}

	
}
