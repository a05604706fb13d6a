/*
 * Small string helpers, including one that prefixes a message with an XML pull parser's current
 * position.
 */
package app.text;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils
{
    public static String concat(String str1, String str2) {
        return str1 + str2;
    }

    /**
     * Appends into the caller's builder, so its earlier contents stay in front and also appear in
     * the returned string.
     */
    public static String appendPositionDescription(XmlPullParser parser,
                                                   StringBuilder sb,
                                                   String str) {
        sb.append(parser.getPositionDescription());
        sb.append(str);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String init) {
        return new StringBuilder().append(init);
    }

}
