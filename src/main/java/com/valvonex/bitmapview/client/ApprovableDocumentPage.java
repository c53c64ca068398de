package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.UiUtil;

import java.awt.geom.Point2D;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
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
	/** Page image of each version of the document (version -> file), from the document information. */
	Hashtable versionFiles = new Hashtable();
	/** The id of the version of each of those images (file -> docversionid), for its thumbnail. */
	Hashtable versionIds = new Hashtable();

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

	/**
	 * The pages of a page list parameter; empty when it names none. Each page is a &lt;page&gt;
	 * whose child tags are named like the single-page applet parameters (file, diff, cad, style,
	 * projectid, docid, docversionid, projectname, docname, docversion) plus pageno and pagecount;
	 * a page with &lt;start&gt;1&lt;/start&gt; is shown first.
	 */
	static Vector parsePages(HtmlTokenizer t) throws Exception {
		Vector pages = new Vector();
		t.nextToken();
		while (t.tokenType != 1) {
			if (t.tokenType == 3 && !t.closing && t.name.equals("page")) {
				t.nextToken();
				Hashtable v = readFields(t);
				ApprovableDocumentPage page = new ApprovableDocumentPage((String) v.get("file"), (String) v.get("diff"),
					(String) v.get("cad"), (String) v.get("style"), null, null, null, null, (String) v.get("projectid"),
					(String) v.get("docid"), (String) v.get("docversionid"), (String) v.get("projectname"),
					(String) v.get("docname"), (String) v.get("docversion"));
				if (v.get("pageno") != null) {
					page.setPageNumber(Integer.parseInt((String) v.get("pageno")));
				}
				if (v.get("pagecount") != null) {
					page.setPageCount(Integer.parseInt((String) v.get("pagecount")));
				}
				if ("1".equals(v.get("start"))) {
					startIndex = pages.size();
				}
				pages.add(page);
			}
			t.nextToken();
		}
		return pages;
	}

	/** The icon name of an approval state key, or null. */
	static String stateIconName(String key) {
		if ("00001_0000000003".equals(key)) return "approve20.png";
		if ("00001_0000000001".equals(key)) return "reject20.png";
		if ("00001_0000000002".equals(key)) return "comment20.png";
		if ("00001_0000000005".equals(key)) return "fapprove20.png";
		if ("00001_0000000004".equals(key)) return "freject20.png";
		return null;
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
		return getQueryParams(null);
	}

	/** The ids of this page in the version whose image is the given file; its own version for any other key. */
	public String getQueryParams(String source) {
		String id = source != null ? (String) versionIds.get(source) : null;
		return "&projectid=" + urlEncode(projectId)
			+ "&docid=" + urlEncode(docId)
			+ "&docversionid=" + urlEncode(id != null ? id : docVersionId)
			+ (getPageNumber() != null ? "&pageno=" + getPageNumber() : "");
	}

	/** Each page of a review document is an image file of its own: its number is the document's, not the file's. */
	public String getFileSpecUrl() {
		return "file=" + urlEncode(getUrl());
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
		return version != null ? version : "";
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

	/** The diff file follows the diff page and the chosen version of it; this page itself is no diff page. */
	public void setDiffPage(ApprovableDocumentPage page, boolean restore) {
		diffPage = page != this ? page : null;
		if (diffPage != null && getDiffVersion() == null) {
			super.setDiffVersion(page.getVersion());
		}
		updateDiff();
	}

	public void clearDiffPage() {
		super.setDiffVersion(null);
		setDiffPage(null, false);
	}

	public void setDiffVersion(String diffVersion) {
		super.setDiffVersion(diffVersion);
		updateDiff();
	}

	/** Sets the diff file to the diff page's image of the diff version; none without a version. */
	private void updateDiff() {
		ApprovableDocumentPage page = getDiffPage();
		String file = getDiffVersion() != null ? (String) page.versionFiles.get(getDiffVersion()) : null;
		if (file == null && page != this && getDiffVersion() != null && getDiffVersion().equals(page.getVersion())) {
			file = page.getUrl();
		}
		setDiffPath(file);
		diffSource = file;
		diffVersionEntry = null;
		if (file != null) {
			for (int i = 0; i < page.baseVersions.size(); i++) {
				ListEntry e = (ListEntry) page.baseVersions.get(i);
				if (getDiffVersion().equals(e.version)) {
					diffVersionEntry = e;
				}
			}
		}
	}

	/** True while compare is on: another page, or another version of this one. */
	public boolean hasDiffPage() {
		return diffPage != null || hasDiff();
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

	/** The key of the page's thumbnail: the page's ids, which the session's thumbnail request sends. */
	public String getPreviewSource() {
		return previewSource != null ? previewSource : getQueryParams();
	}

	/** The review server gives a thumbnail of every page; the page list shows it under the same key. */
	public boolean hasThumbnail() {
		return true;
	}

	public boolean isAvailable() {
		return true;
	}

	/** A page of the session can be shown: its image is known or the session names it. */
	public boolean isViewable() {
		return getUrl() != null || docVersionId != null;
	}

	public String getIconKey() {
		return getPreviewSource();
	}

	public String getImageSource() {
		return imageSource != null ? imageSource : getQueryParams();
	}

	/** A page with a known image can be compared with. */
	public boolean isComparable() {
		return getUrl() != null;
	}

	/**
	 * A version of this document, a version of a loaded page, or turning compare off; not the
	 * page and version already compared (the list selects that row itself when it is rebuilt).
	 */
	public boolean acceptDiff(ApprovableDocumentPage page, String version) {
		if (page == getDiffPage() && (version == null ? getDiffVersion() == null : version.equals(getDiffVersion()))) {
			return false;
		}
		return version == null || page.versionFiles.get(version) != null
			|| (page != this && version.equals(page.getVersion()) && page.getUrl() != null);
	}

	public boolean isMultiPage() {
		return getPageCount() != null && getPageCount().intValue() > 1;
	}

	/** The later pages of a multi-page document join the page list of its first page. */
	public boolean isPageListMember() {
		return isMultiPage();
	}

	/** True when every page of the document is in its page list, so a choice can cover all pages. */
	public boolean isPageListLoaded() {
		return pageList != null && !pageList.entries.contains(null);
	}

	/** Takes a page of the same document version into this page's page list. */
	public boolean addToPageList(DocumentItem member) {
		if (!(member instanceof ApprovableDocumentPage) || !isMultiPage() || getPageNumber() == null
			|| member.getPageNumber() == null || docVersionId == null
			|| !docVersionId.equals(((ApprovableDocumentPage) member).docVersionId)) {
			return false;
		}
		if (pageList == null) {
			pageList = new TileLevels(getPageCount().intValue(), 1);
			pageList.setEntry(getPageNumber().intValue(), this);
		}
		member.pageList = pageList;
		pageList.setEntry(member.getPageNumber().intValue(), member);
		return true;
	}

	public boolean acceptCad(ApprovableDocumentPage page, String version) {
		return false;
	}

	/** A history row for an approver who has not acted yet, dated now. */
	public HistoryEntry createPendingEntry(Participant participant, ActivityListResponse list) {
		HistoryEntry entry = new HistoryEntry();
		entry.participant = participant;
		entry.date = new HistoryEntry.Timestamp(new Date());
		entry.status = Messages.getString("AppStateNone");
		entry.text = entry.status;
		entry.source = "";
		return entry;
	}

	/**
	 * Reads the children of document_info: the ids and names, the user's approval state, the
	 * document's versions with this page's image in each, and the history. The closing tag is
	 * current at the end.
	 */
	public void parseDocumentInfo(HtmlTokenizer in) throws Exception {
		while (in.tokenType != 1) {
			if (in.tokenType == 3) {
				if (in.closing) {
					return;
				}
				String name = in.name;
				in.nextToken();
				if (name.equals("versions")) {
					parseVersions(in);
				} else if (name.equals("history")) {
					activityList = parseHistory(in);
				} else {
					String text = in.readText();
					if (name.equals("projectid")) projectId = text;
					else if (name.equals("projectname")) projectName = text;
					else if (name.equals("docid")) docId = text;
					else if (name.equals("docname")) docName = text;
					else if (name.equals("docversionid")) docVersionId = text;
					else if (name.equals("docversion")) version = text;
					else if (name.equals("approvalstate")) setApprovalState(text);
					else if (name.equals("approvalcomment")) setApprovalComment(text);
					else if (name.equals("approvalstatus")) approvalToolTip = text;
					else if (name.equals("approved")) {
						approved = text.equals("1");
						approvalLoaded = true;
						approvalIcon = approved ? iconFor("approve20.png", this) : null;
					}
				}
				in.skipTo(name);
			}
			in.nextToken();
		}
	}

	/** The versions of the document: each a version with its id, its number and this page's image in it. */
	private void parseVersions(HtmlTokenizer in) throws Exception {
		versions.clear();
		baseVersions.clear();
		ListEntry off = new ListEntry();
		off.label = Messages.getString("DocumentListCompareOff");
		versions.add(off);
		while (in.tokenType != 1 && !(in.tokenType == 3 && in.closing)) {
			if (in.tokenType == 3) {
				String name = in.name;
				in.nextToken();
				Hashtable v = readFields(in);
				ListEntry e = new ListEntry();
				e.version = (String) v.get("docversion");
				e.source = (String) v.get("file");
				e.label = e.version;
				if (e.version != null && e.source != null) {
					versionFiles.put(e.version, e.source);
					if (v.get("docversionid") != null) {
						versionIds.put(e.source, v.get("docversionid"));
					}
					baseVersions.add(e);
					if (!e.version.equals(version)) {
						versions.add(e);
					}
				}
				in.skipTo(name);
			}
			in.nextToken();
		}
	}

	/** The text of each child element up to the end of the current one, by element name. */
	private static Hashtable readFields(HtmlTokenizer in) throws Exception {
		Hashtable v = new Hashtable();
		while (in.tokenType != 1 && !(in.tokenType == 3 && in.closing)) {
			if (in.tokenType == 3) {
				String name = in.name;
				in.nextToken();
				v.put(name, in.readText().trim());
				in.skipTo(name);
			}
			in.nextToken();
		}
		return v;
	}

	/**
	 * Reads one page element of the document information: a page whose number is this page's
	 * (or the first page, when this page has none) gives the image when none was given, and the
	 * page count.
	 */
	public void parsePage(HtmlTokenizer in) throws Exception {
		Hashtable v = readFields(in);
		String no = (String) v.get("pageno");
		if (no != null && no.equals(getPageNumber() != null ? getPageNumber().toString() : "1")) {
			if (getUrl() == null) {
				setUrl((String) v.get("file"));
			}
			if (getPageNumber() != null && v.get("pagecount") != null) {
				setPageCount(Integer.parseInt((String) v.get("pagecount")));
			}
		}
	}

	/** The history element: description, participants and versions with their events. */
	private static ActivityListResponse parseHistory(HtmlTokenizer in) throws Exception {
		ActivityListResponse list = new ActivityListResponse();
		list.versions = new Vector();
		list.participants = new Vector();
		Hashtable known = new Hashtable();
		while (in.tokenType != 1 && !(in.tokenType == 3 && in.closing)) {
			if (in.tokenType == 3) {
				String name = in.name;
				in.nextToken();
				if (name.equals("description")) {
					list.description = in.readText();
				} else if (name.equals("participant")) {
					list.participants.add(parseParticipant(in, known));
				} else if (name.equals("version")) {
					list.versions.add(parseVersionRecord(in, known));
				}
				in.skipTo(name);
			}
			in.nextToken();
		}
		return list;
	}

	private static VersionRecord parseVersionRecord(HtmlTokenizer in, Hashtable known) throws Exception {
		VersionRecord record = new VersionRecord();
		record.history = new Vector();
		while (in.tokenType != 1 && !(in.tokenType == 3 && in.closing)) {
			if (in.tokenType == 3) {
				String name = in.name;
				in.nextToken();
				if (name.equals("author")) {
					record.author = parseParticipant(in, known);
				} else if (name.equals("event")) {
					record.history.add(parseEvent(in, known, record));
				} else {
					String text = in.readText();
					if (name.equals("docversion")) {
						record.version = text;
						record.number = Integer.parseInt(text.trim());
					} else if (name.equals("comment")) record.comment = text;
					else if (name.equals("cycle")) record.approvalCycle = text;
					else if (name.equals("status")) record.status = text;
					else if (name.equals("statuscode")) {
						record.statusCode = text;
						record.statusIconName = text.equals("2") ? "approve20.png" : null;
					} else if (name.equals("due") && text.length() > 0) {
						record.dueDate = new HistoryEntry.Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse(text));
					}
				}
				in.skipTo(name);
			}
			in.nextToken();
		}
		return record;
	}

	/** One approval event: who set which state when, with the comment given with it. */
	private static HistoryEntry parseEvent(HtmlTokenizer in, Hashtable known, VersionRecord record) throws Exception {
		HistoryEntry entry = new HistoryEntry();
		entry.source = record.version;
		String comment = null;
		String key = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		while (in.tokenType != 1 && !(in.tokenType == 3 && in.closing)) {
			if (in.tokenType == 3) {
				String name = in.name;
				in.nextToken();
				if (name.equals("participant")) {
					entry.participant = parseParticipant(in, known);
				} else if (name.equals("comment")) {
					while (in.tokenType != 1 && !(in.tokenType == 3 && in.closing)) {
						if (in.tokenType == 3 && in.name.equals("text")) {
							in.nextToken();
							comment = in.readText();
							in.skipTo("text");
						} else if (in.tokenType == 3) {
							in.skipTo(null);
						}
						in.nextToken();
					}
				} else {
					String text = in.readText();
					if (name.equals("date")) entry.date = new HistoryEntry.Timestamp(format.parse(text));
					else if (name.equals("state")) key = text;
					else if (name.equals("statelabel")) entry.status = text;
				}
				in.skipTo(name);
			}
			in.nextToken();
		}
		entry.statusTooltip = entry.status;
		entry.iconName = stateIconName(key);
		entry.text = comment != null && comment.length() > 0 ? entry.status + ": " + comment : entry.status;
		if (comment != null && comment.length() > 0) {
			CommentEntry c = new CommentEntry();
			c.time = entry.date;
			c.author = entry.participant;
			c.text = comment;
			entry.comments = new Vector();
			entry.comments.add(c);
		}
		return entry;
	}

	/** A participant (id, type, name); one object per id, so that its comments are matched to it. */
	private static Participant parseParticipant(HtmlTokenizer in, Hashtable known) throws Exception {
		Hashtable v = readFields(in);
		String id = (String) v.get("id");
		Participant p = (Participant) known.get(id);
		if (p == null) {
			if (Participant.GROUP.equals(v.get("type"))) {
				HistoryItemGroup group = new HistoryItemGroup();
				group.id = id;
				group.name = (String) v.get("name");
				group.tooltip = group.name;
				p = group;
			} else {
				p = new Reviewer(id, (String) v.get("name"));
			}
			known.put(id, p);
		}
		return p;
	}

	/** A user taking part in the review. */
	static final class Reviewer implements Participant {
		final String id;
		final String name;

		Reviewer(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getType() {
			return USER;
		}

		public String getTooltip() {
			return name;
		}

		public String getDisplayName() {
			return name;
		}

		public String getIconName() {
			return null;
		}

		public String getId() {
			return id;
		}

		public String toString() {
			return name;
		}
	}
}
