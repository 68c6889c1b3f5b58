/*
 * Handles to R values, created and consumed by call through their variable name.
 */
package org.rosuda.jrs;

/**
 * An R value that stays in R: it names the R variable of the engine's that holds it.
 */
public class ROpaque {

	final String name;

	ROpaque(String name) {
		this.name = name;
	}
}
