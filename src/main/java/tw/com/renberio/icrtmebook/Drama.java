package tw.com.renberio.icrtmebook;

/**
 * Plain record of one drama entry, filled by DramaXmlParser and EBookXmlParser.
 */
public class Drama {
    String dramaId;
    String dramaName;
    int episodeNo;
    String dramaNote;
    boolean dramaDone;
}
