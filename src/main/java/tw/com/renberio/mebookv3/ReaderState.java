package tw.com.renberio.mebookv3;

public class ReaderState {
    public int valueA;
    public int valueB;
    public int valueC;
    public int valueD;
    public String nameE;
    public Node options;
    public String nameG;
}
