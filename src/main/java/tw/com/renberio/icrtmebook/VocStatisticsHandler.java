/*
 * SAX handler that captures the text of each recognised child element inside a mebooks root and
 * keeps it as a raw string. startElement turns capture on at mebooks and clears the buffer at each
 * child start, characters appends to the buffer, and endElement stores the buffer in the field
 * matching the closing tag, compared case-insensitively. The error, total and done values are
 * parsed to int when read, while the statistics strings are returned as they are for the caller to
 * split. Pass it to a SAX parser and read the getters after parsing ends.
 */
package tw.com.renberio.icrtmebook;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Vocabulary statistics of a store book:
 * <mebooks><error>0</error><total>n</total><done>n</done>
 * <wf>8 counts</wf><wfDone>8 counts</wfDone><gept>3 counts</gept><geptDone/>
 * <ceec>6 counts</ceec><ceecDone/><toeic>count</toeic><toeicDone/>
 * <remember>8 counts</remember></mebooks>, counts separated by ','.
 */
public class VocStatisticsHandler extends DefaultHandler {
    /**
     * True between the mebooks start and end tags; elements outside it are ignored.
     */
    private boolean inMebooks = false;
    private String errorText;
    private String totalText;
    private String doneText;
    private String wfStatistics;
    private String wfDoneStatistics;
    private String geptStatistics;
    private String geptDoneStatistics;
    private String ceecStatistics;
    private String ceecDoneStatistics;
    private String toeicStatistics;
    private String toeicDoneStatistics;
    private String rememberStatistics;
    /**
     * Reset to empty at each child start inside mebooks and appended to in characters, since SAX
     * may deliver one text node in several chunks.
     */
    private String text;

    /**
     * Returns -1 for null or non-numeric input, so -1 also means missing; whitespace is trimmed,
     * so " 12 " gives 12.
     */
    private static int toInt(String value) {
        int number = -1;
        if (null == value)
            return number;
        try {
            number = Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
        }

        return number;
    }

    public int getErrorCode() {
        return toInt(errorText);
    }

    public int getTotalCount() {
        return toInt(totalText);
    }

    public int getDoneCount() {
        return toInt(doneText);
    }

    public String getWfStatistics() {
        return wfStatistics;
    }

    public String getWfDoneStatistics() {
        return wfDoneStatistics;
    }

    public String getGeptStatistics() {
        return geptStatistics;
    }

    public String getGeptDoneStatistics() {
        return geptDoneStatistics;
    }

    public String getCeecStatistics() {
        return ceecStatistics;
    }

    public String getCeecDoneStatistics() {
        return ceecDoneStatistics;
    }

    public String getToeicStatistics() {
        return toeicStatistics;
    }

    public String getToeicDoneStatistics() {
        return toeicDoneStatistics;
    }

    public String getRememberStatistics() {
        return rememberStatistics;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (ch == null) {
            text = text + "";
        } else {
            text = text + new String(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {

        // Closing mebooks stops capture, so later elements with the same names leave the fields
        // unchanged.
        if (localName.equalsIgnoreCase("mebooks")) {
            inMebooks = false;
        } else if (inMebooks) {
            if (localName.equalsIgnoreCase("error")) {
                errorText = text;
            } else if (localName.equalsIgnoreCase("total")) {
                totalText = text;
            } else if (localName.equalsIgnoreCase("done")) {
                doneText = text;
            } else if (localName.equalsIgnoreCase("wf")) {
                wfStatistics = text;
            } else if (localName.equalsIgnoreCase("wfDone")) {
                wfDoneStatistics = text;
            } else if (localName.equalsIgnoreCase("gept")) {
                geptStatistics = text;
            } else if (localName.equalsIgnoreCase("geptDone")) {
                geptDoneStatistics = text;
            } else if (localName.equalsIgnoreCase("ceec")) {
                ceecStatistics = text;
            } else if (localName.equalsIgnoreCase("ceecDone")) {
                ceecDoneStatistics = text;
            } else if (localName.equalsIgnoreCase("toeic")) {
                toeicStatistics = text;
            } else if (localName.equalsIgnoreCase("toeicDone")) {
                toeicDoneStatistics = text;
            } else if (localName.equalsIgnoreCase("remember")) {
                rememberStatistics = text;
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {

        // Child buffers are cleared only inside mebooks, so each stored value holds just that
        // element's text.
        if (localName.equalsIgnoreCase("mebooks")) {
            inMebooks = true;
        } else if (inMebooks) {
            text = "";
        }
    }
}
