package bea.jolt;

import java.nio.charset.Charset;

/**
 * The character set of this client's multibyte strings: the JVM's default.
 */
final class MBEncoding {

    static String getMBEncoding() {
        // Returns the canonical name, which Charset.forName accepts.
        return Charset.defaultCharset().name();
    }
}
