// Stands in for the app's server: makes the book files that it serves, in the format that the app's
// readers define (tw.com.ralvotra.utility RenberioHeader, HeaderReader/TreeBuilder, TableEntry,
// XorCipher, read by DictionaryLoader/DictionaryDatabase), from a small text description
// (data/books/<id>.txt), and packs them as the zip that DownloadTask unpacks.
//
// File layout (.syd): a 98-byte header ("SY", 10 chars, 3x2 digits, version 2 digits, 2 digits,
// 4 bytes, entry count 4 digits, 48-byte UTF-16LE title, 12 + 8 chars), then 62 + 40 reserved
// bytes (count 0 still reserves one 40-byte slot), then the entry tree in depth-first order: each
// entry is a 128-byte UTF-16LE name, five little-endian ints (tag 148, flags: kind 0 folder /
// 4 UTF-16LE text, child count, index, data size) and, for a text entry, its data ended with a NUL
// character (DictionaryLoader turns the last character of TINFO, STYLES and BOOKINFO into a space),
// XOR-ed by XorCipher mode = the header's version. A book's audio files are placeholders: silence.
package tw.com.renberio.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class BookFile {
    static final int VERSION = 1;          // XorCipher mode 1: every byte XOR 0x80

    static class Entry {
        final String name;
        final boolean folder;
        final List<Entry> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        final int indent;

        Entry(String name, boolean folder, int indent) {
            this.name = name;
            this.folder = folder;
            this.indent = indent;
        }
    }

    final Entry root;

    private BookFile(Entry root) {
        this.root = root;
    }

    /** Reads a description: 2-space indents make the tree; "name/" is a folder; lines under an entry are its text. */
    static BookFile read(File file, String id) throws IOException {
        Entry root = new Entry(id, true, -1);
        List<Entry> stack = new ArrayList<>();
        stack.add(root);
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String text = line.trim();
            if (text.length() == 0 || text.startsWith("#")) {
                continue;
            }
            int indent = line.indexOf(text.charAt(0));
            while (stack.get(stack.size() - 1).indent >= indent) {
                stack.remove(stack.size() - 1);
            }
            Entry top = stack.get(stack.size() - 1);
            if (!top.folder) {
                top.text.append(text);
                continue;
            }
            boolean folder = text.endsWith("/");
            Entry entry = new Entry(folder ? text.substring(0, text.length() - 1).trim() : text, folder, indent);
            top.children.add(entry);
            stack.add(entry);
        }
        return new BookFile(root);
    }

    /** The book's vocabulary list, from TINFO's <vocs>. */
    List<String> vocabularies() {
        for (Entry e : root.children) {
            if (!e.folder && e.name.equals("TINFO")) {
                String t = e.text.toString();
                int a = t.indexOf("<vocs>");
                int b = t.indexOf("</vocs>");
                if (a >= 0 && b > a) {
                    return Arrays.asList(t.substring(a + 6, b).split(","));
                }
            }
        }
        return new ArrayList<>();
    }

    /** The trial edition ("_50"): the first half (at least one) of the content folders and entries. */
    BookFile half() {
        Entry copy = new Entry(root.name, true, -1);
        List<Entry> content = new ArrayList<>();
        for (Entry e : root.children) {
            if (e.folder || !e.name.equals("TINFO")) {
                content.add(e);
            }
        }
        int keep = Math.max(1, (content.size() + 1) / 2);
        for (Entry e : root.children) {
            if (!content.contains(e) || content.indexOf(e) < keep) {
                copy.children.add(e);
            }
        }
        return new BookFile(copy);
    }

    byte[] toSyd(String title, String code) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ascii(out, "SY", 2);
        ascii(out, "RENBERIO", 10);
        ascii(out, "240101", 6);                            // three 2-digit fields
        ascii(out, String.format("%02d", VERSION), 2);
        ascii(out, "00", 2);
        out.write(new byte[4], 0, 4);
        ascii(out, "0000", 4);                              // entry count field: 0 (one reserved slot)
        byte[] t = new byte[48];
        byte[] u = ("\uFEFF" + title).getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(u, 0, t, 0, Math.min(u.length, t.length) & ~1);
        out.write(t, 0, t.length);
        ascii(out, code, 12);
        ascii(out, "20240101", 8);
        out.write(new byte[62 + 40], 0, 62 + 40);
        int[] index = {0};
        writeEntry(out, root, index);
        return out.toByteArray();
    }

    private static void writeEntry(ByteArrayOutputStream out, Entry e, int[] index) {
        byte[] name = new byte[128];
        byte[] n = e.name.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(n, 0, name, 0, Math.min(n.length, 126));
        out.write(name, 0, name.length);
        byte[] data = e.folder ? new byte[0] : (e.text + "\u0000").getBytes(StandardCharsets.UTF_16LE);
        writeInt(out, 148);
        writeInt(out, e.folder ? 0 : 4);
        writeInt(out, e.folder ? e.children.size() : 0);
        writeInt(out, index[0]++);
        writeInt(out, data.length);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= 0x80;                                // XorCipher mode 1 (VERSION)
        }
        out.write(data, 0, data.length);
        for (Entry c : e.children) {
            writeEntry(out, c, index);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void ascii(ByteArrayOutputStream out, String s, int size) {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) ' ');
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, 0, Math.min(a.length, size));
        out.write(b, 0, size);
    }

    /** Silent MPEG-1 Layer III audio (mono, 32 kbit/s, 44.1 kHz) lasting about the given seconds. */
    static byte[] silence(int seconds) {
        int frames = seconds * 44100 / 1152 + 1;           // 1152 samples a frame
        byte[] mp3 = new byte[frames * 104];                // 144 * 32000 / 44100 bytes a frame
        for (int i = 0; i < mp3.length; i += 104) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = 0x10;
            mp3[i + 3] = (byte) 0xC0;
        }
        return mp3;
    }

    /** A zip of the named files, as DownloadTask unpacks it into <storage>/<id>/. */
    static byte[] zip(Map<String, byte[]> files) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> f : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(f.getKey()));
                    zip.write(f.getValue());
                    zip.closeEntry();
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
