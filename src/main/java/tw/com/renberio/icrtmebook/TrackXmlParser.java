/*
 * SAX handler that builds a Track from each track element and collects the tracks in document
 * order. startElement resets a shared text buffer for day and for every tag inside a track, and
 * characters appends to it. endElement stores the buffer in the field named by the closing tag or,
 * at a closing track, appends the record to the list. startDocument clears that list, which
 * getTracks returns directly.
 */
package tw.com.renberio.icrtmebook;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TrackXmlParser extends DefaultHandler {

    public TrackXmlParser() {
        inTrack = false;
        tracks = new ArrayList<>();
        currentTrack = null;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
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
        if (localName.equals("day"))
            ;
        else if (localName.equals("track")) {
            inTrack = false;
            if (currentTrack != null) {
                tracks.add(currentTrack);
                currentTrack = null;
            }
        } else if (inTrack) {
            if (localName.equalsIgnoreCase("title"))
                currentTrack.title = text;
            else if (localName.equalsIgnoreCase("titletrl"))
                currentTrack.titleTrl = text;
            else if (localName.equalsIgnoreCase("contentorg"))
                currentTrack.contentOrg = text;
            else if (localName.equalsIgnoreCase("contenttrl"))
                currentTrack.contentTrl = text;
        }
    }

    @Override
    public void startDocument() {
        tracks.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // day elements only reset the buffer, and their closing tag is ignored. Any element inside
        // a track also resets it, so each field holds only its own text, and unknown child tags
        // are dropped at their end.
        if (localName.equals("day"))
            text = "";
        else if (localName.equals("track")) {
            inTrack = true;
            currentTrack = new Track();
        } else if (inTrack)
            text = "";
    }

    private boolean inTrack;
    private String text;
    private Track currentTrack;
    private ArrayList<Track> tracks;
}
