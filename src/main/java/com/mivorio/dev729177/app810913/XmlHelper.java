/*
 * Helpers for XmlPullParser: reading an element's text, and finding an attribute's value by a
 * case-insensitive name.
 */
package com.mivorio.dev729177.app810913;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlHelper {
    public static String readText(XmlPullParser xpp) throws IOException, XmlPullParserException {
        String content = xpp.nextText();
        // If nextText did not stop on an END_TAG, nextTag advances the parser to the next tag.
        if (xpp.getEventType() != XmlPullParser.END_TAG) {
            xpp.nextTag();
        }
        return content;
    }
    
    public static String findAttribute(XmlPullParser xpp, String name) {
        String ret = "";
        // An empty name or no match returns an empty string; when several attributes match, the
        // first one wins.
        if (!"".equals(name)) {
            int count = xpp.getAttributeCount();
            for (int i = 0; i < count; i++) {
                if (name.equalsIgnoreCase(xpp.getAttributeName(i))) {
                    return xpp.getAttributeValue(i);
                }
            }
        }
        return ret;
    }
}
