package com.valvonex.libndy;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Reader;

import javax.swing.text.SimpleAttributeSet;

/**
An HtmlTokenizer delivers tokens one at a time from a Reader.
*/


public final class HtmlTokenizer {


private int entityLevel = 2;  //entities in text are decoded when above 1


// token types

public static final int END_TYPE = 1;
public static final int TEXT_TYPE = 2;
public static final int TAG_TYPE = 3;
public static final int NEWLINE_TYPE = 4;
public static final int SPACE_TYPE = 5;
public static final int COMMENT_TYPE = 6;

public static final int FIRST_KIND = 1;
public static final int SECOND_KIND = 2;
public static final int THIRD_KIND = 3;

public static final String COMMENT_START = "<!--";
public static final String COMMENT_END = "-->";


// source

 Reader reader;
/**
 * Next unread character, or -1 at end of input.
 */
private int lookahead;

// token

public int tokenType = 0;
public int declType;
public boolean closing;

public StringBuffer token = new StringBuffer(64);

/**
 * Only plain tags set this; comments, <?...> and very short tags leave the previous value.
 */
public String name; //without slashes or special characters, in lower case

private int pos; //scan position within the current tag token


public HtmlTokenizer(Reader reader) throws IOException {
	this.reader = reader;
	lookahead = reader.read();
} //constructor



private char tokenChar(int i) {
	return (i < token.length()) ? token.charAt(i) : 0;
}



private void skipToQuote() {
	char c;
	while (true) {
		if ((c = tokenChar(pos)) == 0) return;
		if (c == '"') return;
		pos++;
	} //perpetual search for end of quote
} //skipToQuote



private void skipWord() {
/* Advances the token position to the end of the current word.  This
is useful for advancing to the next full word, given a partially obtained
word.  We are assuming we have a valid attribute name or value.
*/
	char c;
	// A later '/' ends the word only right before '>', so "br/" yields "br" and a lone "/"
	// is a word.
	int kind = FIRST_KIND;
	for (;;) { //scanning to end of word
		c = tokenChar(pos);
		switch (c) {
			case 0:
			case '\t':
			case '\r':
			case '\n':
			case ' ':
				return;
			case '/':
				if (kind != FIRST_KIND && tokenChar(pos + 1) == '>') return;
				pos++;
				break;
			case '>':
				return;
			// Quoted text, spaces included, stays in one word; the fall-through steps past the
			// closing quote.
			case '"':
				pos++;
				skipToQuote();
				if (tokenChar(pos) == 0) break;
			default:
				pos++;
				break;
		} //switch
		kind = SECOND_KIND;
	} //for all characters
} //skipWord



private StringBuffer readRawAttribute() {
/* Returns the next word in the token, limited to readable characters and double
quoted strings.  White space is ignored.  A quote without a matching endquote
will return the rest of the token.
*/
	char c;
	int ps;
	for (;;) { //skipping leading white space
		c = tokenChar(pos);
		if (c != '\t' && c != '\n' && c != '\r' && c != ' ') break;
		pos++;
	} //for white space
	ps = pos;
	skipWord();
	return new StringBuffer(token.substring(ps, pos));
} //readRawAttribute



public static String unescape(String s) {
/* Unescape the given string.  Convert hex and decimal unicode values to a
character, and the amp, quot, apos, lt and gt entities to their literal
characters.  Unknown entities become '?'.
*/
	StringBuffer sb = new StringBuffer(s);
	StringBuffer entity;
	char c;
	int i = 0, j;
	StringBuffer result = new StringBuffer();
	while (i < sb.length()) {
		c = sb.charAt(i++);
		if (c != '&' || i >= sb.length()) {
			result.append(c);
			continue;
		}
		j = i;
		while (j < sb.length() && sb.charAt(j) != ';') {
			j++;
		}
		// Without a following ';' the '&' is kept and scanning resumes right after it.
		if (j == sb.length()) {
			result.append('&');
			continue;
		}
		entity = new StringBuffer(sb.substring(i, j));
		i = j + 1;
		// Both "#65" and "#x41" give 'A'; only lowercase x means hex, and a malformed number
		// throws NumberFormatException.
		if (entity.length() > 0 && entity.charAt(0) == '#') {
			if (entity.charAt(1) == 'x') {
				result.append((char)Integer.parseInt(entity.substring(2), 16));
			} else {
				result.append((char) Integer.parseInt(entity.substring(1)));
			}
		} else if (entity.toString().equals("amp")) {
			result.append('&');
		} else if (entity.toString().equals("quot")) {
			result.append('"');
		} else if (entity.toString().equals("apos")) {
			result.append('\'');
		} else if (entity.toString().equals("lt")) {
			result.append('<');
		} else if (entity.toString().equals("gt")) {
			result.append('>');
		} else { //unknown entity
			result.append('?');
		} //if various entities
	} //for all characters
	return result.toString();
} //String unescape(String)



private HtmlAttribute readAttribute() {
/* Reads one name-value pair and returns it as an HtmlAttribute.  If there are
no more attributes, then null is returned.  Double quotes around the value are
removed and the value is unescaped.
*/
	StringBuffer sb = readRawAttribute();
	int len = sb.length();
	if (len == 0) return null; //end of attributes
	for (int i = 0; i < len; i++) {
		if (sb.charAt(i) != '=') continue;
		String name = sb.substring(0, i).toString();
		// A value starting with a quote loses its first and last characters, so title="a b" gives
		// a b.
		String value = ((i + 1 < len && sb.charAt(i + 1) == '"')
			? sb.substring(i + 2, len - 1)
			: sb.substring(i + 1, len)
		).toString();
		return new HtmlAttribute(this, name, unescape(value));
	}
	return new HtmlAttribute(this, sb.toString(), null); //no value
} //readAttribute



/**
 * Continues from pos, so call it while the tag is current. A bare "/", as in <br />, marks it
 * self-closing.
 */
public final SimpleAttributeSet readAttributes() {
	SimpleAttributeSet attributes = new SimpleAttributeSet();
	HtmlAttribute attribute;
	while ((attribute = readAttribute()) != null) {
		if (attribute.name.equals("/")) {
			closing = true;
			break;
		}
		attributes.addAttribute(attribute.name, attribute.value);
	} //for all attributes
	return attributes;
} //readAttributes






	

public final void skipTo(String endName) throws IOException {
/* Skips tokens until the closing tag named endName, or the end of input.

  * endName = null .. the current tag's name is used, and the current token is
    skipped first.
  * Nested opening tags are skipped to their own ends recursively.

Text and other token types are ignored.  The resulting token will be the closing
tag, or no token at all, if the EOF is detected; a self-closing or <?...> tag
is its own end and stays current.
*/
	if (endName == null) {
		if (declType != SECOND_KIND || token.toString().endsWith("/>")) return;
		endName = name;
		nextToken(); //skip current token
	} //if early beginning
	// Each nested opening tag is skipped with its contents, so a nested same-name tag cannot end
	// the search.
	for (;;) {
		switch (tokenType) {
			case END_TYPE:
				return;
			case TAG_TYPE:
				if (closing) {
					if (name.equals(endName)) return;
				} else {
					skipTo(null);
				} //if closing
				break;
		} //switch token type
		nextToken();
	} //for all tokens, one by one
} //skipTo



final public String readText() throws IOException {
/* Returns the contents of the current tag, without the actual tag tokens
themselves.  After this method ends, the current token will be the closing tag
of the current, and if an closing tag occurs without a matching opening tag, then
it will be the closing tag.
*/
	StringBuffer text = new StringBuffer();
	// Starts after the opening tag; nested elements are dropped with their text, and any closing
	// tag ends it.
	for (;;) {
		switch (tokenType) {
			case END_TYPE:
				return text.toString();
			case TAG_TYPE:
				if (closing) return text.toString();
				skipTo(null);
				break;
			case TEXT_TYPE:
			case NEWLINE_TYPE:
			case SPACE_TYPE:
				text.append(token.toString());
				break;
		} //switch token type
		nextToken();
	} //for all tokens, one by one
} //readText






/**
 * readText keeps surrounding spaces and newlines, which Integer.parseInt rejects with
 * NumberFormatException; Double.parseDouble trims them.
 */
final public int readInt() throws IOException {
/* Returns the integer value of the current tag.  The current token after the
call will be the closing tag, if matched properly, or the EOF, if not.
*/
	return Integer.parseInt(readText());
}



final public long readLong() throws IOException {
	return Long.parseLong(readText());
}



final public double readDouble() throws IOException {
	return Double.parseDouble(readText());
}



/**
 * <x>1.5</x><y>2</y></p> gives (1.5, 2); missing coordinates stay 0, unknown children are skipped.
 */
final public Point2D.Double readPoint() throws IOException {
	String n;
	Point2D.Double answer = new Point2D.Double(0, 0);
	while (true) {
		switch (tokenType) {
			case END_TYPE:
				return answer;
			case TAG_TYPE:
				if (closing) return answer;
				n = name;
				nextToken();
				if (n.equals("x")) {
					answer.x = readDouble();
				} else if (n.equals("y")) {
					answer.y = readDouble();
				}
				// For x and y the closing tag is already current, so this returns at once.
				skipTo(n);
				break;
		}
		nextToken();
	}
}


final public DoubleRect readRange() throws IOException {
	String n;
	DoubleRect answer = new DoubleRect();
	while (true) {
		switch (tokenType) {
			case END_TYPE:
				return answer;
			case TAG_TYPE:
				if (closing) return answer;
				n = name;
				nextToken();
				if (n.equals("min")) {
					answer.min = readPoint();
				} else if (n.equals("max")) {
					answer.max = readPoint();
				}
				skipTo(n);
				break;
		}
		nextToken();
	}
}



private void parseDeclaration() {
// reads the kind and the lower case name of a <...> tag token
	closing = false;
	// Covers "<>" and a lone "<" cut off by end of input.
	if (token.length() < 3) { //<>
		declType = THIRD_KIND;
		return;
	}
	pos = 1;
	switch (token.charAt(pos)) {
		case '/': //closing
			closing = true;
			pos = 2;
			break;
		case '?': //special
			declType = FIRST_KIND;
			return;
	}
	// Stops at whitespace, '>' or a non-leading '/' before '>', so "<BR/>" yields "br"; pos stays after the
	// name for readAttributes.
	name = readRawAttribute().toString().toLowerCase();
	declType = SECOND_KIND;
} //parseDeclaration



private char readEntity() throws IOException {
// Reads an entity following '&' and returns its character, or 0 if unknown.
	StringBuffer entity = new StringBuffer();
	String end = "";
	for (;;) {
		// The first read drops the '&'; a ';' is consumed, any other stopping character stays in
		// lookahead.
		if ((lookahead = reader.read()) == -1) break;
		if (lookahead == ';') {
			lookahead = reader.read();
			end = ";";
			break;
		}
		if (!Character.isLetterOrDigit((char)lookahead)
			&& lookahead != '#'
		) {
				break;
		}
		entity.append((char)lookahead);
	} //search for end of entity
	// Matching ignores case, so "#X41" is hex too; an unknown name, or a lone '&', is put into the
	// text as it was written and 0 is returned.
	String stringedEntity = entity.toString().toLowerCase();
	if (stringedEntity.equals("amp")) return '&';
	if (stringedEntity.equals("gt")) return '>';
	if (stringedEntity.equals("lt")) return '<';
	if (stringedEntity.equals("quot")) return '"';
	if (stringedEntity.equals("apos")) return '\'';
	if (stringedEntity.length() > 1 && stringedEntity.charAt(0) == '#') {
		if (stringedEntity.charAt(1) == 'x') {
			return (char)Integer.parseInt(stringedEntity.substring(2), 16);
		} else {
			return (char)Integer.parseInt(stringedEntity.substring(1));
		}
	}
	token.append('&').append(entity).append(end);
	return 0;
} //readEntity



public final boolean nextToken() throws IOException {
/* Reads one token from the reader, filling up the variables tokenType and
token appropriately.  Uses the last character read as a lookahead character
for when a second character must be known before continuing.  Slices the input
into tags, comments, newlines, spaces and text.  Returns false at the end of
input.
*/
	char c;
	token.delete(0, token.length());
	switch (lookahead) {
		case -1:
			tokenType = END_TYPE;
			return false;
		case '\n':
		case '\r':
			tokenType = NEWLINE_TYPE;
			token.append((char)lookahead);
			lookahead = reader.read();
			// \r\n is one token; \n\r gives two.
			if (token.charAt(0) == '\r' && lookahead == '\n') {  //Windows
				token.append((char)lookahead);
				lookahead = reader.read();
			}
			break;
		case ' ':
			tokenType = SPACE_TYPE;
			while (lookahead == ' ') {
				token.append((char)lookahead);
				lookahead = reader.read();
			}
			break;
		case '<': //<...>
			tokenType = TAG_TYPE;
			token.append((char)lookahead);
			// A '>' inside quotes still ends a tag. After "<!--" only a trailing "-->" ends the
			// token.
			while (true) {
				lookahead = reader.read();
				if (lookahead == -1) break;
				token.append((char)lookahead);
				if (token.length() == COMMENT_START.length()
					&& token.indexOf(COMMENT_START) == 0
				) {
					tokenType = COMMENT_TYPE;
				} else
				if (lookahead == '>') {
					if (tokenType != COMMENT_TYPE) break;
					if (token.length() > COMMENT_END.length()
						&& token.lastIndexOf(COMMENT_END)
							== token.length() - COMMENT_END.length()
					) {
						closing = true;
						break;
					}
				}
			}
			lookahead = reader.read();
			if (tokenType != COMMENT_TYPE) parseDeclaration();
			break;
		default:
			tokenType = TEXT_TYPE;
			// Text runs end only at '<', a space or end of input; tabs and line breaks stay
			// inside.
			do {
				c = (char)lookahead;
				if (c == '&' && entityLevel > 1) {
					c = readEntity();
					if (c == 0) continue;
				} else {
					lookahead = reader.read();
				}
				token.append(c);
			} while (lookahead != -1 && lookahead != '<' && lookahead != ' ');
			break;
	}
	return true;
} //nextToken







} //HtmlTokenizer
