/*
 * Tests XMLHELPER's parsing against literal XML fed through an XmlPullParser. getOptions receives
 * a parser that has not yet been advanced and reads the whole option list. readEntry and
 * readLinkEntry receive a parser already placed on the entry's start tag, which parserAt sets up.
 */
package de.obretia.getsmart.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.obretia.getsmart.base.data.Link;
import de.obretia.getsmart.base.data.Option;
import de.obretia.getsmart.base.data.XMLHELPER;

import java.io.StringReader;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class XmlHelperTest {

    /**
     * Advances event by event until a START_TAG with the given name and leaves the parser there.
     * Because of the short-circuit, getName is only called on start tags, where it has a value.
     * The tag must occur in xml.
     */
    static XmlPullParser parserAt(String xml, String tag) throws Exception {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(xml));
        while (xpp.next() != XmlPullParser.START_TAG || !xpp.getName().equals(tag)) ;
        return xpp;
    }

    @Test
    public void parsesOptionList() throws Exception {
        // This parser is not advanced; getOptions gets it before the first event.
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        // The expectations below map status "Inaktiv" to isActive false and "Aktiv" to true. This
        // list uses a beschreibung element for the description, while the next test uses
        // description.
        xpp.setInput(new StringReader("<optionen><option><name>SMS 100</name><code>SMS100</code><status>Inaktiv</status>"
                + "<beschreibung>100 SMS</beschreibung></option><option><name>Internet</name><code>DATA1</code>"
                + "<status>Aktiv</status><beschreibung>1 GB</beschreibung></option></optionen>"));

        ArrayList<Option> options = XMLHELPER.getOptions(xpp);
        assertEquals(2, options.size());
        assertEquals("SMS 100", options.get(0).getName());
        assertEquals("SMS100", options.get(0).getCode());
        assertFalse(options.get(0).isActive());
        assertEquals("100 SMS", options.get(0).getDescription());
        assertTrue(options.get(1).isActive());
    }

    @Test
    public void readsOneOptionEntry() throws Exception {
        // parserAt leaves the parser on the first option start tag, which is where readEntry
        // begins.
        Option opt = XMLHELPER.readEntry(parserAt("<optionen><option><name>Internet</name><code>DATA1</code>"
                + "<status>Aktiv</status><description>1 GB</description></option></optionen>", "option"));
        assertEquals("Internet", opt.getName());
        assertEquals("DATA1", opt.getCode());
        assertTrue(opt.isActive());
        assertEquals("1 GB", opt.getDescription());
    }

    @Test
    public void readsOneLinkEntry() throws Exception {
        // The URL is taken from the android element and returned by getUrl.
        Link link = XMLHELPER.readLinkEntry(parserAt("<links><link><name>Tarife</name><android>https://example.org/t</android>"
                + "<description>Alle Tarife</description></link></links>", "link"));
        assertEquals("Tarife", link.getName());
        assertEquals("https://example.org/t", link.getUrl());
        assertEquals("Alle Tarife", link.getDescription());
    }
}
