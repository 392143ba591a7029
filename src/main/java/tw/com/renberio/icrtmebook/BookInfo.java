/*
 * Plain holder that pairs a book id and title with an integer status.
 */
package tw.com.renberio.icrtmebook;

public class BookInfo {
    String bookId;
    String title;
    int status;
}
