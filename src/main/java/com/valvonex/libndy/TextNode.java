package com.valvonex.libndy;

import java.io.IOException;

/**
 * A run of character data. text stays raw and is escaped only when HTML is produced.
 */
public final class TextNode extends Node
{
    public String text;

/**
 * Pour créer un noeud de texte à partir d'une chaîne
 */
public
    TextNode (String txt)
{
    text = txt;
}

/**
 * Pour créer un noeud de texte. Le texte provient du contenu du tokenizer
 * (du courant à la fin du bloc de texte).
 */
public
    TextNode (HtmlTokenizer tokenizer)
    throws IOException
{
    StringBuffer sb = new StringBuffer ();
    // Token types 2, 4 and 5 add their text. Types 1 and 3 stop the loop without being consumed,
    // so the caller sees that token next. Other types are skipped. If the current token is already
    // type 1 or 3, text is empty.
    for (;;)
    {
	switch (tokenizer.tokenType)
	{
	    case 1 :
	    case 3 :
		break;
	    case 2 :
	    case 4 :
	    case 5 :
		sb.append (tokenizer.token.toString ());
		break;
	}
	if (tokenizer.tokenType == 1) break;
	if (tokenizer.tokenType == 3) break;
	tokenizer.nextToken ();
    }
    text = sb.toString ();
}

/**
 * Each CR or LF becomes two spaces, so "a\r\nb" gives "a" plus four spaces plus "b". Walking
 * backwards keeps the indices still to visit valid while the buffer grows.
 */
public final String toText ()
{
    StringBuffer result = new StringBuffer (text);
    for (int i = result.length () - 1; i >= 0; i--)
    {
        switch (result.charAt (i))
        {
            case '\r':
            case '\n':	result.replace (i, i + 1, "  "); break;
	}
    }

    return result.toString ();
}

static public String escapeHtml (String str)
{
    return escapeHtml (null, str, false, null);
}

static public String escapeHtml (String str, boolean changeBlancs)
{
    return escapeHtml (null, str, changeBlancs, null);
}

static private String escapeHtml (StringBuffer sb, String str, WrapState x)
{
    return escapeHtml (sb, str, false, x);
}

/**
 * Escapes & < > and ", and turns characters above 127 into numeric references, e.g. 'é' (233)
 * gives "&#233;". When x is given, a <br> goes in once lineLength reaches maxWidth: after the last
 * whitespace if it lies inside the buffer, otherwise at the end.
 */
static private String escapeHtml (StringBuffer sb, String str,
				  boolean changeBlancs, WrapState x)
{
    // With a shared buffer, the whole buffer is returned, not just the text added here.
    if (sb == null) sb = new StringBuffer ();
    for (int i = 0; i < str.length (); i++)
    {
        char c = str.charAt (i);
	switch (c)
	{
	    case '&'  : sb.append ("&amp;"); break;
	    case '<'  : sb.append ("&lt;"); break;
	    case '>'  : sb.append ("&gt;"); break;
	    case '"'  : sb.append ("&quot;"); break;
	    case ' '  : sb.append (changeBlancs ? "&nbsp;" : " "); break;
            default   :
                if (c > 127)
                    sb.append(new String("&#"+((int) c)+";"));
                else
                    sb.append (c);
        }
        if (x != null)
        {
            if (Character.isWhitespace (c)) x.lastSpace = sb.length ();
            if (x.lineLength >= x.maxWidth)
            {
                if (x.lastSpace == -1 ||
                    x.lastSpace >= sb.length ())
                {
                    sb.append ("<br>");
            	    x.lineLength = 0;
                }
                else
                {
                    // lineLength is set before the insert, so it counts only what follows the
                    // break.
                    x.lineLength = sb.length () - x.lastSpace;
                    sb.insert (x.lastSpace, "<br>");
            	}
                x.lastSpace = -1;
            }
            else
            {
                if (Character.isWhitespace (c)) x.lastSpace = sb.length ();
                x.lineLength++;
            }
        }
    }
    return sb.toString ();
}

public final String toHtml ()
{
    return escapeHtml (text);
}

public final String appendHtml (StringBuffer sb, WrapState x)
{
    return escapeHtml (sb, text, x);
}

}
