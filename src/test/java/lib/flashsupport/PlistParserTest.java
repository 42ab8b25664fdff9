/*
 * Parses an XML plist from a byte stream with PlistParser and walks the result through PlistDict
 * and PlistArray accessors. It checks nested dicts and arrays, strings, booleans, integers and
 * reals, and that a key left without a value is rejected.
 */
package lib.flashsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import lib.flashsupport.parser.PListException;
import lib.flashsupport.parser.PlistArray;
import lib.flashsupport.parser.PlistDict;
import lib.flashsupport.parser.PlistParser;

/**
 * The plist parser on an Apple XML plist shaped like a gift's sprite sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class PlistParserTest {
    /**
     * The root dict holds images, an array of one dict whose subimages holds two dicts, plus an
     * integer and a real; textureRect is kept as a string, not a rectangle.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n"
            + "<dict>\n"
            + "  <key>images</key>\n"
            + "  <array>\n"
            + "    <dict>\n"
            + "      <key>path</key><string>car.png</string>\n"
            + "      <key>subimages</key>\n"
            + "      <array>\n"
            + "        <dict>\n"
            + "          <key>name</key><string>car_0001.png</string>\n"
            + "          <key>textureRect</key><string>{{2,4},{30,40}}</string>\n"
            + "          <key>textureRotated</key><true/>\n"
            + "        </dict>\n"
            + "        <dict>\n"
            + "          <key>name</key><string>car_0002.png</string>\n"
            + "          <key>textureRotated</key><false/>\n"
            + "        </dict>\n"
            + "      </array>\n"
            + "    </dict>\n"
            + "  </array>\n"
            + "  <key>frames</key><integer>42</integer>\n"
            + "  <key>scale</key><real>1.5</real>\n"
            + "</dict>\n"
            + "</plist>\n";

    @Test
    public void parsesDictsArraysAndScalars() throws Exception {
        // parse hands back the root without its type, so it is cast to PlistDict.
        PlistDict root = (PlistDict) PlistParser.parse(new ByteArrayInputStream(PLIST.getBytes(StandardCharsets.UTF_8)));

        PlistArray images = root.getArray("images");
        assertEquals(1, images.size());
        PlistDict image = images.getDict(0);
        assertEquals("car.png", image.getString("path"));
        PlistArray subimages = image.getArray("subimages");
        assertEquals(2, subimages.size());
        assertEquals("car_0001.png", subimages.getDict(0).getString("name"));
        assertEquals("{{2,4},{30,40}}", subimages.getDict(0).getString("textureRect"));
        assertTrue(subimages.getDict(0).getBoolean("textureRotated"));
        // The second subimage has no textureRect; only its false boolean is checked.
        assertFalse(subimages.getDict(1).getBoolean("textureRotated"));
        // An integer comes back as a Long and a real as a Double, hence 42L and the cast.
        assertEquals(42L, root.get("frames"));
        assertEquals(1.5, (Double) root.get("scale"), 0.0);
    }

    @Test(expected = PListException.class)
    public void rejectsAKeyWithoutValue() throws Exception {
        // The dict ends right after key a, so the parser must throw PListException.
        PlistParser.parse(new ByteArrayInputStream("<plist><dict><key>a</key></dict></plist>".getBytes(StandardCharsets.UTF_8)));
    }
}
