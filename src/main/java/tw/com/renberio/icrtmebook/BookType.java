/*
 * Plain record filled by BookTypeXmlParser from the child texts of one type element.
 */
package tw.com.renberio.icrtmebook;

public class BookType {
    String name;
    String pic;
    String bkgnd;
    int count;
    int kind;
    String categories;
}
