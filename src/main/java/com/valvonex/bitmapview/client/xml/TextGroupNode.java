package com.valvonex.bitmapview.client.xml;

/**
 * Groups texts while parsing. SvgParser moves its texts to the group's parent at the end tag and
 * drops the group itself.
 */
final class TextGroupNode extends XmlNode
{
}
