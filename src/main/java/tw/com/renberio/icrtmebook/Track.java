package tw.com.renberio.icrtmebook;

/**
 * Plain record of one track's four text fields, filled by TrackXmlParser.
 */
public class Track {
    String title;
    String titleTrl;
    String contentOrg;
    String contentTrl;
}
