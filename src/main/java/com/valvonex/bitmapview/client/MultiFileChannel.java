/*
 * Models a channel that is either a plain channel, a group ("custom") channel holding
 * sub-channels, or a member ("monochrome") channel that points back to its group. addSubChannel
 * links the two sides: the group keeps the members in a Vector, and each member gets a
 * parentChannel reference. Members pass locking, marking and ordering calls up to the group, while
 * the group spreads order, visibility, change and commit checks across its members. Labels and
 * base names may hold slash-separated parts ("name/x/y/place" or "name/x/y/"). extractName and
 * formatLocation split these into a display name and a location text.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.io.File;
import java.util.Vector;

final class MultiFileChannel extends SpotColor {

	// --------------------- Instance Variables ----------------------------
	MultiFileChannel parentChannel = null; // owning custom channel, if any
	/**
	 * Non-null exactly when this channel is a group; created lazily by the first addSubChannel
	 * call.
	 */
	Vector subChannels = null; // custom channel
	/**
	 * Returned by getNumber in place of the inherited number.
	 */
	int position = 0;
	/**
	 * Lock state of a group channel; isVisibleIn clears it for a short time while it checks its
	 * members.
	 */
	boolean enabled2 = true; // locked attribute for custom channels

	// ---------------------- Class Variables -----------------------------
	static UserSettings units = null;

	// ........................ Constructors .............................
	private MultiFileChannel(String name, int color, boolean enabled, int type) {
		super(name, color, enabled, type);
	}

	/**
	 * Copy constructor
	 * @param ch
	 */
	public MultiFileChannel(MultiFileChannel ch) {
		super(ch);
		// The source channel is a group, so the copy gets the same "multiple files (name)" path
		// text that addSubChannel builds.
		if (ch.isCustom()) {
			filePath = new StringBuffer()
                .append(Messages.getString("ChanMultipleFiles"))  //$NON-NLS-1$
                .append(" (").append(extractName(baseName)).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Copy constructor from a plain channel
	 * @param ch
	 */
	public MultiFileChannel(SpotColor ch) {
		super(ch);
	}

	// -------------------- Overriding Methods ----------------------------

	public final String getShortName(int maxChars) {
		// The location text is added only for very small limits (maxChars below 2).
		return new StringBuffer().append(super.getShortName(maxChars))
        	.append(((maxChars < 2) ? getExtraText(): "")).toString(); //$NON-NLS-1$
	}

	public final boolean isVisibleIn(int mode) {
		if (subChannels == null) {
			if (super.isVisibleIn(mode)
                || (parentChannel != null && parentChannel.isLocked())) {
				return true;
			}
			else {
				return false;
			}
		}
		else { // active when all subchannels are active
			// While a member's own isVisibleIn runs, it reports true if the group is locked, so
			// enabled2 is cleared here to make each member report only its own visibility; the
			// original value is restored on both exit paths.
			boolean origLocked = enabled2;
			enabled2 = false;
			for (int i = 0; i < subChannels.size(); i++) {
				if (!((SpotColor)subChannels.get(i)).isVisibleIn(mode)) {
					enabled2 = origLocked;
					return false;
				}
			}
			enabled2 = origLocked;
			return true;
		}
	}

	public final boolean isDefaultFor(int mode) {
		if (super.isDefaultFor(mode)
            || (parentChannel != null && parentChannel.isLocked())) {
			return true;
		}
		else {
			return false;
		}
	}

	public final int getColorMode() {
		int mode = 99;
		if (subChannels == null) {
			return super.getColorMode();
		}
		else {
			// Takes the smallest mode over all members, starting from 99; a group always has at
			// least one member, because addSubChannel adds one right after creating the Vector.
			for (int i = 0; i < subChannels.size(); i++) {
				mode = Math.min(mode, ((SpotColor) subChannels.get(i)).getColorMode());
			}
			return mode;
		}
	}

	public final boolean isSelectable() {
		if (!isMonochrome()) {
			return true;
		}
		else {
			return false;
		}
	}

	public final boolean isSpecial() {
		return isCustom();
	}

	public final boolean isLocked() {
		if (isMonochrome()) { // use the owning channel's state
			// isMonochrome guarantees parentChannel is non-null here.
			return parentChannel.isLocked();
		}
		else {
			return enabled2;
		}
	}

	public final boolean isLockedFor(int mode) {
		if (isMonochrome()) {
			// A member counts as locked for a mode only when every member after it in the group is
			// visible in that mode.
			return parentChannel.checkSubsequent(this, mode);
		}
		else {
			return true;
		}
	}

	/**
	 * Members forward to the group, groups store the value as their lock state, and plain channels
	 * ignore it.
	 */
	public final void setMarked(boolean b) {
		if (isMonochrome()) {
			parentChannel.setMarked(b);
		}
		else if (isSpecial()) {
			enabled2 = b;
		}
		else {
			// do nothing
		}
	}

	// ----------------------- Custom Methods ---------------------------------

	private boolean checkSubsequent(MultiFileChannel child, int mode) {
		int start;

		if (subChannels != null) {
			// indexOf returns -1 for a channel that is not a member, so start becomes 0 and every
			// member is checked.
			start = subChannels.indexOf(child) + 1;
			for (int i = start; i < subChannels.size(); i++) {
				if (!((SpotColor) subChannels.get(i)).isVisibleIn(mode)) {
					return false;
				}
			}
			return true;
		}
		else {
			return true;
		}
	}

	public final boolean isCustom() {
		if (subChannels == null) {
			return false;
		}
		else {
			return true;
		}
	}

	public final boolean isMonochrome() {
		if (parentChannel != null) {
			return true;
		}
		else {
			return false;
		}
	}

	public final int identityKey() {
		return subChannels.size() ;
	}

	public final void addSubChannel(MultiFileChannel ch) {
		if (subChannels == null) {
			// Initial capacity 2, growing by one; the first member also supplies the group's
			// number and order.
			subChannels = new Vector(2, 1);
			number = ch.number;
			order2 = ch.number;
		}
		filePath = new StringBuffer().append(Messages.getString("ChanMultipleFiles"))  //$NON-NLS-1$
            .append(" (").append(extractName(baseName)).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		subChannels.add(ch);
		// The group's flags become the union of all its members' flags.
		flagMask |= ch.flagMask;
		ch.parentChannel = this;
		// Keeps the new member's order the same as the group's.
		ch.order2 = order2;
	}

	private static String extractName(String dispName) {
		dispName = dispName.trim();
		String sParts[] = dispName.split("/"); //$NON-NLS-1$
		// Example: "Red/12.7/45/Front" gives 4 parts, so "Red" is returned; "Red/12.7/45/" gives 3
		// parts, because split drops trailing empty strings, and ends with "/", so it also gives
		// "Red". Any other shape is returned whole after trimming.
		if (sParts.length == 4 && sParts[0].length() > 0 ||
			sParts.length == 3 && dispName.endsWith("/")) //$NON-NLS-1$
		{
			return sParts[0].trim();
		}
		else {
			return dispName;
		}
	}

	private static String formatCoordinates(double xDist, double yHalfDist) {
		StringBuffer buffer1 = new StringBuffer("");  //$NON-NLS-1$
		buffer1.append(units.settingsHandler.formatLength(xDist, 1.0, false)); //$NON-NLS-1$
		buffer1.append(new StringBuffer().append(" ").append(units.settingsHandler.getShortUnitName()).toString()); //$NON-NLS-1$
		buffer1.append(" "); //$NON-NLS-1$
		// The second value is printed to one decimal and followed by the short degree unit text.
		buffer1.append(UnitConverter.formatDecimals(yHalfDist, 1));
		buffer1.append(new StringBuffer().append(" ").append(Messages.getString("UnitDegreeShort")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		return buffer1.toString();
	}

	private static String formatLocation(String dispName) {
		String[] sParts;
		
		dispName = dispName.trim();
		sParts = dispName.split("/"); //$NON-NLS-1$
		if (sParts.length == 4 && sParts[0].length() > 0) {
			// Example: "Red/12.7/45/Front" gives "Front, " followed by 12.7/25.4 = 0.5 formatted
			// as a length with the unit name, then 45 to one decimal with the degree text.
			return new StringBuffer().append(sParts[3].trim()).append(", ")
				.append(formatCoordinates((double)(1.0*Double.valueOf(sParts[1]).doubleValue()/25.4),
					(double)(Double.valueOf(sParts[2]).doubleValue()))).toString();
		}
		else if (sParts.length == 3 && dispName.endsWith("/")) { //$NON-NLS-1$
			return formatCoordinates((double)(1.0*Double.valueOf(sParts[1]).doubleValue()/25.4),
				(double)(Double.valueOf(sParts[2]).doubleValue()));
		}
		else {
			// No location part, so there is no extra text.
			return ""; //$NON-NLS-1$
		}
	}

	public final String getExtraText() {
		return formatLocation(baseName);
	}

	public final boolean isSameBase(MultiFileChannel other) {

		return extractName(this.baseName).equals(extractName(other.baseName));
	}

	public final Object copy() {
		return new MultiFileChannel(this);
	}

	public final boolean syncOrder() {
		if (isMonochrome()) {
			return parentChannel.syncOrder();
		}
		// Members have already redirected to the group above, so only a group or plain channel
		// reaches this point; a group then copies its order to every member.
		boolean orderChanged = super.syncOrder();
		if (subChannels != null) {
			for (int i = 0; i < subChannels.size(); i++) {
				((SpotColor)subChannels.get(i)).order2 = order2;
			}
		}
		return orderChanged;
	}

	public final boolean isChanged() {
		// A group counts as changed only if a member has changed; its own inherited state is not
		// consulted.
		if (subChannels != null) {
			for (int i = 0; i < subChannels.size(); i++) {
				if (((SpotColor)subChannels.get(i)).isChanged()) {
					return true;
				}
			}
			return false;
		}
		return super.isChanged();
	}

	public final boolean isOrderChanged() {
		if (isMonochrome()) {
			return parentChannel.isOrderChanged();
		}
		else {
			return super.isOrderChanged();
		}
	}

	public final String getFileName() {
		String fileName = null;
		File file;

		String dirName = getDirectory();
		// Returns null when there is no directory; otherwise returns the directory's last path
		// element, with ":label" added when the directory differs from filePath.
		if (dirName != null && dirName.length() > 0) {
			file = new File(dirName);
			fileName = file.getName();
			if (!dirName.equals(filePath)) {
				fileName = new StringBuffer().append(fileName).append(":").append(getLabel()).toString();  //$NON-NLS-1$
			}
		}
		return fileName;
	}

	public final String getLabel(int suffix, boolean convertSpaces) {
		String displayName = label;
		// A member is indented by two spaces under its group and shows its own name only when that
		// name differs from the group's, followed by its location text; without a valid path it
		// shows the file name instead.
		if (isMonochrome()) {
			String indent = "  "; //$NON-NLS-1$
			if (hasValidPath()) {
				displayName = indent;
				if (!getLabel().equals(parentChannel.getLabel())) {
					displayName = new StringBuffer().append(displayName).append(getLabel()).append(" ").toString();  //$NON-NLS-1$
				}
				displayName = new StringBuffer().append(displayName).append(getExtraText()).toString();
			}
			else {
				if (getFileName() != null) {
					displayName = new StringBuffer().append(indent).append(getFileName()).toString();
				}
			}
		}
		else {
			if (isCustom() ? hasValidPath() : hasValidPath()) {
				displayName = getLabel();
			}
		}
		return super.annotate(displayName, suffix);
	}

	public final String getFullName(boolean b) {
		// Members with a valid path get " - " and the location text added to the inherited full
		// name.
		if (isMonochrome() && hasValidPath()) {
			return new StringBuffer().append(super.getFullName(false)).append(" - ")
                .append(getExtraText()).toString(); //$NON-NLS-1$
		}
		else {
			return super.getFullName(b);
		}
	}

	public final int getNumber() {
		return position;
	}

	public final String getLabel() {

		// Strips any location part, so "Red/12.7/45/Front" reads as "Red".
		return extractName(label);
	}

	/**
     * The base name without its location part
     */
	public final String getBaseDisplayName() {

		return extractName(baseName);
	}

	final public void setPosition(int position) {
		this.position = position;
	}

	final public int getOrder() {
		// Members share the group's order, so reads and writes both go to the group.
		if (isMonochrome()) {
			return parentChannel.getOrder();
		}
		else {
			return super.getOrder();
		}
	}

	final public void setOrder(int index) {
		if (isMonochrome()) {
			parentChannel.setOrder(index);
		}
		else {
			// A group pushes the new index to all of its members so they stay in step.
			order2 = index;
			if (subChannels != null) {
				for (int i = 0; i < subChannels.size(); i++) {
					((SpotColor)subChannels.get(i)).order2= index;
				}
			}
		}
	}

	final public boolean isPrintable() {
		if (!isCustom()) {
			return true;
		}
		else {
			return false;
		}
	}

	public final void setName(String label) {
		// Only the name part is replaced and the location part is kept: with label
		// "Red/12.7/45/Front", setName("Blue") gives "Blue/12.7/45/Front". indexOf finds the first
		// occurrence of the old name.
		int posit = this.label.indexOf(extractName(this.label));
		if (posit != -1 && !extractName(label).equals(extractName(this.label))) {
			this.label = new StringBuffer().append(this.label.substring(0, posit))
                .append(extractName(label))
                .append(this.label.substring(posit + extractName(this.label).length())).toString();
		}
	}

	// inherited
	final public void applyFrom(SpotColor matrix) {
    	// The parent and the members receive copyBase, not applyFrom.
    	super.applyFrom(matrix);
    	// The group and the members take the settings through copyBase rather than applyFrom.
    	if (parentChannel != null) {
    		parentChannel.copyBase(matrix);
    	}
    	if (subChannels != null) {
			for (int i = 0; i < subChannels.size(); i++) {
				((SpotColor) subChannels.get(i)).copyBase(matrix);
			}
		}
    }

    final public void commit() {
	    // The commit cascades to every member after this channel commits.
	    super.commit();
	    if (subChannels != null) {
			for (int i = 0; i < subChannels.size(); i++) {
				((SpotColor) subChannels.get(i)).commit();
			}
		}
    }
}
