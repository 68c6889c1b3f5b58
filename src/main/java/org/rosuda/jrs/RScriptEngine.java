/*
 * Evaluates R code and calls R functions over an REngine, either an Rserve connection or
 * in-process JRI, converting values both ways with RexpConvert. call builds the call as R text,
 * assigning each Java argument to a hidden R variable first. The result is either converted back
 * or left in R behind an ROpaque. Under JRI, R's console output and input go through the current
 * ScriptContext's writers and reader.
 */
package org.rosuda.jrs;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REngine;
import org.rosuda.REngine.REngineCallbacks;
import org.rosuda.REngine.REngineInputInterface;
import org.rosuda.REngine.REngineOutputInterface;
import org.rosuda.REngine.Rserve.RConnection;

/**
 * The R script engine: in-process R through JRI, or an Rserve server on RScriptFactory.defaultHost.
 */
public class RScriptEngine extends BaseScriptEngine {

	private final REngine r;
	/**
	 * Only grows, so each kept result gets a fresh variable and earlier ones are never
	 * overwritten.
	 */
	private int opaques;

	RScriptEngine(RScriptFactory factory) throws Exception {
		this.factory = factory;
		r = RScriptFactory.defaultHost != null ? new RConnection(RScriptFactory.defaultHost)
				: REngine.engineForClass("org.rosuda.REngine.JRI.JRIEngine", new String[]{"--silent", "--no-save"}, new Console(), false);
	}

	public Object eval(String script, ScriptContext context) throws ScriptException {
		try {
			// With no requested type, the R type alone picks the Java type, e.g. a length-one
			// numeric becomes a Double.
			return RexpConvert.toJava(r.parseAndEval(script), null, null);
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	// the arguments go to R as variables .jrs.a0, .jrs.a1, ..., an ROpaque as its own variable;
	// a result to be kept as an ROpaque stays in a variable .jrs.o1, .jrs.o2, ...
	@SuppressWarnings("unchecked")
	public <T> T call(Class<T> returnType, Object object, String function, Object... args) throws ScriptException {
		try {
			StringBuilder call = new StringBuilder(function).append('(');
			for (int i = 0; i < args.length; i++)
				argument(call, null, args[i], ".jrs.a" + i);
			// Entries are matched against the function's formals, so unknown names are dropped
			// instead of failing the call: f(a, b) with argument 3.0 and {b=2, c=10} becomes
			// f(.jrs.a0,b=.jrs.nb).
			if (object instanceof Map && !((Map<?, ?>) object).isEmpty()) {
				REXP formals = r.parseAndEval("names(formals(" + function + "))");
				// A function without formals yields NULL here, so no entry matches.
				List<String> names = formals.isNull() ? List.of() : Arrays.asList(formals.asStrings());
				for (Map.Entry<?, ?> e : ((Map<?, ?>) object).entrySet())
					if (names.contains(e.getKey()))
						argument(call, (String) e.getKey(), e.getValue(), ".jrs.n" + e.getKey());
			}
			call.append(')');
			if (returnType != ROpaque.class)
				return (T) RexpConvert.toJava(r.parseAndEval(call.toString()), returnType, null);
			// The pre-increment makes the first name .jrs.o1.
			ROpaque opaque = new ROpaque(".jrs.o" + ++opaques);
			// The trailing NULL becomes the value of the whole expression, so the kept result is
			// never converted to Java.
			r.parseAndEval(opaque.name + " = " + call + "; NULL");
			return (T) opaque;
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	private void argument(StringBuilder call, String name, Object value, String variable) throws Exception {
		// A comma goes in unless the text still ends at the opening parenthesis, i.e. before the
		// first argument.
		if (call.charAt(call.length() - 1) != '(')
			call.append(',');
		if (name != null)
			call.append(name).append('=');
		// An ROpaque is referenced by its variable, so its value never crosses to Java; any other
		// value is assigned to variable first.
		if (value instanceof ROpaque) {
			call.append(((ROpaque) value).name);
		} else {
			r.assign(variable, RexpConvert.toREXP(value));
			call.append(variable);
		}
	}

	public void close() {
		r.close();
	}

	// R's console under JRI: the context's writers and reader
	private class Console implements REngineCallbacks, REngineOutputInterface, REngineInputInterface {

		public void RWriteConsole(REngine eng, String text, int oType) {
			// oType 0 is regular output and anything else goes to the error writer; the writer is
			// looked up on each write, so a context change takes effect at once.
			Writer writer = oType == 0 ? getContext().getWriter() : getContext().getErrorWriter();
			try {
				writer.write(text);
				writer.flush();
			} catch (IOException e) {
			}
		}

		public void RShowMessage(REngine eng, String text) {
			// Messages go to the error writer with a line end added.
			RWriteConsole(eng, text + "\n", 1);
		}

		public void RFlushConsole(REngine eng) {
		}

		public String RReadConsole(REngine eng, String prompt, int addToHistory) {
			RWriteConsole(eng, prompt, 0);
			StringBuilder line = new StringBuilder();
			try {
				// Reads one line, stopping at a newline or at end of input; at end of input the
				// line is empty and R still gets a newline.
				for (int c; (c = getContext().getReader().read()) >= 0 && c != '\n';)
					line.append((char) c);
			} catch (IOException e) {
			}
			return line.append('\n').toString();
		}
	}
}
