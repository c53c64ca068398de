package com.valvonex.libndy;

//a convenience class for name/value pairs within tags


public final class HtmlAttribute {


public String name;
public String value;


/**
 * value is null when the attribute had no '='; only the value is unescaped.
 */
public HtmlAttribute(HtmlTokenizer outer, String name, String value) {
	this.name = name;
	this.value = value;
}



} //HtmlAttribute
