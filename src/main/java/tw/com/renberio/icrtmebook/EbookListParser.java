/*
 * Collects EBook entries from an XML listing through SAX callbacks. startElement opens a new EBook
 * at each ebook element and empties textBuffer at the text elements it tracks, and characters
 * appends text. endElement stores bid and bookVersion text into the open book and appends the book
 * to books when ebook closes. Element names are matched on localName, ignoring case. bid and
 * bookVersion are only captured inside mebooks, while ebook elements are opened and closed
 * wherever they appear.
 */
package tw.com.renberio.icrtmebook;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 電子書清單解析器。
 */
public class EbookListParser extends DefaultHandler {

    /**
     * Grows by one as each ebook element closes; getBooks returns this same list.
     */
    private ArrayList<EBook> books;

    private boolean inMebooks;
    private boolean inEbook;
    private EBook currentBook;
    private String textBuffer;

    /**
     * 建構方法。
     */
    public EbookListParser() {
        inMebooks = false;
        inEbook = false;
        currentBook = null;
        books = new ArrayList<EBook>();
    }

    /**
     * 取得電子書列清單。
     *
     * @return 電子書列清單，若電子書清單是空的，則回傳實體的空清單
     */
    public ArrayList<EBook> getBooks() {
        return books;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (null == ch) {
            textBuffer = "" + textBuffer;
        } else {
            // SAX may split one element's text across several calls, so the pieces are appended
            // rather than assigned.
            textBuffer += new String(ch, start, length);
        }
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if (localName.equalsIgnoreCase("mebooks")) {
            inMebooks = false;
        } else if (localName.equalsIgnoreCase("ebook")) {
            inEbook = false;
            // The guard keeps a closing ebook tag with no open book from adding null.
            if (null != currentBook) {
                books.add(currentBook);
                currentBook = null;
            }
        } else if (inMebooks) {
            // error and message text is buffered at start but not stored anywhere.
            if (localName.equalsIgnoreCase("error")) {
            } else if (localName.equalsIgnoreCase("message")) {
            }

            if (inEbook) {
                if (localName.equalsIgnoreCase("bid")) {
                    currentBook.bid = textBuffer;
                } else if (localName.equalsIgnoreCase("bookVersion")) {
                    currentBook.bookVersion = textBuffer;
                }
            }
        }
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if (localName.equalsIgnoreCase("mebooks")) {
            inMebooks = true;
        } else if (localName.equalsIgnoreCase("ebook")) {
            inEbook = true;
            currentBook = new EBook();
        } else if (inMebooks) {
            if (localName.equalsIgnoreCase("error")) {
                textBuffer = "";
            } else if (localName.equalsIgnoreCase("message")) {
                textBuffer = "";
            }

            if (inEbook) {
                if (localName.equalsIgnoreCase("bid")) {
                    textBuffer = "";
                } else if (localName.equalsIgnoreCase("bookVersion")) {
                    textBuffer = "";
                }
            }
        }
    }

}
