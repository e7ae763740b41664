/*
 * A mutable int holder with a public field, visible only inside this package.
 */
package psft.pt8.util;

class Counter {
    public int value = 0;
}
