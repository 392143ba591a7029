/*
 * Plain holder pairing a label with an on/off state.
 */
package tw.com.renberio.mebookv3;

public class NamedFlag {
    public String label;
    public boolean enabled;
}
