package com.valvonex.bitmapview.client;

/** 
 * Narrows down (filters) the choices in a combo box.  
 * accepts() is called from setSelectedIndex() when the index 
 * is changed to a different entry.
 * */
public interface SelectionFilter {
	/**
	 * Returning false rejects newIndex, and the combo box may then try a neighbouring index or
	 * keep the current one.
	 */
	boolean accepts(FilteredComboBox combo, int newIndex);
}
