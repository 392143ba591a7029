/*
 * Collects member fields from a SAX parse of XML whose tags sit inside a mebooks element, matching
 * local names case-insensitively. startElement turns capture on at mebooks and clears the shared
 * text buffer when a status, nickname, phone or email element opens. characters appends to that
 * buffer, and endElement copies it into the matching field. Getters are read after parsing, and
 * getStatusCode turns the status text into a number.
 */
package tw.com.renberio.icrtmebook;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MemberXmlHandler extends DefaultHandler {
    private boolean inMembers = false;
    private String text;

    //Related data
    private String status;
    private String nickname;
    private String phone = null;
    private String email = null;

    public MemberXmlHandler() {
     }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Appends rather than assigns because a parser may split one element's text across several
        // calls.
        if (ch == null)
            text = text + "";
        else
            text = text + new String(ch, start, length);
     }

    public int getStatusCode() {
        if (status == null)
            return -1;

        int status_code = -1;
        try {
            // Status is not trimmed, so " 200 " fails to parse and gives -1, the same as a missing
            // or non-numeric status.
            status_code = Integer.valueOf(status);
        } catch (NumberFormatException ex) {
        }
        return status_code;
    }

    @Override
    public void endDocument()  {
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equalsIgnoreCase("mebooks")) {
            inMembers = false;
        } else if (inMembers) {
            if (localName.equalsIgnoreCase("status")) {
                status = text;
            } else if (localName.equalsIgnoreCase("nickname")) {
                // Only nickname is trimmed; the other fields keep any surrounding whitespace.
                nickname = text.trim();
            } else if (localName.equalsIgnoreCase("phone")) {
                phone = text;
            } else if (localName.equalsIgnoreCase("email")) {
                email = text;
            }
        }
    }

    @Override
    public void startDocument()  {}

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes){
        if (localName.equalsIgnoreCase("mebooks")) {
            inMembers = true;
        } else if (inMembers) {
            if (localName.equalsIgnoreCase("status")) {
                text = "";
            } else if (localName.equalsIgnoreCase("nickname")) {
                text = "";
            } else if (localName.equalsIgnoreCase("phone")) {
                text = "";
            } else if (localName.equalsIgnoreCase("email")) {
                text = "";
            }
        }
    }
}
