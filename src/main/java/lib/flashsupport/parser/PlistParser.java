/*
 * Reads an XML plist with a pull parser, recursing through readValue from the single value inside
 * the plist root. Each readValue call starts on a value's start tag and leaves the parser on its
 * end tag, which is what lets the dict and array loops call nextTag to reach either the next child
 * or their own closing tag. Anything after the root value is not read.
 */
package lib.flashsupport.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * 解析Apple XML格式的plist: dict为PlistDict, array为PlistArray, string为String,
 * integer为Long, real为Double, true/false为Boolean
 */
public class PlistParser {

    /**
     * @return plist根元素下的值
     */
    public static Object parse(InputStream in) throws PListException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration or the stream
            // itself.
            parser.setInput(in, null);
            int event = parser.next();
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            // A document with no start tag at all reaches END_DOCUMENT and fails here too.
            if (event != XmlPullParser.START_TAG || !"plist".equals(parser.getName())) {
                throw new PListException("no plist element");
            }
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                throw new PListException("empty plist");
            }
            return readValue(parser);
        } catch (XmlPullParserException | NumberFormatException e) {
            throw new PListException(e.getMessage());
        }
    }

    /**
     * 读取当前开始标签的值, 读完停在它的结束标签
     */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException, PListException {
        String name = parser.getName();
        switch (name) {
            case "dict":
                PlistDict dict = new PlistDict();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (!"key".equals(parser.getName())) {
                        throw new PListException("expected key, found " + parser.getName());
                    }
                    // nextText leaves the parser on the key's end tag, so the following nextTag
                    // must land on the value's start tag.
                    String key = parser.nextText();
                    if (parser.nextTag() != XmlPullParser.START_TAG) {
                        throw new PListException("no value for key " + key);
                    }
                    dict.put(key, readValue(parser));
                }
                return dict;
            case "array":
                PlistArray array = new PlistArray();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    array.add(readValue(parser));
                }
                return array;
            case "string":
                return parser.nextText();
            case "integer":
                // Text is trimmed first, so " 42 " becomes 42L.
                return Long.parseLong(parser.nextText().trim());
            case "real":
                return Double.parseDouble(parser.nextText().trim());
            case "true":
            case "false":
                // true and false carry no content; nextTag moves to their end tag to keep the
                // position rule.
                parser.nextTag();
                return "true".equals(name);
            default:
                throw new PListException("unsupported element " + name);
        }
    }
}
