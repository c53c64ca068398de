/*
 * Splits a string into the pieces between one delimiter character, in order, so "a,,b" gives "a",
 * "", "b" and a trailing delimiter adds no empty piece.
 */
package com.valvonex.libndy;

import java.util.Enumeration;

public final class DelimitedEnumeration implements Enumeration {


private String source;
private char delimiter;
private int position = 0;



public final Object nextElement() {
	int p;
	String answer;
	if ((p = source.indexOf(delimiter, position)) == -1) p = source.length();
	// Past the end, as when position reaches 4 after "a,b", null is returned.
	if (p < position) return null;
	answer = source.substring(position, p);
	position = p + 1;
	return answer;
}



public final boolean hasMoreElements() {
	return position < source.length();
}



public DelimitedEnumeration(String source, char delimiter) {
	this.source = source;
	this.delimiter = delimiter;
}



} //DelimitedEnumeration
