package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.UiUtil;

import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.Icon;

/**
 * A page of a document in a review session: project, document and version, the versions that can
 * be compared, the diff and CAD partner pages, the approval state and the history.
 */
class ApprovableDocumentPage extends DocumentItem {
	/** The document history; null until it is loaded. */
	public ActivityListResponse activityList = null;
	/** First list row of this page's version rows; -1 when the page takes a single row. */
	int listIndex = -1;

	String projectId = null;
	String docId = null;
	String docVersionId = null;
	String projectName = null;
	String docName = null;
	String version = null;
	boolean loaded = false;
	boolean approvalLoaded = false;
	boolean approved = false;
	boolean ismServed = false;
	CadDocument cadDocument = null;

	ApprovableDocumentPage diffPage = null;
	ApprovableDocumentPage cadPage = null;
	String cadVersion = null;
	String cadName = null;
	/** ListEntry rows of this page in the diff and CAD lists, and of its own versions. */
	Vector versions = new Vector();
	Vector baseVersions = new Vector();
	Vector cadVersions = new Vector();
	Vector baseCadVersions = new Vector();
	ListEntry diffVersionEntry = null;
	ListEntry cadVersionEntry = null;
	String cadSource = null;
	String previewSource = null;
	String imageSource = null;

	ApprovableDocumentPage(
		String file,
		String diff,
		String cad,
		String style,
		Point2D.Double offset,
		Integer levelCode,
		DoubleRect cropRect,
		DoubleRect trimRect,
		String projectId,
		String docId,
		String docVersionId,
		String projectName,
		String docName,
		String version) {
		super(file, diff, cad, style, offset, levelCode, cropRect, trimRect, false, false, false, false, null, null);
		this.projectId = projectId;
		this.docId = docId;
		this.docVersionId = docVersionId;
		this.projectName = projectName;
		this.docName = docName;
		this.version = version;
	}

	/** The pages of a page list parameter; empty when it names none. */
	static Vector parsePages(HtmlTokenizer t) throws Exception {
		return new Vector();
	}

	/** The icon of the given name, or null for no name. */
	static Icon iconFor(String name, Object who) {
		return name != null ? UiUtil.loadIcon(name, who) : null;
	}

	/** The document name, or the file name when there is none. */
	public String getTitle() {
		return docName != null ? docName : super.getTitle();
	}

	public String getProject() {
		return projectName;
	}

	public String getDocumentName() {
		return docName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDocumentId() {
		return docId;
	}

	/** The ids of this page for a session request; it starts with the separator. */
	public String getQueryParams() {
		return "&projectid=" + urlEncode(projectId)
			+ "&docid=" + urlEncode(docId)
			+ "&docversionid=" + urlEncode(docVersionId);
	}

	/** The document name; in an open list also the version, as HTML. */
	public String getDisplayTitle(boolean closedCombo, int displayMode, int revision) {
		String name = docName != null ? docName : getTitle();
		if (closedCombo) {
			return name;
		}
		return "<html><nobr><b>" + Messages.getString("WCDocument") + "</b> " + TextNode.escapeHtml(name)
			+ "</nobr><br><nobr><b>" + Messages.getString("WCVersion") + "</b> "
			+ TextNode.escapeHtml(version != null ? version : "") + "</nobr></html>";
	}

	public String getProjectName(boolean closedCombo, int displayMode) {
		return projectName != null ? projectName : "";
	}

	public String getVersionText(int displayMode, int revision) {
		return Messages.getString("WCVersion") + " " + (version != null ? version : "");
	}

	public boolean hasVersionChoices() {
		return baseVersions.size() > 1;
	}

	/** True once the document information has been read. */
	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean needsDocumentInfo(boolean restart) {
		return restart || !loaded;
	}

	public boolean isUpToDate(boolean restart) {
		return !needsDocumentInfo(restart);
	}

	public boolean isApprovalLoaded() {
		return approvalLoaded;
	}

	public boolean isApproved() {
		return approved;
	}

	/** True when the image server serves the thumbnail directly. */
	public boolean isIsmServed() {
		return ismServed;
	}

	public CadDocument getCadDocument() {
		return cadDocument;
	}

	/** The page compared with this one; this page itself when there is none. */
	public ApprovableDocumentPage getDiffPage() {
		return diffPage != null ? diffPage : this;
	}

	public void setDiffPage(ApprovableDocumentPage page, boolean restore) {
		diffPage = page;
	}

	public void clearDiffPage() {
		diffPage = null;
	}

	public boolean hasDiffPage() {
		return diffPage != null;
	}

	/** The page whose CAD drawing is overlaid; this page itself when there is none. */
	public ApprovableDocumentPage getCadPage() {
		return cadPage != null ? cadPage : this;
	}

	public void setCadPage(ApprovableDocumentPage page) {
		cadPage = page;
	}

	public void clearCadPage() {
		cadPage = null;
	}

	public boolean hasCadPage() {
		return cadPage != null;
	}

	public Vector getVersions() {
		return versions;
	}

	public Vector getBaseVersions() {
		return baseVersions;
	}

	public Vector getCadVersions() {
		return cadVersions;
	}

	public Vector getBaseCadVersions() {
		return baseCadVersions;
	}

	public ListEntry getDiffVersionEntry() {
		return diffVersionEntry;
	}

	public ListEntry getCadVersionEntry() {
		return cadVersionEntry;
	}

	public String getCadVersion() {
		return cadVersion;
	}

	public void setCadVersion(String cadVersion) {
		this.cadVersion = cadVersion;
	}

	public String getCadName() {
		return cadName;
	}

	public String getCadSource(boolean current) {
		return cadSource;
	}

	public String getPreviewSource() {
		return previewSource;
	}

	public String getImageSource() {
		return imageSource;
	}

	public boolean isComparable() {
		return false;
	}

	public boolean acceptDiff(ApprovableDocumentPage page, String version) {
		return false;
	}

	public boolean acceptCad(ApprovableDocumentPage page, String version) {
		return false;
	}

	/** A history row for an approver who has not acted yet. */
	public HistoryEntry createPendingEntry(Participant participant, ActivityListResponse list) {
		return null;
	}

	/** Reads the children of document_info; the caller skips to its closing tag. */
	public void parseDocumentInfo(HtmlTokenizer in) throws Exception {
	}

	/** Reads the children of one page element; the caller skips to its closing tag. */
	public void parsePage(HtmlTokenizer in) throws Exception {
	}
}
