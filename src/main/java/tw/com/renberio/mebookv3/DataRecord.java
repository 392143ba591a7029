/*
 * Plain data holder with public fields and no behavior.
 */
package tw.com.renberio.mebookv3;

public class DataRecord {
    public long id;
    public String name;
    public String extra;
    public String value;
    public String note;
    public int type;
}
