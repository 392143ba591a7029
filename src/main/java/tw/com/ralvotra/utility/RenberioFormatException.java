/*
 * Checked exception with a message, thrown when a header does not start with the expected marker.
 */
package tw.com.ralvotra.utility;

public class RenberioFormatException extends Exception {
    public RenberioFormatException(String message) {
        super(message);
    }
}
