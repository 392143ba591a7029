/*
 * SAX handler that turns each type element of an XML document into a BookType and collects the
 * records in document order. startElement either opens a new record or resets the shared text
 * buffer for a known child tag. characters appends text to that buffer. endElement copies the
 * buffer into the matching field or, at the closing type tag, appends the record to the list.
 * startDocument empties the list, so getTypes returns the result of the latest parse.
 */
package tw.com.renberio.icrtmebook;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BookTypeXmlParser extends DefaultHandler {

    public BookTypeXmlParser() {
        inType = false;
        types = new ArrayList<>();
        currentType = null;
    }

    public ArrayList<BookType> getTypes() {
        return types;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text node over several calls, so each piece is appended rather than
        // assigned.
        if (ch == null)
            text += "";
        else
            text += new String(ch, start, length);
    }

    @Override
    public void endDocument() {

    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equals("type")) {
            inType = false;
            if (currentType != null) {
                types.add(currentType);
                currentType = null;
            }
        } else {
            if (inType) {
                // Field tags are matched ignoring case, while the enclosing type tag must match
                // exactly.
                if (localName.equalsIgnoreCase("typeName"))
                    currentType.name = text;
                else if (localName.equalsIgnoreCase("typeCount"))
                    currentType.count = Integer.parseInt(text);
                else if (localName.equalsIgnoreCase("typePic"))
                    currentType.pic = text;
                else if (localName.equalsIgnoreCase("typeBkgnd"))
                    currentType.bkgnd = text;
                else if (localName.equalsIgnoreCase("typeKind")) {
                    currentType.kind = Integer.parseInt(text);
                } else if (localName.equalsIgnoreCase("typeCategories")) {
                    currentType.categories = text;
                }
            } else {
                if (localName.equalsIgnoreCase("currentDate"))
                    ;
            }
        }
    }

    @Override
    public void startDocument() {
        types.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The buffer is reset only for the tags endElement reads, so each field gets just the text
        // collected since its own start tag.
        if (localName.equals("type")) {
            inType = true;
            currentType = new BookType();
        } else if (inType ? localName.equalsIgnoreCase("typeName")
                || localName.equalsIgnoreCase("typeCount")
                || localName.equalsIgnoreCase("typePic")
                || localName.equalsIgnoreCase("typeBkgnd")
                || localName.equalsIgnoreCase("typeKind")
                || localName.equalsIgnoreCase("typeCategories") : localName.equals("currentDate"))
            text = "";
    }

    private boolean inType;
    private String text;
    private BookType currentType;
    private ArrayList<BookType> types;
}
