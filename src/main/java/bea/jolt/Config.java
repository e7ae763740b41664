package bea.jolt;

/** 
 * a class meant to contain internal configuration settings.
 */ 
class Config {
    /**
     * Domestic client setting, enabled by default.
     */
    static final boolean domesticClient = true; 

    /**
     * Debug setting, disabled by default.
     */
    static final boolean DEBUG = false; 

    /** 
     * Internal setting, disabled by default.
     */
    static final boolean INTERNAL = false;
}
