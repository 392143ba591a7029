/*
 * SAX handler that reads one document listing e-books and dramas. It builds EBook records from
 * eBook elements, Drama records from drama elements, and takes a picture URL from a top-level
 * picurl element. Two flags, inEBook and inDrama, decide which record a closing child tag writes
 * into. A single text buffer is reset at each recognised start tag and grown by characters until
 * the matching end tag consumes it. Finished records are appended in document order to their
 * lists, which the getters hand back directly, and startDocument empties the e-book list before
 * each parse.
 */
package tw.com.renberio.icrtmebook;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class EBookXmlParser extends DefaultHandler {

    public EBookXmlParser() {
        inEBook = false;
        eBooks = new ArrayList<>();
        inDrama = false;
        dramas = new ArrayList<>();
    }

    public ArrayList<EBook> getEBooks() {
        return eBooks;
    }

    public ArrayList<Drama> getDramas() {
        return dramas;
    }

    public String getPicUrl() {
        return picUrl;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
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
        // The eBook tag must match case exactly, while drama and all field tags are matched
        // ignoring case.
        if (localName.equals("eBook")) {
            inEBook = false;
            if (currentEBook != null) {
                eBooks.add(currentEBook);
                currentEBook = null;
            }
        } else if (localName.equalsIgnoreCase("drama")) {
            inDrama = false;
            if(currentDrama != null) {
                dramas.add(currentDrama);
                currentDrama = null;
            }
        } else {
            // While inEBook is set, tags are matched only against eBook fields, so drama field
            // tags such as dramaID nested in an eBook are ignored.
            if (inEBook) {
                if (localName.equalsIgnoreCase("bid"))
                    currentEBook.bid = text;
                else if (localName.equalsIgnoreCase("bookName"))
                    currentEBook.bookName = text;
                else if (localName.equalsIgnoreCase("sku"))
                    currentEBook.sku = text;
                else if (localName.equalsIgnoreCase("Delivery-ID")) {
                    currentEBook.deliveryId = text;
                } else if (localName.equalsIgnoreCase("bookVersion")) {
                    currentEBook.bookVersion = text;
                } else if (localName.equalsIgnoreCase("eBookType")) {
                    // Numeric fields that fail to parse are logged and left at 0, and the book is
                    // still added to the list.
                    try {
                        currentEBook.eBookType = Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (localName.equalsIgnoreCase("eBookTypeUser"))
                    currentEBook.eBookTypeUser = text;
                else if (localName.equalsIgnoreCase("vocnumber")) {
                    try {
                        currentEBook.vocNumber = Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (localName.equalsIgnoreCase("trial")) {
                    try {
                        currentEBook.trialDays = Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (localName.equalsIgnoreCase("hasTrial")) {
                    // hasTrial is true only for the text True in any letter case, so "1" or "yes"
                    // give false.
                    currentEBook.hasTrial = 0 == text.compareToIgnoreCase("True");
                }
            } else if(inDrama){
                if(localName.equalsIgnoreCase("dramaID"))
                    currentDrama.dramaId = text;
                else if(localName.equalsIgnoreCase("dramaName"))
                    currentDrama.dramaName =text;
                else if(localName.equalsIgnoreCase("dramaEpisodeNo")){
                    try {
                        currentDrama.episodeNo = Integer.parseInt(text);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                } else if(localName.equalsIgnoreCase("dramaDone")){
                    try {
                        // Nonzero integers such as "1" mark the drama done, while "0" leaves it
                        // false.
                        int num = Integer.parseInt(text);
                        currentDrama.dramaDone = num != 0;
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // currentDate resets and collects the buffer, but its text is not stored anywhere.
                if (localName.equalsIgnoreCase("currentDate")) {

                } else if (localName.equals("picurl")) {
                    picUrl = text;
                }
            }
        }
    }

    @Override
    public void startDocument() {
        eBooks.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // A fresh record is created at each eBook or drama start. Otherwise the buffer is reset
        // only for the tags endElement reads in the current context, e.g. picurl only outside both
        // records.
        if (localName.equals("eBook")) {
            inEBook = true;
            currentEBook = new EBook();
        } else if (localName.equalsIgnoreCase("drama")) {
            inDrama = true;
            currentDrama = new Drama();
        } else if (inEBook ? localName.equalsIgnoreCase("bid")
                || localName.equalsIgnoreCase("bookName")
                || localName.equalsIgnoreCase("sku")
                || localName.equalsIgnoreCase("Delivery-ID")
                || localName.equalsIgnoreCase("bookVersion")
                || localName.equalsIgnoreCase("eBookType")
                || localName.equalsIgnoreCase("eBookTypeUser")
                || localName.equalsIgnoreCase("vocnumber")
                || localName.equalsIgnoreCase("trial")
                || localName.equalsIgnoreCase("hasTrial") : inDrama ? localName.equalsIgnoreCase("dramaID")
                || localName.equalsIgnoreCase("dramaName")
                || localName.equalsIgnoreCase("dramaEpisodeNo")
                || localName.equalsIgnoreCase("dramaDone") : localName.equals("currentDate")
                || localName.equals("picurl"))
            text = "";
    }

    /**
     * Set between an eBook's start and end tags; selects where field text goes.
     */
    private boolean inEBook;
    private String text;
    private EBook currentEBook;
    private ArrayList<EBook> eBooks;
    private boolean inDrama;
    private Drama currentDrama;
    private ArrayList<Drama> dramas;
    /**
     * The last picurl seen outside any record; null until one is parsed.
     */
    private String picUrl;
}
