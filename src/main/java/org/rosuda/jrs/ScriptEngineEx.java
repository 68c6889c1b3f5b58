/*
 * Adds calling by name and closing to ScriptEngine; BaseScriptEngine routes its Invocable methods
 * through call, and callers close an engine to release what it holds.
 */
package org.rosuda.jrs;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * A script engine that calls script functions by name and holds resources to be closed.
 */
public interface ScriptEngineEx extends ScriptEngine {

	/**
	 * Calls the function with the arguments; the entries of an object that is a Map and whose
	 * names are formals of the function are passed as named arguments. The result is converted to
	 * returnType (null: the default conversion).
	 */
	<T> T call(Class<T> returnType, Object object, String function, Object... args) throws ScriptException;

	void close();
}
