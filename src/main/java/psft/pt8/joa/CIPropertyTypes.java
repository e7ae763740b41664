package psft.pt8.joa;

/**
 * Names the numeric property type codes: four object-API types numbered 1 to 4, and the database
 * column types.
 */
public interface CIPropertyTypes
{
    public static final int PSPROPERTY_OA_TYPE_BOOL     = (0x01);
    public static final int PSPROPERTY_OA_TYPE_NUMBER   = (0x02);
    public static final int PSPROPERTY_OA_TYPE_FLOAT    = (0x03);
    public static final int PSPROPERTY_OA_TYPE_STRING   = (0x04);

    /**
     * Database types are numbered consecutively from 0: character 0, long character 1, number 2,
     * signed number 3, date 4, time 5, datetime 6.
     */
    public static final int PSPROPERTY_DB_TYPE_CHARACTER      = (0);
    public static final int PSPROPERTY_DB_TYPE_LONG_CHARACTER = (PSPROPERTY_DB_TYPE_CHARACTER + 1);
    public static final int PSPROPERTY_DB_TYPE_NUMBER         = (PSPROPERTY_DB_TYPE_LONG_CHARACTER + 1);
    public static final int PSPROPERTY_DB_TYPE_SIGNED_NUMBER  = (PSPROPERTY_DB_TYPE_NUMBER + 1);
    public static final int PSPROPERTY_DB_TYPE_DATE           = (PSPROPERTY_DB_TYPE_SIGNED_NUMBER + 1);
    public static final int PSPROPERTY_DB_TYPE_TIME           = (PSPROPERTY_DB_TYPE_DATE + 1);
    public static final int PSPROPERTY_DB_TYPE_DATETIME       = (PSPROPERTY_DB_TYPE_TIME + 1);
}
