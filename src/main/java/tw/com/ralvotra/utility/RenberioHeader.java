/*
 * Parses a fixed-layout header at a given offset of a seekable stream, keeping its version and
 * entry count and computing where the data begins. readHeader must run before dataOffset, count or
 * version hold parsed values. Most fields are read only to move the stream past them.
 */
package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RenberioHeader {
    public long dataOffset;
    public int count;
    public int version;

    public long readHeader(SeekableInputStream file, long start) throws RenberioFormatException {
        try {
            file.setCharset("US-ASCII");

            file.seek(start);
            // A stream whose header does not begin with SY is closed before the exception is
            // thrown, so the caller cannot reuse it.
            if ((file.readString(2)).compareTo("SY") != 0) {
                file.close();
                throw new RenberioFormatException("Not a Renberio");
            }

            file.readString(10);
            file.readDigits(2);
            file.readDigits(2);
            file.readDigits(2);
            version = file.readDigits(2);
            file.readDigits(2);
            // skip 4 bytes from the current position
            file.seek(file.getPosition() + 4);
            count = file.readDigits(4);
            file.readUnicodeString(48);
            file.readString(12);
            file.readString(8);

            // a count of 0 still reserves one 40-byte entry
            int c = count == 0 ? 1 : count;
            // Example: count 3 gives the current position + 62 + 120.
            dataOffset = file.getPosition() + 62 + c * 40;
            return dataOffset - start;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // I/O errors are printed and reported as a length of 0, and version or count may already
        // be set.
        return 0;
    }
}
