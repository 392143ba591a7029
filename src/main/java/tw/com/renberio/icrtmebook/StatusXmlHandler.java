/*
 * SAX handler that captures the text of a status element nested in a mebooks element and exposes
 * it as an integer. startElement and endElement track entry into mebooks and reset or store the
 * text buffer. characters appends each chunk the parser delivers. Element names match
 * case-insensitively on localName, and a later status overwrites an earlier one.
 */
package tw.com.renberio.icrtmebook;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class StatusXmlHandler extends DefaultHandler {
    private boolean inMebooks = false;
    private String status;
    private String text;

    public StatusXmlHandler() {
    }

    /**
     * Returns -1 when no status was seen or its text is not a plain integer. Surrounding
     * whitespace, as in " 0 ", also gives -1, since valueOf does not trim.
     */
    public int getStatus() {
        int i = -1;
        if(null == status) {
            return i;
        }
        try {
            i = Integer.valueOf(status);
        } catch (NumberFormatException e) {
        }
        return i;
    }

    /**
     * SAX may split one text node over several calls, so chunks are appended rather than assigned.
     */
    public void characters(char[] ch, int start, int length) {
        if(null == ch) {
            text = text + "";
        } else {
            text = text + new String(ch, start, length);
        }
    }

    public void endDocument() {
    }

    public void endElement(String uri, String localName, String qName) {
        if(localName.equalsIgnoreCase("mebooks")) {
            inMebooks = false;
        } else if(true == inMebooks) {
            if(localName.equalsIgnoreCase("status")) {
                status = text;
            }
        }
    }

    public void startDocument() {
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if(localName.equalsIgnoreCase("mebooks")) {
            inMebooks = true;
        } else if(true == inMebooks) {
            if(localName.equalsIgnoreCase("status")) {
                text = "";
            }
        }
    }
}
