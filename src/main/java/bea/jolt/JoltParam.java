package bea.jolt;

/**
 * One field of a definition: its name, its number (from 1, in the order of the definition) and
 * its value type (an SBuffer type). The fields of a definition form a list.
 */
final class JoltParam {

    /**
     * The name is unique within a definition; lookups by name use it as a key.
     */
    String p_name;
    int p_id;
    int p_type;
    /**
     * Null at the last field.
     */
    JoltParam p_nextParam;

    JoltParam(String name, int id, int type) {
        p_name = name;
        p_id = id;
        p_type = type;
    }

    public String toString() {
        return p_name;
    }
}
