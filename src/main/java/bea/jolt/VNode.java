package bea.jolt;

import java.util.Vector;

/**
 * The values of one field of a message, by occurrence. A field read from the wire knows only its
 * number until its name is asked for.
 */
final class VNode {

    String v_name;
    int v_id;
    /**
     * Holds one entry per occurrence, so index n is occurrence n of the field.
     */
    Vector v_values = new Vector();

    VNode(String name, int id) {
        v_name = name;
        v_id = id;
    }
}
