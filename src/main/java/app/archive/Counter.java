/*
 * A mutable int holder that can be shared and updated through a reference.
 */
package app.archive;

public final class Counter {
    public int count;
}
