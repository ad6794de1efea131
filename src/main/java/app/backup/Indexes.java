/*
 * Converts a 1-based index to a 0-based one, for example 3 to 2.
 */
package app.backup;

public abstract class Indexes {
    // zero is not a valid value and raises a NullPointerException
    public static int decrement(int i) {
        if (i == 0) {
            throw new NullPointerException();
        }
        return i - 1;
    }
}
