/*
 * Parses a mebooks XML reply with SAX and keeps the text of the error and description elements
 * found inside the mebooks element. startElement clears a shared text buffer when one of those two
 * elements opens, characters appends each chunk of text to it, and endElement copies the buffer
 * into the matching field. Results are therefore complete only after parsing ends, when
 * getErrorCode and getDescription read them.
 */
package tw.com.renberio.icrtmebook;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MebooksXmlHandler extends DefaultHandler {
    private boolean inMebooks = false;
    private String errorText;
    private String description;
    private String text;

    public int getErrorCode() {
        // Stays -1 when no error element was seen or its text is not a plain integer, e.g. "12"
        // gives 12 but " 12" gives -1 because the text is not trimmed.
        int code = -1;
        if (null == errorText)
            return  code;
        try {
            code = Integer.valueOf(errorText);
        } catch (NumberFormatException e) {
        }

        return code;
    }


    public String getDescription() {
        return description;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (ch == null) {
            text = text + "";
        } else {
            // A parser may deliver one element's text in several chunks, so chunks are appended
            // rather than assigned.
            text = text + new String(ch, start, length);
        }

    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {

        if (localName.equalsIgnoreCase("mebooks")) {
            inMebooks = false;
        } else if (inMebooks) {
            if (localName.equalsIgnoreCase("error")) {
                errorText = text;
            } else if (localName.equalsIgnoreCase("description")) {
                description = text;
            }
        }
    }

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {

        // Tags are matched on the local name, ignoring case.
        if (localName.equalsIgnoreCase("mebooks")) {
            inMebooks = true;
        } else if (inMebooks) {
            if (localName.equalsIgnoreCase("error")) {
                text = "";
            } else if (localName.equalsIgnoreCase("description")) {
                text = "";
            }
        }
    }
}
