package com.valvonex.bitmapview.client;

import java.util.Vector;

import javax.swing.JComboBox;

/**
 * An extension of <code>JComboBox</code> that takes some added steps
 * to select the next valid selection when an invalid index is chosen
 * programmatically. The last entry can optionally be excluded from this.
 **/
public final class FilteredComboBox extends JComboBox {
	
	SelectionFilter filter; 
	boolean excludeLast;

	public FilteredComboBox(SelectionFilter filter, boolean excludeLast) {
		this.filter = filter;
		this.excludeLast = excludeLast;
	}
	
	private FilteredComboBox(Vector items,SelectionFilter filter, boolean excludeLast) {
		super(items);
		this.filter = filter;
		this.excludeLast = excludeLast;
	}
	
	@Override
	public void setSelectedIndex(int targetIndex) {
		
		// No filtering happens when nothing is selected yet, when the selection is being cleared
		// with -1, or when there is no filter.
		if (getSelectedIndex() == -1 || targetIndex == -1 || filter == null) {
			super.setSelectedIndex(targetIndex);
			return;
		}
		
		// With excludeLast set, the last entry is selected as asked and the filter is never
		// consulted for it.
		if (excludeLast && targetIndex == getItemCount()-1) {
			super.setSelectedIndex(targetIndex);
			return;
		}
		
		int originalIndex = getSelectedIndex();
		if (originalIndex == targetIndex ) {
			super.setSelectedIndex(targetIndex);		// nothing to filter 
			return;			
		}
		int directionBias;
		
		int lowerLimit = 0;
		// The last entry is left out of this range when excludeLast is set. Example: 6 items with
		// excludeLast gives an upper limit of 4.
		int upperLimit = getSelectableCount() - 1;
		
		int useIndex = targetIndex;
		
		// A rejected index is only searched past for a single step from the original, in the same
		// direction, or for a jump to either end, moving inwards. Any other jump is selected even
		// if rejected. Example: with limits 0..4 and the original at 2, a rejected target of 3
		// tries 4. If 4 is rejected too, the next step clamps back to 4, so the selection stays at
		// 2.
		while (! filter.accepts(this, useIndex)) {
			if (targetIndex == originalIndex+1) {
				directionBias = useIndex+1;
			}
			else if (targetIndex == originalIndex-1) {
				directionBias = useIndex-1;
			}
			else if (targetIndex == upperLimit) {
				directionBias = useIndex-1;
			}
			else if (targetIndex == lowerLimit) {
				directionBias = useIndex+1;
			}
			else {
				break;
			}
			int proposedNewIndex = clampIndex(directionBias);
			useIndex = proposedNewIndex != useIndex ? directionBias : originalIndex;		// fall back to the original index once the edge of the range is reached
			if (useIndex == originalIndex) {			// no acceptable index found 
				break;
			}
			
		}
		super.setSelectedIndex(useIndex);
	}

	private int getSelectableCount() {
		int selectableCount = getItemCount();
		if (excludeLast) {
			selectableCount--;
		}
		return selectableCount;
	}
	
	/**
	 * Clamps into 0..getSelectableCount()-1, so the excluded last entry is never reached by
	 * stepping.
	 */
	private int clampIndex(int originalIndex) {
		if (originalIndex <= 0) {
			return 0;
		}		
		else if (originalIndex >= getSelectableCount()-1) {
			return getSelectableCount()-1;
		}
		else {
			return originalIndex;
		}
	}
	
}
