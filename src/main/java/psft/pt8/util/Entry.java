/*
 * A serializable name–value pair whose two parts are set together through set.
 */
package psft.pt8.util;

import java.io.Serializable;

public interface Entry extends Serializable {
    public String getName();
    public String getValue();

    public void set(String name, String value);
}
