package com.valvonex.bitmapview.client;

import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.UiUtil;

import java.awt.Container;
import java.awt.Frame;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JApplet;

/**
 *	DocumentSession is in charge of all communication
 *	with the image server.
 *	When instantiated a separate thread is created which keeps
 *	the server session alive.
 *
 *	The DocumentSession instance keeps a reference to the document
 *	so that approval state updates can be sent for it.
 *
 */
public final class DocumentSession
{
	public static String loginIdParam 	 = "loginid";
	public static String userIdParam 	 = "userid";
	public static String returnUrlParam = "returnurl";
	public static String queryStringParam = "querystring";

	//
	// Session specific data
	//
	private String baseUrl,sessionId,userId,loginId,returnUrl,queryString;

	ImageServerClient connection = null;
	private Frame frame = null;

	ApprovableDocumentPage document = null;

	//
	// Approal state data
	//
	private boolean multiState 	  = false;
	private boolean rootState 	  = true;
	private boolean readOnly 	  = false;
	private boolean passwordRequired = false;
	private boolean noStates 	  = false;

	public Vector appStates = new Vector(); // Array of KeyedLabel

	private Thread aliveThread = null;
	private boolean stopped;
	public boolean sessionLost;

	String lastError = "";
	ApprovalState currentState;

	// Password sent with the next approval state update,
	// cleared once it has been added to the request
	String pendingPassword;

	private boolean detached = false;



	/**
	 * The applet's topmost ancestor container must be a Frame, or this cast throws
	 * ClassCastException. The frame becomes the parent of the session-lost message box.
	 */
	public DocumentSession(final ImageServerClient conn, String path, String sid, String protocol, String host, int port, JApplet app)
	{
		sessionId = sid;
		connection = conn;

		Container cont = app;
		while(true)
		{
			Container parent = cont.getParent();
			if (parent == null) break;
			else cont = parent;
		}

		frame = (Frame)cont;

		String portStr = (port > 0) ? (":" + port) : "";
		baseUrl = protocol + "://" + host + portStr + "/" + path;

		userId = app.getParameter(userIdParam);
		loginId = app.getParameter(loginIdParam);
		returnUrl = app.getParameter(returnUrlParam);
		queryString = app.getParameter(queryStringParam);

		// Start with a "none" state that can be replaced with WC states
		//
		appStates.add(new KeyedLabel(null, Messages.getString("AppStateNone")));
		// currentState starts on the "none" label with an empty comment, so it is never null
		// before the first refreshStates call.
		currentState = new ApprovalState((KeyedLabel)appStates.get(0),"",false);

		stopped = false;
		sessionLost = false;

		//
		// Start session alive thread
		//
		aliveThread = new Thread()
		{
			public final void run()
			{
				setName("SessionAliveThread");

				int retryTime = 120;
				do
				{
					try
					{
						// Renew session after this number of seconds
						//
						Thread.sleep(retryTime * 1000);

						keepSessionAlive();
						lastError = "";
						retryTime = 120;
					}
					catch(ParseException pe)
					{
						if (Log.debug) Log.logMessage("Session alive returned false: " + pe.getMessage());
						sessionLost = true;
						UiUtil.showMessage(
							getFrame(DocumentSession.this),
							Messages.getString("WCSessionLostError"), Messages.getString("WCSessionLostTitle"),
							0
						);
						setStopped(DocumentSession.this, true);
					}
					catch(ThreadDeath death)
					{
						if (Log.debug) Log.logMessage("Session alive thread stopped!");
						throw death;
					}
					catch(Throwable t)
					{
						if (t instanceof InterruptedException)
						{
							setStopped(DocumentSession.this, true);
						}
						else
						{
							lastError = t.getMessage();
							if (Log.debug) Log.logMessage("Session alive thread failed with exception: " + t.toString());
							else System.out.println(t.toString());

							retryTime = Math.min(5, retryTime);
						}
					}
				}
				while(!isStopped(DocumentSession.this));
				// A null aliveThread together with a non-empty lastError makes later server calls
				// throw lastError instead of contacting the server.
				setAliveThread(DocumentSession.this, null);
			}
		};
		aliveThread.start();
	}

	public final void setDocument(ApprovableDocumentPage ip)
	{
		document = ip;
	}

	/**
	 * Returns without contacting the server once the session is lost. Throws the last alive-thread
	 * error after that thread has ended. A document must have been set, since its query parameters
	 * are appended.
	 */
	public final void updateApprovalState(String approvalState, String approvalComment, boolean allPages) throws Exception
	{
		// If the session has been lost, any attempt to contact the server should fail
		//
		if (sessionLost) return;

		if (aliveThread == null && lastError != null && lastError.length() > 0)
			// The session alive thread has stopped!
		{
			throw new ParseException(lastError);
		}

		StringBuffer url = new StringBuffer();
		url.append(baseUrl + "/updateapprovalstate.jsp");
		url.append(";jsessionid=" + sessionId);

		StringBuffer params = new StringBuffer();

		// If default comment, set as empty string
		//
		String defaultComment = Messages.getString("AppPromptForComment");
		// The localized comment prompt is the placeholder text, so it is sent as an empty comment.
		if (approvalComment != null && approvalComment.equals(defaultComment))
			approvalComment = "";

		params.append("approvalcomments=" + DocumentItem.urlEncode(approvalComment));
		if (approvalState != null)
			params.append("&approvalstatus=" + DocumentItem.urlEncode(approvalState));
		if (allPages)
			params.append("&allpages=1");
		params.append("&userid=" + userId);
		params.append("&loginid=" + loginId);
		params.append(document.getQueryParams());

		url.append("?");
		url.append(params);

		if (Log.debug) Log.logMessage(url.toString());

		try
		{
			// When a password is required and a state is being set, the request is sent as a form
			// POST. The pending password is used for one request only, so the next update sends an
			// empty password value unless a new one is set.
			if (passwordRequired && (approvalState != null))
			{
				StringBuffer pwBuf = new StringBuffer();
				pwBuf.append("validatepassword=1&password=");
				if (pendingPassword != null)
				{
					pwBuf.append(DocumentItem.urlEncode(pendingPassword));
					pendingPassword = null;
				}

				Reader status = ImageServerClient.postForm(url.toString(), pwBuf.toString());

				// Parse the resulting status if there was any
				//
				ImageStatusParser parser = new ImageStatusParser(status);
			}
			else
			{
				// This may throw an exception if something goes wrong
				//
				ImageStatusParser parser = connection.openSession(url.toString());
			}
		}
		catch(ParseException ipe)
		{
			// The server's invalid-identity marker becomes the localized logged-out message. Every
			// other parse error is rethrown unchanged.
			if (ipe.getMessage() != null
				&& ipe.getMessage().indexOf("[INVALID_IDENTITY_TAG]") != -1)
				throw new ParseException(Messages.getString("WCSessionLoggedOutAnnotations"));
			else
				throw ipe;
		}
	}

	/**
	 * The dirty flag is cleared only if the update returns normally. A lost session also returns
	 * normally, so the flag is cleared then too.
	 */
	public final void saveCurrentState() throws Exception
	{
		String approvalState = currentState.getTarget().key;
		String approvalComment = currentState.getComment();
		boolean allPages = currentState.isAllPages();

		updateApprovalState(approvalState, approvalComment, allPages);

		// Reset dirty flag
		//
		currentState.setDirty(false);
	}

	/**
	 * No lost-session or stopped checks are made here. Exceptions reach the alive thread, which
	 * decides between retrying and giving up.
	 */
	public final void keepSessionAlive() throws Exception
	{
		String url = baseUrl + "/sessionalive.jsp";
		url += (";jsessionid=" + sessionId);

		ImageStatusParser parser = connection.openSession(url);
	}

	public final void refreshStates() throws Exception
	{
		// If the session has been lost, any attempt to contact the server should fail
		//
		if (sessionLost) return;

		if (aliveThread == null && lastError != null && lastError.length() > 0)
			// The session alive thread has stopped!
		{
			throw new ParseException(lastError);
		}

		String url = baseUrl + "/getapprovalstate.jsp";
		url += (";jsessionid=" + sessionId);
		url += ("?userid=" + userId);
		url += ("&loginid=" + loginId);
		url += document.getQueryParams();

		if (Log.debug) Log.logMessage(url);

		ImageStatusParser st = connection.openSession(url);

		// The server's list replaces all labels, including the initial "none" entry.
		appStates.clear();
		appStates.addAll(st.approvalTypes);

		// The comment and dirty flag are reset on the existing state. If no server label matches
		// st.approvalState below, that previous state object stays current.
		currentState.setComment("");
		currentState.setDirty(false);
		
		// Set root/multistate
		//
		rootState 			= st.approvalHide;
		passwordRequired 	= st.validatePassword;
		this.readOnly 		= st.conditionalApproval;
		// Computed before any "none" label is added, so it reflects only the server's list.
		noStates 			= appStates.size() == 0;

		// Start with the state that is currently
		// selected in the server response
		//
		if (appStates.size() > 0)
		{
			multiState	= st.approvalEnabled;
		
			for(int i=0; i<appStates.size(); ++i)
				if (((KeyedLabel)appStates.get(i)).key.equals(st.approvalState))
				{
					currentState = new ApprovalState(
						(KeyedLabel)appStates.get(i),
						(st.approvalComment != null) ? st.approvalComment : "",
						false
					);
					break;
				}
		}
		else
		if (st.approvalComment != null && st.approvalComment.length() > 0)
		{
			// No states, but a comment was returned
			//
			multiState = false;
			KeyedLabel none = new KeyedLabel(null, Messages.getString("AppStateNone"));
			appStates.add(none);

			currentState = new ApprovalState(none, st.approvalComment, false);
		}
		else
		{
			multiState = false;
			KeyedLabel noneLabel = new KeyedLabel(null, Messages.getString("AppStateNone"));
			// Vector.add always returns true, so rootState ends up true on this branch.
			rootState = appStates.add(noneLabel);
		}
	}

	/**
	 * Load the url to refresh the document session properties.
	 *
	 * Do not call this method directly. Use one of the convenience methods listed instead.
	 *
	 * @param url				 URL to load
	 * @param additionalParams   Any additional params that needs to be added to the query
	 */
	private void loadDocumentUrl(String url, String additionalParams) throws Exception
	{
		// If the session has been lost, any attempt to contact the server should fail
		//
		if (sessionLost) return;

		if (aliveThread == null && lastError != null && lastError.length() > 0)
			// The session alive thread has stopped!
		{
			throw new ParseException(lastError);
		}

		StringBuffer url_buffer = new StringBuffer();
		url_buffer.append(url);
		url_buffer.append(";jsessionid=" + sessionId);
		url_buffer.append("?userid=" + userId);
		url_buffer.append("&loginid=" + loginId);
		url_buffer.append(document.getQueryParams());

		// Pass additionalParams without a leading '&'; one is added here.
		if (additionalParams != null)
			url_buffer.append("&" + additionalParams);

		if (Log.debug) Log.logMessage(url_buffer.toString());

		// Read response and parse
		//
		Reader in = ImageServerClient.openResponseReader(url_buffer.toString());
		try
		{
			HtmlTokenizer parser = new HtmlTokenizer(in);
			parseResponse(parser);
		}
		finally
		{
			in.close();
		}

		if (Log.debug)
		{
			boolean updated = !document.isUpToDate(false);
			Log.logMessage("ImageId " + document + " updated; up-to-date = " + updated);
		}
	}

	/**
	 * Retrieve document information for this session.
	 *
	 * Document information is set in the session document.
	 */
	public final void loadDocumentInfo() throws Exception
	{
		String doc_info_url = baseUrl + "/getdocumentinfo.jsp";
		loadDocumentUrl(doc_info_url, null);
		// Marked loaded only after the response parsed without throwing. findAnnotatedDocument
		// returns null until then.
		this.document.setLoaded(true);
	}

	public final void loadDocumentHistory() throws Exception
	{
		String doc_history_url = baseUrl + "/GetDocumentHistory.jsp";
		loadDocumentUrl(doc_history_url, "approvalinfo=1&annotationinfo=0&fulluserinfo=0");
	}

	/** The thumbnail of the page in the version whose image is source (the icon key); its own version for another key. */
	public final String getThumbnailUrl(ApprovableDocumentPage ip, String source)
	{
		StringBuffer url = new StringBuffer();
		url.append(baseUrl);
		url.append("/docgetthumbdata.jsp");
		url.append(";jsessionid=" + sessionId);
		url.append("?userid=" + userId);
		url.append("&loginid=" + loginId);
		url.append(ip.getQueryParams(source));

		return url.toString();
	}

	/**
	 * lastError is set before the interrupt, so once the thread clears aliveThread, later server
	 * calls throw the localized "stopped" message. The interrupt wakes the thread from its sleep.
	 * Does nothing once the thread has already ended.
	 */
	public final void stop()
	{
		// Stop alive thread and any further attempts to call server
		if (aliveThread != null)
		{
			lastError = Messages.getString("WCStopped");
			stopped = true;
			aliveThread.interrupt();
		}
	}

	public final String getDocumentName()
	{
		return document.getDocumentName();
	}

	public final String getReturnUrl()
	{
		return returnUrl;
	}

	public final String getQueryString()
	{
		return queryString;
	}

	public final boolean hasNextState()
	{
		return (rootState == false) || multiState;
	}

	public final boolean isLastState()
	{
		return ((rootState == false)&&(noStates==false)) || multiState;
	}

	public final boolean isReadOnly()
	{
		return readOnly;
	}

	public final boolean isPasswordRequired()
	{
		return passwordRequired;
	}

	public final boolean isMultiState()
	{
		return multiState;
	}

	public final boolean isDetached()
	{
		return detached;
	}

	public final void detach()
	{
		detached = true;
	}

	//
	// Returns false if any state other than the known document states is found.
	//
	public final boolean isSingleDocument()
	{
		for(int i=0; i<appStates.size(); ++i)
		{
			KeyedLabel label = (KeyedLabel)appStates.get(i);

			// Returns false at the first label whose key is none of the listed keys. A null or
			// "-1" key is tolerated only while the list holds more than one label. An empty list
			// returns true.
			if (!"00001_0000000002".equals(label.key)
				&& !"00001_0000000003".equals(label.key)
				&& !"00001_0000000005".equals(label.key)
				&& !"00001_0000000001".equals(label.key)
				&& !"00001_0000000004".equals(label.key)
				&& !"00001_0000000006".equals(label.key)
				&& !"00001_0000000007".equals(label.key)
				// Leave room for other root and "none-states"
				&& ((label.key != null && !"-1".equals(label.key))

				|| appStates.size() == 1)
				)
				return false;
		}
		return true;
	}

	/**
	 * Returns the first other page of the document's page list with the id "00001_0000000002".
	 */
	public final ApprovableDocumentPage findAnnotatedDocument()
	{
		// Returns null until loadDocumentInfo has completed. The session's own document is skipped
		// even if it carries the matching id.
		if (document == null || !document.isLoaded()) return null;

		Vector params = document.getCadDocument().pages;
		Enumeration e = params.elements();
		while(e.hasMoreElements())
		{
			Object p = e.nextElement();
			if (document.equals(p)) continue;
			if (p instanceof ApprovableDocumentPage)
			{
				if ("00001_0000000002".equals(((ApprovableDocumentPage)p).getDocumentId()))
					return (ApprovableDocumentPage)p;
			}
		}
		return null;
	}

	public final boolean hasState(String key)
	{
		for(int i=0; i<appStates.size(); ++i)
		{
			KeyedLabel label = (KeyedLabel)appStates.get(i);
			if (label.key == null ? key == null : label.key.equals(key)) return true;
		}
		return false;
	}

	/**
	 * Find the approval state with the given key.
	 */
	public final KeyedLabel findState(String key)
	{
		for(int i=0; i<appStates.size(); ++i)
		{
			KeyedLabel label = (KeyedLabel)appStates.get(i);
			if (label.key == null ? key == null : label.key.equals(key)) return label;
		}
		return null;
	}

	/**
	 * Token types other than end of input and tag are skipped by the trailing nextToken. After a
	 * tag is handled, skipTo(name) moves past its matching end tag.
	 */
	private void parseResponse(HtmlTokenizer in) throws Exception
	{
		in.nextToken();
		while(true)
		{
			switch(in.tokenType)
			{
				case 1: // End of input
					return;

				case 3: // Tag
					if (in.closing)
					{
						// Unknown closing tag
						//
						in.nextToken();
						continue;
					}

					String name = in.name;
					in.nextToken();
					if (name.equals("status"))
					{
						parseStatus(in);
					}
					else if (name.equals("document_info"))
					{
						document.parseDocumentInfo(in);
					}
					else if (name.equals("error"))
					{
						parseError(in);
					}
					in.skipTo(name);
					break;
			}
			in.nextToken();
		}
	}
	
	/**
	 * Parse status container.
	 */
	private void parseStatus(HtmlTokenizer in) throws Exception
	{
		// This will be set if the status value is 0
		//
		boolean okstatus = false;

		while(true)
		{
			switch(in.tokenType)
			{
				case 1: // End of input
					return;

				case 3: // Tag
					if (in.closing)
					{
						return;
					}

					String name = in.name;
					in.nextToken();

					if (name.equals("value"))
						okstatus = (in.readInt() == 0);
					else
					if (name.equals("message"))
					{
						if (okstatus == false)
						{
							throw new ParseException(in.readText());
						}
					}
					else
					if (name.equals("page"))
					{
						// If this is a multi-page page document,
						// this element should appear many times
						//
						document.parsePage(in);
					}
					else
					if (name.equals("document_info"))
					{
						document.parseDocumentInfo(in);
					}
					in.skipTo(name);
					break;
			}
			in.nextToken();
		}
	}

	/**
	 * A non-empty message takes priority over the code. When neither is present, the code stays at
	 * -1 and the method returns normally.
	 */
	private static void parseError(HtmlTokenizer in) throws Exception
	{
		int errorCode = -1;
		String errorMessage = null;

		while(true)
		{
			switch(in.tokenType)
			{
				case 1: // End of input
					break;

				case 3: // Tag
					if (in.closing)
					{
						break;
					}

					String name = in.name;
					in.nextToken();
					if (name.equals("code"))
					{
						errorCode = in.readInt();
					}
					else
					if (name.equals("message"))
					{
						errorMessage = in.readText();
					}
					in.skipTo(name);
					break;

				default:
					in.nextToken();
					continue;
			}

			// Evaluated after the first tag or the end of input
			//
			if (errorMessage != null && errorMessage.length() > 0)
				throw new ParseException(errorMessage);

			switch(errorCode)
			{
				case 1:
					throw new ParseException("GetDocumentHistory: User login failed");
				case 2:
					throw new ParseException("GetDocumentHistory: One or more required parameters not specified");
				case 5:
					throw new ParseException("GetDocumentHistory: Insufficient privileges");
				case 11:
					throw new ParseException("GetDocumentHistory: Specified project cannot be found");
				case 21:
					throw new ParseException("GetDocumentHistory: Specified document cannot be found");
				default:
					if (errorCode != -1) throw new ParseException("GetDocumentHistory: Unknown error: " + errorCode);
					else return;
			}
		}
	}
	
	/**
	 * These static accessors give the anonymous alive thread access to private fields.
	 */
	static Frame getFrame( DocumentSession x0 )
	{
		return x0.frame;
	}
	static boolean setStopped( DocumentSession s, boolean val )
	{
		return s.stopped = val;
	}
	static boolean isStopped( DocumentSession s )
	{
		return s.stopped;
	}
	static Thread setAliveThread( DocumentSession s, Thread t )
	{
		return s.aliveThread = t;
	}
}
