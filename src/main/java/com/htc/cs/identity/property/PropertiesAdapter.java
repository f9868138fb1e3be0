package com.htc.cs.identity.property;

/**
 * A source of property values; its getters are looked up by name via reflection.
 */
public interface PropertiesAdapter {
}
