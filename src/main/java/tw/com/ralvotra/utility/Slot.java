/*
 * Abstract base that stores one int value given to the constructor.
 */
package tw.com.ralvotra.utility;

public abstract class Slot {
    public int value = 0;
    public Slot(int v) {
        value = v;
    }
}
