package tw.com.ralvotra.utility;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import tw.com.renberio.mebookv3.StorageHelper;

/**
 * Writes small book files (.syd) in the format RenberioHeader, HeaderReader and TreeBuilder read:
 * a 200-byte header ("SY", the cipher mode as the 4th two-digit field, entry count 0), then the
 * entry table in pre-order: a root directory, then each entry as a 128-byte UTF-16LE name and five
 * little-endian ints (tag 148, kind, child count, index, data size) followed by its data, the data
 * XOR-ed with the header's cipher mode. Texts are UTF-16LE (kind 4), directories kind 0.
 *
 * <pre>
 * File syd = BookFiles.bookFile(context, "B1", "D1");   // where the reader opens a book
 * BookFiles.write(syd, 2,
 *         BookFiles.dir("Chapter 1",
 *                 BookFiles.text("1-1", BookFiles.sentence(1, "An apple a day.", "一天一蘋果")
 *                         + BookFiles.sentence(4, "Keeps the doctor away.", "醫生遠離我"))));
 * </pre>
 */
public final class BookFiles {
    public static final int KIND_DIRECTORY = 0;
    public static final int KIND_BYTES = 1;
    public static final int KIND_TEXT = 4;

    public static final class Entry {
        public final String name;
        public final int kind;
        public final byte[] data;
        public final List<Entry> children;

        Entry(String name, int kind, byte[] data, Entry[] children) {
            this.name = name;
            this.kind = kind;
            this.data = data;
            this.children = Arrays.asList(children);
        }
    }

    private BookFiles() {
    }

    /** A directory (chapter, unit, NDIMG ...). */
    public static Entry dir(String name, Entry... children) {
        return new Entry(name, KIND_DIRECTORY, new byte[0], children);
    }

    /**
     * A text entry (sentences, STYLES, TINFO, BOOKINFO), stored as UTF-16LE and ended with a NUL
     * character: the readers overwrite the last byte of STYLES, TINFO and BOOKINFO.
     */
    public static Entry text(String name, String text) {
        return new Entry(name, KIND_TEXT, (text + "\u0000").getBytes(StandardCharsets.UTF_16LE), new Entry[0]);
    }

    /** An entry holding raw bytes (an image in NDIMG, a FRMTBL table). */
    public static Entry bytes(String name, byte[] data) {
        return new Entry(name, KIND_BYTES, data, new Entry[0]);
    }

    /** One sentence in the markup AbstractBookData.parseEntries reads: start second, original, translation. */
    public static String sentence(int second, String original, String translation) {
        return String.format("<wavetime=%d:%02d:0><org>%s</org><trl>%s</trl>", second / 60, second % 60, original, translation);
    }

    /** Where the reader and the vocabulary screens open a book: storage/bookId/deliveryId-01-03.syd. */
    public static File bookFile(Context context, String bookId, String deliveryId) {
        return new File(StorageHelper.getStoragePath(context) + "/" + bookId, deliveryId + "-01-03.syd");
    }

    /**
     * Writes a book holding the given top-level entries under a root directory. cipherMode is the
     * header's version field, which XorCipher takes as its mode: 0 plain, 1/3 XOR 0x80, 2/4 XOR key.
     */
    public static File write(File file, int cipherMode, Entry... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[200];
        Arrays.fill(header, (byte) ' ');
        put(header, 0, "SY");
        put(header, 2, "TESTBOOK");
        put(header, 12, String.format("010101%02d01", cipherMode));
        put(header, 26, "0000");
        out.write(header);
        writeEntry(out, dir("ROOT", entries), cipherMode, new int[1]);
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
        return file;
    }

    private static void writeEntry(ByteArrayOutputStream out, Entry entry, int cipherMode, int[] index) throws IOException {
        byte[] name = new byte[128];
        byte[] chars = entry.name.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(chars, 0, name, 0, Math.min(chars.length, 128));
        out.write(name);
        byte[] data = entry.data.clone();
        XorCipher.xorBytes(cipherMode, data);
        boolean directory = entry.kind == KIND_DIRECTORY;
        writeInt(out, 148);
        writeInt(out, entry.kind);
        // a directory counts its children; the readers take a data entry's count as its length (FRMTBL, NDIMG)
        writeInt(out, directory ? entry.children.size() : data.length);
        writeInt(out, index[0]++);
        writeInt(out, directory ? 0 : data.length);
        if (directory) {
            for (Entry child : entry.children)
                writeEntry(out, child, cipherMode, index);
        } else {
            out.write(data);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void put(byte[] buf, int at, String ascii) {
        byte[] b = ascii.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, buf, at, b.length);
    }
}
