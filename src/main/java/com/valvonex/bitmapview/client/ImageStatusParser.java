package com.valvonex.bitmapview.client;

import com.valvonex.bitmapview.client.xml.SvgParser;
import com.valvonex.bitmapview.client.xml.VectorResult;
import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.ParseException;

import java.awt.geom.Point2D;
import java.io.Reader;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads one answer of the server. Every element of the answer fills its own field, so the same
 * class serves all operations. A status element whose value is not 0 throws ParseException with
 * the message of the answer.
 */
public final class ImageStatusParser
{
	// server info (18)
	int flags;
	int version;

	// login (6)
	int userId;
	String userName;
	boolean showAnnotations = true, showApproval = true, showCompare = true;

	// settings (7): settings by id, and read-only configuration values by id
	HashMap intSettings = new HashMap();
	HashMap charSettings = new HashMap();
	Vector mruStack;
	HashMap intConfig;
	HashMap charConfig;

	// approval state of the review session
	Vector approvalTypes = new Vector(); // KeyedLabel
	String approvalState;
	String approvalComment;
	boolean approvalHide, validatePassword, conditionalApproval, approvalEnabled;

	// preview (10, 16)
	String previewFile;
	boolean previewCanceled;
	int previewQuality;
	ImageView previewBitmap;

	// image parameters (5)
	RenderSettings imageInfo = new RenderSettings();
	DoubleRect pageBox, diffPageBox;
	Point2D.Double pageSize, diffPageSize;
	int layout;
	Point2D.Double offset;
	Point2D.Double alignPoint;
	boolean hasAnnotations, hasAltAnnotations;
	String cadFile;
	VectorResult documentXml;

	// image info (9): measured values and screens by channel number, picked point
	HashMap measureValues;
	HashMap measureExtra;
	HashMap screenValues;
	Point2D.Double pickOffset;

	// file info (15)
	DocumentItem fileInfo;

	// collaboration (1)
	Vector collaborators;
	boolean imageViewFound;
	int imageViewId;
	ViewState parameterView;
	boolean annotationModified;
	String selectedAnnotation;
	// collaborations on the image (3): SessionInfo entries
	Vector sessions;

	/**
	 * An empty answer.
	 */
	ImageStatusParser()
	{
	}

	/**
	 * Reads the whole answer.
	 */
	ImageStatusParser(Reader in) throws Exception
	{
		this(in, null);
	}

	/**
	 * Reads the whole answer. The channels are those of the document; a view state in the answer
	 * is read against them.
	 */
	ImageStatusParser(Reader in, Vector channels) throws Exception
	{
		try
		{
			HtmlTokenizer tk = new HtmlTokenizer(in);
			tk.nextToken();
			readElements(tk, channels);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Reads elements up to the closing tag of the enclosing element or the end of input. The
	 * status check is made there, so value and message may come in either order.
	 */
	private void readElements(HtmlTokenizer tk, Vector channels) throws Exception
	{
		int value = 0;
		String message = null;
		for (;;)
		{
			switch (tk.tokenType)
			{
			case 1: // end of input
				if (value != 0) throw new ParseException(message);
				return;
			case 3: // tag
				if (tk.closing)
				{
					if (value != 0) throw new ParseException(message);
					return;
				}
				String name = tk.name;
				tk.nextToken();
				if (name.equals("value")) value = tk.readInt();
				else if (name.equals("message")) message = tk.readText();
				else if (name.equals("status") || name.equals("settings")) readElements(tk, channels);
				else if (name.equals("version")) version = tk.readInt();
				else if (name.equals("flags")) flags = tk.readInt();
				else if (name.equals("userid")) userId = tk.readInt();
				else if (name.equals("username")) userName = tk.readText();
				else if (name.equals("useroptions")) readUserOptions(tk);
				else if (name.equals("settingint")) readSetting(tk, intSettings, true);
				else if (name.equals("settingchar")) readSetting(tk, charSettings, false);
				else if (name.equals("configint"))
				{
					if (intConfig == null) intConfig = new HashMap();
					readSetting(tk, intConfig, true);
				}
				else if (name.equals("configchar"))
				{
					if (charConfig == null) charConfig = new HashMap();
					readSetting(tk, charConfig, false);
				}
				else if (name.equals("approvalstates")) readApprovalStates(tk);
				else if (name.equals("approvalstate")) approvalState = tk.readText();
				else if (name.equals("approvalcomment")) approvalComment = tk.readText();
				else if (name.equals("approvalhide")) approvalHide = tk.readInt() != 0;
				else if (name.equals("validatepassword")) validatePassword = tk.readInt() != 0;
				else if (name.equals("conditionalapproval")) conditionalApproval = tk.readInt() != 0;
				else if (name.equals("approvalenabled")) approvalEnabled = tk.readInt() != 0;
				else if (name.equals("previewfile")) previewFile = tk.readText();
				else if (name.equals("imageinfo"))
				{
					// The components may come first; they are kept.
					Vector components = imageInfo.channels;
					imageInfo = new RenderSettings(null, tk);
					imageInfo.channels = components;
				}
				else if (name.equals("components")) imageInfo.channels = readComponents(tk);
				else if (name.equals("layout")) layout = tk.readInt();
				else if (name.equals("pagebox")) pageBox = tk.readRange();
				else if (name.equals("diffpagebox")) diffPageBox = tk.readRange();
				else if (name.equals("pagesize")) pageSize = tk.readPoint();
				else if (name.equals("diffpagesize")) diffPageSize = tk.readPoint();
				else if (name.equals("offset")) offset = tk.readPoint();
				else if (name.equals("alignpoint")) alignPoint = tk.readPoint();
				else if (name.equals("annotations")) hasAnnotations = tk.readInt() != 0;
				else if (name.equals("altannotations")) hasAltAnnotations = tk.readInt() != 0;
				else if (name.equals("cadfile")) cadFile = tk.readText();
				else if (name.equals("measure"))
				{
					measureValues = new HashMap();
					readChannelValues(tk, measureValues, true);
				}
				else if (name.equals("screen"))
				{
					screenValues = new HashMap();
					readChannelValues(tk, screenValues, false);
				}
				else if (name.equals("pick")) pickOffset = tk.readPoint();
				else if (name.equals("fileinfo")) fileInfo = new DocumentItem(tk);
				else if (name.equals("collaborators")) readCollaborators(tk);
				else if (name.equals("sessions")) readSessions(tk);
				else if (name.equals("imageview"))
				{
					imageViewFound = true;
					parameterView = new ViewState(channels, tk);
				}
				else if (name.equals("imageviewid")) imageViewId = tk.readInt();
				else if (name.equals("annotationmodified")) annotationModified = tk.readInt() != 0;
				else if (name.equals("selected")) selectedAnnotation = tk.readText();
				tk.skipTo(name);
				break;
			}
			tk.nextToken();
		}
	}

	/**
	 * Reads the features the server allows: annotations, approval, compare (1 allowed, 0 not).
	 */
	private void readUserOptions(HtmlTokenizer tk) throws Exception
	{
		for (;;)
		{
			switch (tk.tokenType)
			{
			case 1:
				return;
			case 3:
				if (tk.closing) return;
				String name = tk.name;
				tk.nextToken();
				if (name.equals("annotations")) showAnnotations = tk.readInt() != 0;
				else if (name.equals("approval")) showApproval = tk.readInt() != 0;
				else if (name.equals("compare")) showCompare = tk.readInt() != 0;
				tk.skipTo(name);
				break;
			}
			tk.nextToken();
		}
	}

	/**
	 * Reads &lt;id&gt; and &lt;value&gt; into the map, the value as Integer or as String.
	 */
	private static void readSetting(HtmlTokenizer tk, HashMap map, boolean isInt) throws Exception
	{
		Integer id = null;
		Object value = null;
		for (;;)
		{
			switch (tk.tokenType)
			{
			case 1:
				if (id != null && value != null) map.put(id, value);
				return;
			case 3:
				if (tk.closing)
				{
					if (id != null && value != null) map.put(id, value);
					return;
				}
				String name = tk.name;
				tk.nextToken();
				if (name.equals("id")) id = new Integer(tk.readInt());
				else if (name.equals("value")) value = isInt ? (Object)new Integer(tk.readInt()) : tk.readText();
				tk.skipTo(name);
				break;
			}
			tk.nextToken();
		}
	}

	/**
	 * Reads the approval states, each a &lt;state&gt; with &lt;key&gt; and &lt;label&gt;.
	 */
	private void readApprovalStates(HtmlTokenizer tk) throws Exception
	{
		for (;;)
		{
			switch (tk.tokenType)
			{
			case 1:
				return;
			case 3:
				if (tk.closing) return;
				String name = tk.name;
				tk.nextToken();
				if (name.equals("state"))
				{
					String key = null, label = null;
					while (tk.tokenType != 1 && !(tk.tokenType == 3 && tk.closing))
					{
						if (tk.tokenType == 3)
						{
							String child = tk.name;
							tk.nextToken();
							if (child.equals("key")) key = tk.readText();
							else if (child.equals("label")) label = tk.readText();
							tk.skipTo(child);
						}
						tk.nextToken();
					}
					approvalTypes.add(new KeyedLabel(key, label));
				}
				tk.skipTo(name);
				break;
			}
			tk.nextToken();
		}
	}

	/**
	 * Reads the channels of the image, each a &lt;ch&gt; with &lt;fi&gt; number, &lt;ci&gt;
	 * order, &lt;n&gt; name, &lt;rgb&gt; color, &lt;o&gt; opaque, &lt;cm&gt; color mode and
	 * &lt;file&gt; path. The read values are also the base values of the channel.
	 */
	private static Vector readComponents(HtmlTokenizer tk) throws Exception
	{
		Vector components = new Vector();
		for (;;)
		{
			switch (tk.tokenType)
			{
			case 1:
				return components;
			case 3:
				if (tk.closing) return components;
				String name = tk.name;
				tk.nextToken();
				if (name.equals("ch"))
				{
					String label = null, file = null;
					int rgb = 0, mode = 0, number = 0, order = 0;
					boolean opaque = false;
					while (tk.tokenType != 1 && !(tk.tokenType == 3 && tk.closing))
					{
						if (tk.tokenType == 3)
						{
							String child = tk.name;
							tk.nextToken();
							if (child.equals("n")) label = tk.readText();
							else if (child.equals("rgb")) rgb = tk.readInt();
							else if (child.equals("o")) opaque = tk.readInt() != 0;
							else if (child.equals("cm")) mode = tk.readInt();
							else if (child.equals("fi")) number = tk.readInt();
							else if (child.equals("ci")) order = tk.readInt();
							else if (child.equals("file")) file = tk.readText();
							tk.skipTo(child);
						}
						tk.nextToken();
					}
					SpotColor sc = new SpotColor(label, rgb, opaque, mode);
					sc.number = number;
					sc.order2 = order;
					sc.filePath = file;
					components.add(sc);
				}
				tk.skipTo(name);
				break;
			}
			tk.nextToken();
		}
	}

	/**
	 * Reads one value per channel, each a &lt;ch&gt; with &lt;fi&gt; number and &lt;v&gt; value.
	 * Measured values are numbers (percent), with an optional &lt;p&gt; physical value that goes
	 * to measureExtra; screen values are text.
	 */
	private void readChannelValues(HtmlTokenizer tk, HashMap values, boolean numbers) throws Exception
	{
		for (;;)
		{
			switch (tk.tokenType)
			{
			case 1:
				return;
			case 3:
				if (tk.closing) return;
				String name = tk.name;
				tk.nextToken();
				if (name.equals("ch"))
				{
					Integer number = null;
					Object value = null;
					Double extra = null;
					while (tk.tokenType != 1 && !(tk.tokenType == 3 && tk.closing))
					{
						if (tk.tokenType == 3)
						{
							String child = tk.name;
							tk.nextToken();
							if (child.equals("fi")) number = new Integer(tk.readInt());
							else if (child.equals("v")) value = numbers ? (Object)new Double(tk.readDouble()) : tk.readText();
							else if (child.equals("p")) extra = new Double(tk.readDouble());
							tk.skipTo(child);
						}
						tk.nextToken();
					}
					if (number != null && value != null) values.put(number, value);
					if (number != null && extra != null)
					{
						if (measureExtra == null) measureExtra = new HashMap();
						measureExtra.put(number, extra);
					}
				}
				tk.skipTo(name);
				break;
			}
			tk.nextToken();
		}
	}

	/**
	 * Reads the names of the users who look at the same image, each a &lt;user&gt;.
	 */
	private void readCollaborators(HtmlTokenizer tk) throws Exception
	{
		collaborators = new Vector();
		for (;;)
		{
			switch (tk.tokenType)
			{
			case 1:
				return;
			case 3:
				if (tk.closing) return;
				String name = tk.name;
				tk.nextToken();
				if (name.equals("user")) collaborators.add(tk.readText());
				tk.skipTo(name);
				break;
			}
			tk.nextToken();
		}
	}

	/**
	 * Reads the collaborations on an image, each a &lt;session&gt; with its id, title, initiator
	 * and origin.
	 */
	private void readSessions(HtmlTokenizer tk) throws Exception
	{
		sessions = new Vector();
		for (;;)
		{
			switch (tk.tokenType)
			{
			case 1:
				return;
			case 3:
				if (tk.closing) return;
				String name = tk.name;
				tk.nextToken();
				if (name.equals("session"))
				{
					SessionInfo session = new SessionInfo();
					for (; tk.tokenType != 1 && !(tk.tokenType == 3 && tk.closing); tk.nextToken())
					{
						if (tk.tokenType != 3) continue;
						String field = tk.name;
						tk.nextToken();
						if (field.equals("id")) session.sessionId = tk.readInt();
						else if (field.equals("title")) session.title = tk.readText();
						else if (field.equals("initiator")) session.initiator = tk.readText();
						else if (field.equals("origin")) session.origin = tk.readText();
						tk.skipTo(field);
					}
					sessions.add(session);
				}
				tk.skipTo(name);
				break;
			}
			tk.nextToken();
		}
	}

	/**
	 * Reads the CAD file of the page (op 17, or the local file) into documentXml; without a CAD
	 * file there is none. The file's transform maps the unturned page to CAD coordinates, so the
	 * page's own rotation and mirroring, which the server has applied to the image, are taken
	 * back first. A file that does not parse throws and leaves no documentXml.
	 */
	final void readVectorData(ClientBase server, String layers, String options, double scale, int rotation, boolean mirrored, boolean locked) throws Exception
	{
		documentXml = null;
		if (cadFile == null) return;
		SvgParser handler = new SvgParser();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.newSAXParser().parse(server.getCadInputSource(cadFile), handler);
		VectorResult result = handler.model;
		if (rotation != 0 || mirrored)
		{
			boolean turned = rotation % 2 != 0;
			result.transform.concatenate(ViewHost.ImageState.getPageTransform(rotation, mirrored,
				turned ? imageInfo.height : imageInfo.width, turned ? imageInfo.width : imageInfo.height).createInverse());
		}
		result.collectClasses();
		documentXml = result;
	}
}
