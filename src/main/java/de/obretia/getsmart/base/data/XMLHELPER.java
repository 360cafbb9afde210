/*
 * Static helpers that read option and link records from an XmlPullParser, plus the tag names and
 * status values the fragments match against. readEntry and readLinkEntry walk one record's
 * children, pass each known child to readText and then step past its text, while skip consumes an
 * unknown subtree. getOptions instead runs its own event loop to the end of the document. Each
 * method moves the shared parser forward, so callers depend on where it stops.
 */
package de.obretia.getsmart.base.data;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLHELPER {

    /**
     * Element names compared with getName(); the comparisons are exact, except that getOptions
     * ignores case for the option and options tags.
     */
    public static final String XML_TAG_LOGIN = "login";
    public static final String XML_TAG_NAME = "name";
    public static final String XML_TAG_QUESTION = "question";
    public static final String XML_TAG_ACTION = "action";
    public static final String XML_TAG_STATE = "status";
    public static final String XML_TAG_BALANCE = "guthaben";
    public static final String XML_TAG_USER = "user";
    public static final String XML_TAG_CODE = "code";

    public static final String XML_TAG_ANSWER = "answer";
    public static final String XML_TAG_OPTIONS = "optionen";
    public static final String XML_TAG_OPTION = "option";
    public static final String XML_TAG_LINKS = "links";
    public static final String XML_TAG_LINK = "link";
    public static final String XML_TAG_URL = "url";
    public static final String XML_TAG_DESCRIPTION = "description";
    public static final String XML_TAG_OPT_DESC = "beschreibung";
    public static final String XML_TAG_USER_DATA = "stammdaten";

    public static final String STRASSE = "strasse";
    public static final String PLZ = "plz";
    public static final String HNR = "hnr";
    public static final String STADT = "stadt";
    public static final String VORNAME = "vorname";
    public static final String NAME = "name";
    public static final String FON = "fon";
    public static final String EMAIL = "email";
    public static final String ANREDE = "anrede";
    public static final String GEBURTSDATUM = "geburtsdatum";
    public static final String ANDROID = "android";
    public static final String ERROR_TEXT = "errortext";
    public static final String ERROR = "error";
    public static final String WEBAPP = "webapp";
    public static final String OK = "ok";
    public static final String OPT_ACTIVE = "Aktiv";
    public static final String OPT_INACTIVE = "Inaktiv";


    /**
     * Reads one option record, starting on or inside its start tag, where each child should hold
     * one text node. The loop ends at the first end tag its own next() reaches. After the children
     * that is the option's closing tag, because each child's end tag is already stepped onto
     * below.
     */
    public static Option readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {

        Option opt = new Option();
        while (parser.getEventType() != XmlPullParser.END_TAG || !XML_TAG_OPTION.equals(parser.getName())) {
            if (parser.next() == XmlPullParser.END_TAG) {
                break;
            }
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String key = parser.getName();
                if (key.equals(XML_TAG_NAME)) {
                    opt.setName(readText(parser));
                } else if (key.equals(XML_TAG_STATE)) {
                    // Only the exact text Aktiv sets the option active; any other text, including
                    // an empty element, sets it inactive.
                    opt.setActive(readText(parser).equals(OPT_ACTIVE));
                } else if (key.equals(XML_TAG_DESCRIPTION)) {
                    opt.setDescription(readText(parser));
                } else if (key.equals(XML_TAG_CODE)) {
                    opt.setCode(readText(parser));
                } else {
                    skip(parser);
                }
                // readText leaves the parser on the child's text, so this moves onto the child's
                // end tag and the loop's next() starts after the child.
                parser.next();
            }
        }
        return opt;
    }

    /**
     * Consumes the current element with all nested ones and stops on its matching end tag; it
     * throws IllegalStateException unless the parser is on a start tag. On <a> of <a><b/>t</a>,
     * depth becomes 2 at <b>, 1 at </b> and 0 at </a>, and text leaves it unchanged.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Advances one event and returns its text if that event is TEXT, otherwise an empty string.
     * When text is found the parser stays on it, so callers need one more next() to reach the end
     * tag; for <name/> the parser is already on the end tag.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
        }
        return result;
    }

    private String readCData(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            parser.nextToken();
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Reads one link the way readEntry reads an option, taking the URL from the child named by
     * ANDROID; children with other names are stepped into rather than skipped.
     */
    public static Link readLinkEntry(XmlPullParser parser) throws XmlPullParserException, IOException {

        Link link = new Link();
        while (parser.getEventType() != XmlPullParser.END_TAG || !XML_TAG_LINK.equals(parser.getName())) {
            if (parser.next() == XmlPullParser.END_TAG) {
                break;
            }
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String key = parser.getName();
                if (key.equals(XML_TAG_NAME)) {
                    link.setName(readText(parser));
                } else if (key.equals(ANDROID)) {
                    link.setUrl(readText(parser));
                } else if (key.equals(XML_TAG_DESCRIPTION)) {
                    link.setDescription(readText(parser));
                }
                parser.next();
            }
        }
        return link;

    }


    /**
     * Scans from the current event to the end of the document, keeps the latest text and applies
     * it when a name, code, status or beschreibung end tag arrives; an option is added at its own
     * end tag. <option><name>A</name><code>7</code></option> yields one Option named A with code
     * 7. On a parse or I/O error the options finished so far are returned.
     */
    public static ArrayList<Option> getOptions(XmlPullParser parser) {

        ArrayList<Option> list = new ArrayList<Option>();

        String text = "";

        Option opt = null;
        int eventType = 0;
        try {
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagname = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // each option gets its own object
                        if (tagname.equalsIgnoreCase(XML_TAG_OPTIONS) || tagname.equalsIgnoreCase(XML_TAG_OPTION)) {
                            opt = new Option();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase(XML_TAG_OPTION)) {
                            list.add(opt);
                        } else if (tagname.equals(XML_TAG_NAME)) {
                            opt.setName(text);
                        } else if (tagname.equals(XML_TAG_CODE)) {
                            opt.setCode(text);
                        } else if (tagname.equals(XML_TAG_STATE)) {
                            // The status text is kept as given via setState, not reduced to an
                            // active flag as readEntry does.
                            Log.i("msp", "state " + text);
                            opt.setState(text);
                        } else if (tagname.equals(XML_TAG_OPT_DESC)) {
                            opt.setDescription(text);
                        }
                        break;
                    default:
                        break;

                }
                eventType = parser.next();

            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }

}
