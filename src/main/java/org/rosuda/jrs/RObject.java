package org.rosuda.jrs;

/**
 * Marks a Java object that goes to R as a named list of its bean properties (or of its public
 * fields when RexpConvert.useBean is false).
 */
public interface RObject {
}
