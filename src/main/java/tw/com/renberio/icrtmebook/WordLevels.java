package tw.com.renberio.icrtmebook;

public class WordLevels {
    public int gept;    //GEPT
    public int ceec;    //CEEC
    public int toeic;   //TOEIC
}
