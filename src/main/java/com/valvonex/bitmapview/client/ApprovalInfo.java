package com.valvonex.bitmapview.client;

/**
 * What the review server allows for the current page's approval: whether the approval controls
 * show and can be used, who approves, and the page's approval status. The toolbar shows the
 * ApprovalPanel or the read-only ApprovalFeedbackPanel from it.
 */
final class ApprovalInfo {
	final Status approvalStatus = new Status();
	private final CadDocument document;

	ApprovalInfo(CadDocument document) {
		this.document = document;
	}

	/** The server gives approval states to choose from. */
	boolean getControlsVisible() {
		return document.session != null && !document.session.sessionLost && document.session.hasNextState();
	}

	/** The user may set a state: the server enabled the approval for the user. */
	boolean getControlsEnabled() {
		return document.session != null && document.session.isMultiState();
	}

	boolean getStatusVisible() {
		return approvalStatus.getApprovalStatusCode() != null;
	}

	/** The approving user's name, or null when the user is no approver of the page. */
	String getApprover() {
		return getControlsEnabled() ? document.params.getUserName() : null;
	}

	/**
	 * The page's approval status.
	 */
	final class Status {
		/** The document's approval status the server gave with the page's information, or null. */
		String getApprovalStatusCode() {
			return document.currentPage != null ? document.currentPage.getApprovalToolTip() : null;
		}
	}
}
