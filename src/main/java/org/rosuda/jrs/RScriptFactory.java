/*
 * Describes the R engine to javax.script and creates engines; whether an engine uses Rserve or JRI
 * depends on defaultHost when it is constructed. The factory remembers the last engine it created
 * so that getLanguageVersion can ask R. Before any engine exists, that answer is null.
 */
package org.rosuda.jrs;

import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

/**
 * Creates R script engines: on an Rserve server when defaultHost is set, else in-process through
 * JRI (one R per JVM).
 */
public class RScriptFactory implements ScriptEngineFactory {

	/**
	 * The Rserve host, from the system property rserve.host; null: JRI.
	 */
	public static String defaultHost = System.getProperty("rserve.host");

	// the engine created last, which tells R's version
	private ScriptEngine engine;

	public String getEngineName() {
		return "R script engine";
	}

	public String getEngineVersion() {
		return "1.0";
	}

	public List<String> getExtensions() {
		return List.of("R", "r");
	}

	public List<String> getMimeTypes() {
		return List.of("text/x-R");
	}

	public List<String> getNames() {
		return List.of("R");
	}

	public String getLanguageName() {
		return "R";
	}

	public String getLanguageVersion() {
		try {
			// paste with sep '.' joins major and minor; an eval failure gives null rather than an
			// exception.
			return engine == null ? null : (String) engine.eval("paste(R.version$major, R.version$minor, sep = '.')");
		} catch (ScriptException e) {
			return null;
		}
	}

	public Object getParameter(String key) {
		// NAME and LANGUAGE both answer the language name; unknown keys give null.
		switch (key) {
		case ScriptEngine.ENGINE:
			return getEngineName();
		case ScriptEngine.ENGINE_VERSION:
			return getEngineVersion();
		case ScriptEngine.NAME:
		case ScriptEngine.LANGUAGE:
			return getLanguageName();
		case ScriptEngine.LANGUAGE_VERSION:
			return getLanguageVersion();
		default:
			return null;
		}
	}

	// R calls a method as a generic function of the object
	public String getMethodCallSyntax(String obj, String m, String... args) {
		// E.g. obj x, method summary and the argument "digits = 3" give summary(x, digits = 3).
		StringBuilder call = new StringBuilder(m).append('(').append(obj);
		for (String arg : args)
			call.append(", ").append(arg);
		return call.append(')').toString();
	}

	public String getOutputStatement(String toDisplay) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a"b becomes cat("a\"b").
		return "cat(\"" + toDisplay.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
	}

	public String getProgram(String... statements) {
		return String.join("\n", statements);
	}

	public ScriptEngine getScriptEngine() {
		try {
			// Each call constructs a new engine; a construction failure is rethrown unchecked
			// because this interface method declares no exception.
			return engine = new RScriptEngine(this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
