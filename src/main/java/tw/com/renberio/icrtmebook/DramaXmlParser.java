/*
 * SAX handler that collects each drama element into a Drama record and also keeps the text of a
 * picurl element found outside any drama. Start tags either open a new record or clear the shared
 * text buffer, and characters appends to that buffer. End tags copy the buffer into the current
 * record's field or append the finished record to the list. startDocument clears the list before
 * each parse, and getDramas returns that same list.
 */
package tw.com.renberio.icrtmebook;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DramaXmlParser extends DefaultHandler {

    public DramaXmlParser() {
        inDrama = false;
        dramas = new ArrayList<>();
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
    public void endDocument() {}

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equals("drama")) {
            inDrama = false;
            if(currentDrama != null) {
                dramas.add(currentDrama);
                currentDrama = null;
            }
        } else {
            // Fields are written only while inside a drama; outside one, only picurl, whose name
            // must match case exactly, is stored.
            if (inDrama) {
                if(localName.equalsIgnoreCase("dramaID"))
                    currentDrama.dramaId = text;
                else if(localName.equalsIgnoreCase("dramaName"))
                    currentDrama.dramaName =text;
                else if(localName.equalsIgnoreCase("dramaEpisodeNo")){
                    // A non-numeric episode number is logged and skipped, which leaves episodeNo
                    // at its default 0 while the record is still kept.
                    try {
                        currentDrama.episodeNo = Integer.parseInt(text);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                } else if(localName.equalsIgnoreCase("dramaDone")){
                    try {
                        // Any nonzero integer marks the drama done, e.g. "2" gives true and "0"
                        // gives false; text that fails to parse leaves the flag unchanged.
                        int num = Integer.parseInt(text);
                        currentDrama.dramaDone = num != 0;
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (localName.equals("picurl"))
                picUrl = text;
        }
    }

    @Override
    public void startDocument() {
        dramas.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (localName.equals("drama")) {
            inDrama = true;
            currentDrama = new Drama();
        } else if (inDrama ? localName.equalsIgnoreCase("dramaID")
                || localName.equalsIgnoreCase("dramaName")
                || localName.equalsIgnoreCase("dramaEpisodeNo")
                || localName.equalsIgnoreCase("dramaDone") : localName.equals("picurl"))
            text = "";
    }

    private boolean inDrama;
    private String text;
    private Drama currentDrama;
    private ArrayList<Drama> dramas;
    private String picUrl;
}
