/*
 * Abstract node of the tree; parse skips tokens until a non-closing type-3 token with declType 2,
 * builds the root Element from it, or returns null at type 1.
 */
package com.valvonex.libndy;

public abstract class Node
{

public Node ()
{
}

public abstract String toHtml ();
public abstract String appendHtml (StringBuffer sb, WrapState x);

public abstract String toText ();

public static Element parse (HtmlTokenizer tokenizer)
    throws Exception
{
    tokenizer.nextToken ();
    for (;;)
    {
	switch (tokenizer.tokenType)
	{
	    case 3 :
		if (!tokenizer.closing && tokenizer.declType == 2)
		{
		    return new Element (tokenizer);
		}
		break;
	    case 1 :
		return null;
	}
	tokenizer.nextToken ();
    }
}

}
