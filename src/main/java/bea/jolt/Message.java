/*
 * Read-only view that JoltMessage implements: occurrence counts, then typed getters for occurrence
 * 0 and for any occurrence, each returning the given default when the value is missing. In
 * JoltMessage an unknown name also gives the default, while a value of another kind can throw
 * ClassCastException.
 */
package bea.jolt;

/**
 * The fields of a message as its receiver reads them, by name and occurrence.
 */
public interface Message
{
    int getOccurrenceCount(String name);
    byte getByteDef(String name, byte defaultValue);
    short getShortDef(String name, short defaultValue);
    int getIntDef(String name, int defaultValue);
    float getFloatDef(String name, float defaultValue);
    double getDoubleDef(String name, double defaultValue);
    String getStringDef(String name, String defaultValue);
    String getMBStringDef(String name, String defaultValue);
    byte[] getBytesDef(String name, byte[] defaultValue);
    byte getByteItemDef(String name, int occ, byte defaultValue);
    short getShortItemDef(String name, int occ, short defaultValue);
    int getIntItemDef(String name, int occ, int defaultValue);
    float getFloatItemDef(String name, int occ, float defaultValue);
    double getDoubleItemDef(String name, int occ, double defaultValue);
    String getStringItemDef(String name, int occ, String defaultValue);
    byte[] getBytesItemDef(String name, int occ, byte[] defaultValue);
    String getMBStringItemDef(String name, int occ, String defaultValue);
}
