/*
 * Checks that concat joins its two strings in order and writes a null as "null". It also checks
 * that appendPositionDescription adds the parser's position and then the suffix to the given
 * builder, and returns the builder's full text.
 */
package app.text;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void joinsInOrderAndKeepsEarlierContent() throws Exception {
        assertEquals("Irongamma", StringUtils.concat("Iron", "gamma"));
        assertEquals("nullgamma", StringUtils.concat(null, "gamma"));

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<a>\n<b/></a>"));
        // After two nextTag calls the parser stands on the empty b element on the second line, so
        // it has a position to describe.
        parser.nextTag();
        parser.nextTag();
        StringBuilder sb = StringUtils.newBuilder("at ");
        String text = StringUtils.appendPositionDescription(parser, sb, "!");
        assertEquals("at " + parser.getPositionDescription() + "!", text);
        assertEquals(text, sb.toString());
    }
}
