/*
 * A SAX handler that collects the text of each "message" element into a list and keeps the text of
 * the last "receiveDate" element. Callers parse a document with it and then read getMessages and
 * getReceiveDate.
 */
package tw.com.renberio.icrtmebook;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MessageXmlHandler extends DefaultHandler {
    private ArrayList<String> messages = new ArrayList<String>();
    public ArrayList<String> getMessages() {
        return messages;
    }
    /**
     * Reset to empty only when a message or receiveDate element starts, and then built up across
     * calls to characters.
     */
    private String currentText;
    private String receiveDate = null;
    public String getReceiveDate() {
        return receiveDate;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        if(ch == null)
            currentText += "";
        else
            currentText += new String(ch, start, length);
    }

    @Override
    public void endDocument() {

    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // "message" is matched with its exact case, while "receiveDate" ignores case.
        if(localName.equals("message"))
            messages.add(currentText);
        else if(localName.equalsIgnoreCase("receiveDate"))
            receiveDate = currentText;
    }

    @Override
    public void startDocument() {
        // Only the message list is cleared, so a reused handler keeps the previous date if the new
        // document has no receiveDate.
        messages.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if(localName.equals("message") ||
                localName.equalsIgnoreCase("receiveDate"))
            currentText = "";
    }
}
