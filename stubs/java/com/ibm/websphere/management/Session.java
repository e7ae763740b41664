package com.ibm.websphere.management;

/**
 * Stand-in for a config service workspace session. Changes made under a session stay pending
 * until the config service saves or discards it.
 */
public class Session
{
}
