/*
 * Data record for one e-book, filled field by field by EBookXmlParser, with static tests that
 * classify the integer eBookType code. The copy constructor copies every field except flagOne and
 * flagTwo, which keep their default false.
 */
package tw.com.renberio.icrtmebook;

public class EBook {
    public EBook() {
    }

    public EBook(EBook book) {
        bid = book.bid;
        sku = book.sku;
        deliveryId = book.deliveryId;
        bookName = book.bookName;
        bookAuthor = book.bookAuthor;
        eBookType = book.eBookType;
        eBookTypeUser = book.eBookTypeUser;
        vocNumber = book.vocNumber;
        trialDays = book.trialDays;
        hasTrial = book.hasTrial;
        bookImage = book.bookImage;
        isFree = book.isFree;
        bookCategory = book.bookCategory;
        bookFlags = book.bookFlags;
        bookVersion = book.bookVersion;
    }

    public static boolean isType9(int eBookType) {
        return 9 == eBookType;
    }

    public static boolean isType7(int eBookType) {
        return 7 == eBookType;
    }

    public static boolean isType5Or6(int eBookType) {
        return 6 == eBookType || 5 == eBookType;
    }

    public static boolean isType8(int eBookType) {
        return 8 == eBookType;
    }

    public static boolean isType1Or4(int eBookType) {
        return 1 == eBookType || 4 == eBookType;
    }

    public static boolean isType3(int eBookType) {
        return 3 == eBookType;
    }

    /**
     * True for 5, 6, 8 and 9; 7 is not included, so it has to be checked separately with isType7.
     */
    public static boolean isType5To9(int eBookType) {
        return 6 == eBookType || 5 == eBookType || 8 == eBookType || 9 == eBookType;
    }

    /**
     * Readable types are 1, 4, 5, 6, 7 and 8; types 3 and 9, and any other code such as 0, return
     * false.
     */
    public boolean canRead() {
        return (1 == eBookType || 4 == eBookType || 6 == eBookType || 5 == eBookType) || (8 == eBookType || 7 == eBookType);
    }

    public String bid;
    public String sku;
    public String deliveryId;
    public String bookName;
    public String bookAuthor;
    /**
     * Stays 0 when the eBookType text fails to parse.
     */
    public int eBookType;
    public String bookCategory;
    public String eBookTypeUser;
    public int vocNumber;
    public int trialDays;
    public boolean hasTrial;
    public String bookImage;
    public boolean isFree;
    String bookVersion;
    int bookFlags;
    boolean flagOne;
    boolean flagTwo;
}
