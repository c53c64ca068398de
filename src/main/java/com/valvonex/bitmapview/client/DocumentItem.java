package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;

/**
 * One page of the page list: the main file, an optional diff file and CAD file, their versions,
 * orientation, margins and alignment, and the view state stored while another page is shown.
 */
class DocumentItem {
	/** Index of the page shown first. */
	static int startIndex = 0;
	/** Setting 13: new pages take the stored preferences. */
	static boolean defaultEnabled = true;

	String url = null;
	String localPath = null;
	String diffPath = null;
	String localDiffPath = null;
	String cadFile = null;
	String styleFile = null;
	String giFileName = null;
	String defaultGiFileName = null;
	String fileId = null;
	String fileType = null;
	String diffFileId = null;
	String diffFileType = null;
	String fileVersion = null;
	String diffVersion = null;
	Map fileVersions = null;
	Map diffVersions = null;
	String diffSource = null;

	Point2D.Double offset = null;
	/** Orientation 0..7: rotation steps in the low two bits, 4 and up mirrored. */
	Integer levelCode = null;
	DoubleRect cropRect = null;
	DoubleRect trimRect = null;

	Integer pageNumber = null;
	Integer pageCount = null;
	Integer diffPageNumber = null;
	Integer diffPageCount = null;
	boolean diffMapped = false;
	boolean diffVisible = true;
	boolean modified = true;
	boolean remote = false;

	DoubleRect pageBox = null;
	DoubleRect diffPageBox = null;
	Point2D.Double pageSize = null;
	Point2D.Double diffPageSize = null;
	RenderSettings imageInfo = null;
	Point2D.Double vectorSize = null;
	String vectorLayers = null;
	String vectorOptions = null;
	double vectorScale = 1.0;

	Point2D.Double alignPoint = null;
	Point2D.Double diffAlignPoint = null;
	Point2D.Double alignOffset = null;
	Point2D.Double cadOffset = null;
	Point2D.Double diffOffset = null;
	int cadAlignMode = 0;
	int diffAlignMode = 0;
	boolean cadMargins = false;
	boolean diffMargins = false;
	Point2D.Double drawingSize = null;
	BufferedImage image = null;
	BufferedImage overlayImage = null;
	int diffRotation = 0;
	boolean diffMirrored = false;
	boolean diffInverted = false;
	Point2D.Double scale = null;
	Point2D.Double diffScale = null;
	boolean distortion = false;

	TileLevels pageList = null;
	Vector storedComponents = null;
	/** The view state kept by storeState. */
	boolean stateStored = false;
	int storedRotation = 0;
	boolean storedMirrored = false;
	boolean storedFlipped = false;
	boolean storedAnnotationsHidden = false;
	boolean hasAnnotations = false;
	boolean highlightEnabled = false;
	Color highlightFill = null;
	Color highlightStroke = null;

	String iconKey = null;
	String sourceKey = null;
	String defaultKey = null;
	Integer keySuffix = null;
	Icon icon = null;
	Icon defaultIcon = null;
	Icon approvalIcon = null;
	String approvalToolTip = null;
	Icon annotationIcon = null;
	Color headerColor = null;
	Object pendingApproval = null;
	String approvalState = null;
	String approvalComment = null;

	/** An empty placeholder page. */
	DocumentItem() {
	}

	/** An empty page with the given orientation code. */
	DocumentItem(Integer levelCode) {
		this.levelCode = levelCode;
	}

	/**
	 * Reads a page back from the tags written by toXmlString, and the file information of the
	 * server (pagecount, fileid, filetype, fileversion, diffversion, pagebox). The tokenizer may
	 * stand before the first tag or on it; reading ends at the first closing tag of the enclosing
	 * element or at the end of the input.
	 */
	DocumentItem(HtmlTokenizer t) throws Exception {
		// token type 1 ends the input, 3 is a tag
		while (t.tokenType != 1) {
			if (t.tokenType == 3) {
				if (t.closing) {
					return;
				}
				String tag = t.name;
				t.nextToken();
				if (tag.equals("url")) {
					url = t.readText();
				} else if (tag.equals("localpath")) {
					localPath = t.readText();
				} else if (tag.equals("diff")) {
					diffPath = t.readText();
				} else if (tag.equals("localdiff")) {
					localDiffPath = t.readText();
				} else if (tag.equals("cad")) {
					cadFile = t.readText();
				} else if (tag.equals("style")) {
					styleFile = t.readText();
				} else if (tag.equals("offset")) {
					offset = t.readPoint();
				} else if (tag.equals("orientation")) {
					levelCode = new Integer(t.readInt());
				} else if (tag.equals("crop")) {
					cropRect = t.readRange();
				} else if (tag.equals("trim")) {
					trimRect = t.readRange();
				} else if (tag.equals("diffvisible")) {
					diffVisible = t.readInt() != 0;
				} else if (tag.equals("pagecount")) {
					pageCount = new Integer(t.readInt());
				} else if (tag.equals("fileid")) {
					fileId = t.readText();
				} else if (tag.equals("filetype")) {
					fileType = t.readText();
				} else if (tag.equals("fileversion")) {
					fileVersion = t.readText();
				} else if (tag.equals("diffversion")) {
					diffVersion = t.readText();
				} else if (tag.equals("pagebox")) {
					pageBox = t.readRange();
				} else if (tag.equals("versions")) {
					fileVersions = readVersions(t);
				}
				t.skipTo(tag);
			}
			t.nextToken();
		}
	}

	/** The names of a list of &lt;version&gt; tags, as VersionListItems by name. */
	private static Map readVersions(HtmlTokenizer t) throws Exception {
		Map versions = new HashMap();
		while (t.tokenType != 1 && !(t.tokenType == 3 && t.closing)) {
			if (t.tokenType == 3) {
				String tag = t.name;
				t.nextToken();
				if (tag.equals("version")) {
					VersionListItem item = new VersionListItem();
					item.name = t.readText();
					versions.put(item.name, item);
				}
				t.skipTo(tag);
			}
			t.nextToken();
		}
		return versions;
	}

	DocumentItem(
		String file,
		String diff,
		String cad,
		String style,
		Point2D.Double offset,
		Integer levelCode,
		DoubleRect cropRect,
		DoubleRect trimRect,
		boolean usePreferences,
		boolean useDefaults,
		boolean opened,
		boolean cropped,
		String extra1,
		String extra2) {
		this.url = file;
		this.diffPath = diff;
		this.cadFile = cad;
		this.styleFile = style;
		this.offset = offset;
		this.levelCode = levelCode;
		this.cropRect = cropRect;
		this.trimRect = trimRect;
	}

	static void setDefaultEnabled(boolean enabled) {
		defaultEnabled = enabled;
	}

	/**
	 * Encodes a value for a query string. A null value gives "".
	 */
	static String urlEncode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return value;
		}
	}

	/** The last path component, or "" for null. */
	private static String nameOf(String path) {
		if (path == null) {
			return "";
		}
		// the standalone viewer joins the files of its command line with '|': each by its name
		if (path.lastIndexOf('|') >= 0) {
			return nameOf(path.substring(0, path.lastIndexOf('|'))) + "|" + nameOf(path.substring(path.lastIndexOf('|') + 1));
		}
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/** The file name of the main file; "" for an untitled page. */
	public String getTitle() {
		return nameOf(localPath != null ? localPath : url);
	}

	public String getDiffTitle() {
		return nameOf(localDiffPath != null ? localDiffPath : diffPath);
	}

	public String getNumberLabel() {
		return pageNumber != null ? pageNumber.toString() : "";
	}

	public String getDisplayLabel() {
		return getTitle();
	}

	/** Tool tip text: the label, followed by "(n / total)" when the page number is known. */
	public String getDescription() {
		return formatDescription(getDisplayLabel(), pageNumber, pageCount);
	}

	public String getDiffDescription() {
		return formatDescription(getDiffTitle(), diffPageNumber, diffPageCount);
	}

	String formatDescription(String label, Integer number, Integer total) {
		if (number == null || total == null) {
			return label;
		}
		return label + " (" + Messages.format("PagesNumber", new Object[] {number, total}) + ")";
	}

	/** Key for the history list; "" when the page has no file. */
	public String getIdentifier() {
		if (localPath != null) {
			return localPath;
		}
		return url != null ? url : "";
	}

	public String toString() {
		return getDisplayLabel();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocalPath() {
		return localPath;
	}

	/** Another file forgets the versions of the last one. */
	public void setLocalPath(String localPath) {
		if (this.localPath != null && !this.localPath.equals(localPath)) {
			fileVersions = null;
			fileVersion = null;
		}
		this.localPath = localPath;
	}

	public String getDiffPath() {
		return diffPath;
	}

	public void setDiffPath(String diffPath) {
		this.diffPath = diffPath;
	}

	public String getLocalDiffPath() {
		return localDiffPath;
	}

	public void setLocalDiffPath(String localDiffPath) {
		if (this.localDiffPath != null && !this.localDiffPath.equals(localDiffPath)) {
			diffVersions = null;
			diffVersion = null;
		}
		this.localDiffPath = localDiffPath;
	}

	/** Sets the diff file; null closes the diff. */
	public void setDiffFile(String path) {
		diffVersions = null;
		diffVersion = null;
		diffPath = path;
		localDiffPath = path;
	}

	public String getCadFile() {
		return cadFile;
	}

	/** The server file name of the main file (0) or the diff file (1). */
	public String getFileName(int which) {
		return which == 0 ? url : diffPath;
	}

	public String getGiFileName() {
		return giFileName;
	}

	public String getDefaultGiFileName() {
		return defaultGiFileName;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public void setDiffFileId(String diffFileId) {
		this.diffFileId = diffFileId;
	}

	public void setDiffFileType(String diffFileType) {
		this.diffFileType = diffFileType;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public String getDiffVersion() {
		return diffVersion;
	}

	public void setDiffVersion(String diffVersion) {
		this.diffVersion = diffVersion;
	}

	/** Version name to VersionListItem; null when there is no choice. */
	public Map getFileVersions() {
		return fileVersions;
	}

	public Map getDiffVersions() {
		return diffVersions;
	}

	public String getDiffSource() {
		return diffSource;
	}

	/**
	 * Base query for the main file: file=name, then pageno=n when the page number is known, and
	 * version=v when the file has versions to choose from.
	 */
	public String getFileSpecUrl() {
		return "file=" + urlEncode(url) + (pageNumber != null ? "&pageno=" + pageNumber : "")
			+ (fileVersions != null && fileVersion != null ? "&version=" + urlEncode(fileVersion) : "");
	}

	public String getDiffFileSpecUrl() {
		return "file=" + urlEncode(diffPath) + (diffPageNumber != null ? "&pageno=" + diffPageNumber : "")
			+ (diffVersions != null && diffVersion != null ? "&version=" + urlEncode(diffVersion) : "");
	}

	/** True once the server has opened the file and given it an id. */
	public boolean hasFileSpec() {
		return fileId != null;
	}

	/**
	 * Base query for the page image: the file spec, the diff file while it is shown, the page's
	 * rotation and mirroring, and in a reader spread the facing page (and its file when it is
	 * another one).
	 */
	public String buildImageUrl(int orientation, Vector pages) {
		StringBuffer sb = new StringBuffer(getFileSpecUrl());
		if (isOpen()) {
			sb.append("&diff=" + urlEncode(diffPath));
			if (diffPageNumber != null) {
				sb.append("&diffpageno=" + diffPageNumber);
			}
			appendCompare(sb);
		}
		if (getRotation() != 0) {
			sb.append("&rotation=" + getRotation());
		}
		if (isMirrored()) {
			sb.append("&mirror=1");
		}
		if (isImposition(orientation)) {
			sb.append("&spread=" + getSpreadPartner());
			DocumentItem partner = getImpositionPartner(orientation, pages);
			if (partner != null && !partner.getIdentifier().equals(getIdentifier())) {
				sb.append("&spreadfile=" + urlEncode(partner.getUrl()));
			}
		}
		return sb.toString();
	}

	/**
	 * The diff's version, its own turning and its alignment: rotation steps, mirror, invert, the
	 * corner or centre it is aligned by, from the trim box, the offset and the picked align point
	 * (mm), and the distortion compensation.
	 */
	private void appendCompare(StringBuffer sb) {
		sb.append(diffVersions != null && diffVersion != null ? "&diffversion=" + urlEncode(diffVersion) : "");
		sb.append(diffRotation != 0 ? "&drot=" + diffRotation : "").append(diffMirrored ? "&dmirror=1" : "");
		sb.append(diffInverted ? "&dinvert=1" : "").append(diffAlignMode > 0 ? "&dalign=" + diffAlignMode : "");
		sb.append(diffMargins ? "&dmargins=1" : "").append(distortion ? "&distortion=1" : "");
		if (diffOffset != null) {
			sb.append("&doffx=" + diffOffset.x + "&doffy=" + diffOffset.y);
		}
		if (alignPoint != null) {
			sb.append("&dalignx=" + alignPoint.x + "&daligny=" + alignPoint.y);
		}
	}

	public boolean isRemote() {
		return remote;
	}

	/** True when the page is bound to a file. */
	public boolean isLocked() {
		return url != null;
	}

	/** True when a diff is set and shown. */
	public boolean isOpen() {
		return hasDiff() && diffVisible;
	}

	/** True while the page's image information is known. */
	public boolean isLoaded() {
		return imageInfo != null;
	}

	/** A page bound to a file can be shown from the page list. */
	public boolean isViewable() {
		return isLocked();
	}

	public boolean isSelectable() {
		return false;
	}

	/** True while a diff is open: it can be switched, compared and aligned. */
	public boolean isEditable() {
		return isOpen();
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isUnviewed() {
		return false;
	}

	public boolean isFlagged() {
		return false;
	}

	public void reset() {
	}

	public void setLevelCode(Integer levelCode) {
		this.levelCode = levelCode;
	}

	public boolean hasDiff() {
		return diffPath != null || localDiffPath != null;
	}

	public boolean isDiffVisible() {
		return diffVisible;
	}

	public void setDiffVisible(boolean diffVisible) {
		this.diffVisible = diffVisible;
	}

	public Integer getDiffPageNumber() {
		return diffPageNumber;
	}

	public Integer getDiffPageCount() {
		return diffPageCount;
	}

	public void setDiffPageCount(int count) {
		diffPageCount = new Integer(count);
	}

	/** Sets the page of the diff file that is compared with this page. */
	public void setComparePage(int page) {
		diffPageNumber = new Integer(page);
	}

	public void setDiffMapped(boolean diffMapped) {
		this.diffMapped = diffMapped;
	}

	public boolean isMultiPage() {
		return pageCount != null && pageCount.intValue() > 1;
	}

	/** True once the diff has an offset or a picked align point. */
	public boolean hasAlignment() {
		return diffOffset != null || alignPoint != null;
	}

	/** Takes over the diff alignment of another page. */
	public void copyAlignmentFrom(DocumentItem other) {
		diffOffset = other.diffOffset != null ? new Point2D.Double(other.diffOffset.x, other.diffOffset.y) : null;
		alignPoint = other.alignPoint != null ? new Point2D.Double(other.alignPoint.x, other.alignPoint.y) : null;
		diffAlignMode = other.diffAlignMode;
		diffMargins = other.diffMargins;
		diffRotation = other.diffRotation;
		diffMirrored = other.diffMirrored;
	}

	public DoubleRect getPageBox() {
		return pageBox;
	}

	public DoubleRect getDiffPageBox() {
		return diffPageBox;
	}

	public void setPageBox(DoubleRect box, boolean b1, boolean b2) {
		pageBox = box;
	}

	public void setDiffPageBox(DoubleRect box, boolean b1, boolean b2) {
		diffPageBox = box;
	}

	public void setPageSize(Point2D.Double size) {
		pageSize = size;
	}

	public void setDiffPageSize(Point2D.Double size) {
		diffPageSize = size;
	}

	public void setImageInfo(RenderSettings info) {
		imageInfo = info;
	}

	public void clearImageInfo() {
		imageInfo = null;
	}

	public Point2D getVectorSize() {
		return vectorSize;
	}

	public String getVectorLayers() {
		return vectorLayers;
	}

	public String getVectorOptions() {
		return vectorOptions;
	}

	public double getVectorScale() {
		return vectorScale;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int number) {
		pageNumber = new Integer(number);
	}

	/** null when unknown. */
	public Integer getPageCount() {
		return pageCount;
	}

	/** A negative count means unknown. */
	public void setPageCount(int count) {
		pageCount = count < 0 ? null : new Integer(count);
	}

	public int getRotation() {
		return levelCode != null ? levelCode.intValue() % 4 : 0;
	}

	public void setRotation(int rotation) {
		levelCode = new Integer((rotation & 3) + (isMirrored() ? 4 : 0));
	}

	public boolean isMirrored() {
		return levelCode != null && levelCode.intValue() >= 4;
	}

	public void setMirrored(boolean mirrored) {
		levelCode = new Integer(getRotation() + (mirrored ? 4 : 0));
	}

	public int getDiffRotation() {
		return diffRotation;
	}

	public void setDiffRotation(int diffRotation) {
		this.diffRotation = diffRotation;
	}

	public boolean isDiffMirrored() {
		return diffMirrored;
	}

	public void setDiffMirrored(boolean diffMirrored) {
		this.diffMirrored = diffMirrored;
	}

	public boolean isDiffInverted() {
		return diffInverted;
	}

	public void setDiffInverted(boolean diffInverted) {
		this.diffInverted = diffInverted;
	}

	/** Margins of the main file: its crop rectangle, else the page box the server reports. */
	public DoubleRect getCropRect() {
		return cropRect != null ? cropRect : pageBox;
	}

	/** Margins of the diff file: its crop rectangle, else the diff's page box. */
	public DoubleRect getTrimRect() {
		return trimRect != null ? trimRect : diffPageBox;
	}

	public Point2D getAlignOffset() {
		return alignOffset;
	}

	public Point2D.Double getAlignPoint() {
		return alignPoint;
	}

	public void setAlignPoint(double x, double y) {
		alignPoint = new Point2D.Double(x, y);
	}

	public Point2D.Double getDiffAlignPoint() {
		return diffAlignPoint;
	}

	/** null means 100 %. */
	public Point2D.Double getScale() {
		return scale;
	}

	public Point2D.Double getDiffScale() {
		return diffScale;
	}

	public void setDistortion(boolean distortion) {
		this.distortion = distortion;
	}

	public boolean isDistortionOn() {
		return distortion;
	}

	/** True when the diff's page differs in size from this page. */
	public boolean supportsDistortion() {
		return hasDiff() && pageBox != null && diffPageBox != null
			&& (Math.abs(pageBox.getWidth() - diffPageBox.getWidth()) > 1e-6
				|| Math.abs(pageBox.getHeight() - diffPageBox.getHeight()) > 1e-6);
	}

	/**
	 * Takes another page of this page's file into its list of pages, which the two then share;
	 * false for a page of another file or outside the page count.
	 */
	public boolean addToPageList(DocumentItem member) {
		int count = pageCount != null ? pageCount.intValue() : 0;
		if (pageNumber == null || member.pageNumber == null || member.pageNumber.intValue() > count
			|| !getIdentifier().equals(member.getIdentifier())) {
			return false;
		}
		if (pageList == null) {
			pageList = new TileLevels(count, 1);
			pageList.setEntry(pageNumber.intValue(), this);
		}
		pageList.setEntry(member.pageNumber.intValue(), member);
		member.pageList = pageList;
		return true;
	}

	public TileLevels getPageList() {
		return pageList;
	}

	public boolean isPageListMember() {
		return pageList != null;
	}

	/** True once every page of the list is known. */
	public boolean isPageListLoaded() {
		return pageList != null && !pageList.entries.contains(null);
	}

	public boolean hasPages() {
		return pageNumber != null && pageCount != null;
	}

	/** In a reader spread the first page stands alone, so every even page starts a spread (side 1). */
	public int getSpreadStartSide(int orientation) {
		return orientation != 0 ? 1 : 0;
	}

	/**
	 * In a reader spread (orientation not 0) the first page stands alone and then every even page
	 * faces the odd page after it; true when this page has a facing page.
	 */
	public boolean isImposition(int orientation) {
		int partner = getSpreadPartner();
		return orientation != 0 && partner >= 1 && pageCount != null && partner <= pageCount.intValue();
	}

	/** The number of the page facing this one in a reader spread, 0 for the first page. */
	private int getSpreadPartner() {
		if (pageNumber == null || pageNumber.intValue() < 2) {
			return 0;
		}
		int n = pageNumber.intValue();
		return n % 2 == 0 ? n + 1 : n - 1;
	}

	/**
	 * The page of pages facing this one in a reader spread: the partner's number, in the same file
	 * or in this page's page list (a review document's pages are files of their own).
	 */
	public DocumentItem getImpositionPartner(int orientation, Vector pages) {
		if (!isImposition(orientation)) {
			return null;
		}
		for (int i = 0; i < pages.size(); i++) {
			DocumentItem page = (DocumentItem) pages.get(i);
			if (page.pageNumber != null && page.pageNumber.intValue() == getSpreadPartner()
				&& (page.getIdentifier().equals(getIdentifier()) || pageList != null && page.pageList == pageList)) {
				return page;
			}
		}
		return null;
	}

	/** What the file information gave this page (its file's url); null until it is read. */
	public Object getPartnerInfo() {
		return url;
	}

	/** Same file and same page number. */
	public boolean matches(DocumentItem other) {
		return other != null
			&& getIdentifier().equals(other.getIdentifier())
			&& (pageNumber == null ? other.pageNumber == null : pageNumber.equals(other.pageNumber));
	}

	/** True while the file information has not been read since the page changed. */
	public boolean needsDocumentInfo(boolean restart) {
		return modified;
	}

	/** Keeps the view's rotation, mirroring and annotation visibility while another page is shown. */
	public void storeState(CadDocument document) {
		stateStored = true;
		storedRotation = document.rotationSteps;
		storedMirrored = document.mirrored;
		storedFlipped = document.flippedVertical;
		storedAnnotationsHidden = document.annotationsHidden;
	}

	/** Gives the view back what storeState kept; a page never stored starts from its orientation. */
	public void restoreState(CadDocument document) {
		if (stateStored) {
			document.rotationSteps = storedRotation;
			document.mirrored = storedMirrored;
			document.flippedVertical = storedFlipped;
			document.annotationsHidden = storedAnnotationsHidden;
		} else {
			document.rotationSteps = getRotation();
			document.mirrored = isMirrored();
			document.flippedVertical = false;
			document.annotationsHidden = false;
		}
	}

	public void storeComponents(Vector components) {
		storedComponents = components;
	}

	public Vector getStoredComponents() {
		return storedComponents;
	}

	public void setHighlight(boolean enabled, Color fill, Color stroke) {
		highlightEnabled = enabled;
		highlightFill = fill;
		highlightStroke = stroke;
	}

	public void setHasAnnotations(boolean hasAnnotations) {
		this.hasAnnotations = hasAnnotations;
	}

	public Point2D.Double getCadOffset() {
		return cadOffset;
	}

	public Point2D.Double getDiffOffset() {
		return diffOffset;
	}

	/** Returns true when the offset changed. */
	public boolean setCadOffset(double x, double y) {
		if (cadOffset != null && cadOffset.x == x && cadOffset.y == y) {
			return false;
		}
		cadOffset = new Point2D.Double(x, y);
		return true;
	}

	/** Returns true when the offset changed. */
	public boolean setDiffOffset(double x, double y) {
		if (diffOffset != null && diffOffset.x == x && diffOffset.y == y) {
			return false;
		}
		diffOffset = new Point2D.Double(x, y);
		return true;
	}

	public int getCadAlignMode() {
		return cadAlignMode;
	}

	public void setCadAlignMode(int mode) {
		cadAlignMode = mode;
	}

	public int getDiffAlignMode() {
		return diffAlignMode;
	}

	public void setDiffAlignMode(int mode) {
		diffAlignMode = mode;
	}

	public boolean isCadMargins() {
		return cadMargins;
	}

	public void setCadMargins(boolean margins) {
		cadMargins = margins;
	}

	public boolean isDiffMargins() {
		return diffMargins;
	}

	public void setDiffMargins(boolean margins) {
		diffMargins = margins;
	}

	public Point2D.Double getDrawingSize() {
		return drawingSize;
	}

	public BufferedImage getImage() {
		return image;
	}

	public BufferedImage getOverlayImage() {
		return overlayImage;
	}

	/** A page bound to a file has a thumbnail: the icon cache asks the server for it (operation 16). */
	public boolean hasThumbnail() {
		return isLocked();
	}

	public boolean isAvailable() {
		return isLocked();
	}

	public String getIconKey() {
		return iconKey;
	}

	/** The thumbnail's key is the file and the page number (getKeySuffix). */
	public String getSourceKey() {
		return sourceKey != null ? sourceKey : url;
	}

	public String getDefaultKey() {
		return defaultKey;
	}

	public Integer getKeySuffix() {
		return keySuffix != null ? keySuffix : pageNumber;
	}

	public Icon getIcon() {
		return icon;
	}

	public Icon getDefaultIcon() {
		return defaultIcon;
	}

	public Icon getApprovalIcon() {
		return approvalIcon;
	}

	public String getApprovalToolTip() {
		return approvalToolTip;
	}

	public Icon getAnnotationIcon() {
		return annotationIcon;
	}

	/** null means the theme colour. */
	public Color getHeaderColor() {
		return headerColor;
	}

	/** Non-null while the page waits for approval. */
	public Object getPendingApproval() {
		return pendingApproval;
	}

	public String getApprovalState() {
		return approvalState;
	}

	public void setApprovalState(String approvalState) {
		this.approvalState = approvalState;
	}

	public String getApprovalComment() {
		return approvalComment;
	}

	public void setApprovalComment(String approvalComment) {
		this.approvalComment = approvalComment;
	}

	/**
	 * The page as tags, read back by the HtmlTokenizer constructor: what reopens the page (files,
	 * offset, orientation, margins). Unset values are left out. Page numbers, the file id and the
	 * other answers of the server are not written; they are asked for again when the page opens,
	 * so a multi-page file opens with all its pages.
	 */
	public String toXmlString() {
		StringBuffer sb = new StringBuffer();
		appendText(sb, "url", url);
		appendText(sb, "localpath", localPath);
		appendText(sb, "diff", diffPath);
		appendText(sb, "localdiff", localDiffPath);
		appendText(sb, "cad", cadFile);
		appendText(sb, "style", styleFile);
		if (offset != null) {
			sb.append("<offset><x>" + offset.x + "</x><y>" + offset.y + "</y></offset>");
		}
		if (levelCode != null) {
			sb.append("<orientation>" + levelCode + "</orientation>");
		}
		appendRange(sb, "crop", cropRect);
		appendRange(sb, "trim", trimRect);
		if (!diffVisible) {
			sb.append("<diffvisible>0</diffvisible>");
		}
		return sb.toString();
	}

	private static void appendText(StringBuffer sb, String tag, String value) {
		if (value != null) {
			sb.append("<" + tag + ">" + TextNode.escapeHtml(value) + "</" + tag + ">");
		}
	}

	/** As HtmlTokenizer.readRange reads it. */
	private static void appendRange(StringBuffer sb, String tag, DoubleRect r) {
		if (r != null) {
			sb.append("<" + tag + "><min><x>" + r.min.x + "</x><y>" + r.min.y + "</y></min>"
				+ "<max><x>" + r.max.x + "</x><y>" + r.max.y + "</y></max></" + tag + ">");
		}
	}
}
