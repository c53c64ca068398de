package com.valvonex.bitmapview.client;

/**
 * What the review server allows for the current page's approval: whether the approval controls
 * show and can be used, who approves, and the page's approval status. The toolbar shows the
 * ApprovalPanel or the read-only ApprovalFeedbackPanel from it.
 */
final class ApprovalInfo {
	final Status approvalStatus = new Status();

	boolean getControlsVisible() {
		return false;
	}

	boolean getControlsEnabled() {
		return false;
	}

	boolean getStatusVisible() {
		return false;
	}

	String getApprover() {
		return null;
	}

	/**
	 * The page's approval status.
	 */
	static final class Status {
		String getApprovalStatusCode() {
			return null;
		}
	}
}
