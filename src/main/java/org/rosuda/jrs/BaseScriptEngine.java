/*
 * Supplies the javax.script plumbing shared by engines that implement call. Scripts from a reader
 * are read whole into a string and handed to eval(String), and every Invocable entry point funnels
 * into call with a receiver object. invokeFunction and the receiverless getInterface pass the
 * engine-scope bindings as that receiver, so their entries can become named arguments.
 * getInterface builds a dynamic proxy whose methods each become one call.
 */
package org.rosuda.jrs;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

/**
 * The generic parts of a ScriptEngineEx: scripts from readers, bindings, and Invocable through
 * call.
 */
public abstract class BaseScriptEngine extends AbstractScriptEngine implements ScriptEngineEx, Invocable {

	protected ScriptEngineFactory factory;

	public ScriptEngineFactory getFactory() {
		return factory;
	}

	public Bindings createBindings() {
		return new SimpleBindings();
	}

	public Object eval(Reader reader, ScriptContext context) throws ScriptException {
		StringWriter script = new StringWriter();
		try {
			// Reads the reader to its end before anything runs, so a script is only evaluated as a
			// whole; a read failure surfaces as a ScriptException.
			reader.transferTo(script);
		} catch (IOException e) {
			throw new ScriptException(e);
		}
		return eval(script.toString(), context);
	}

	// the engine-scope bindings go along as named arguments (see ScriptEngineEx.call)
	public Object invokeFunction(String name, Object... args) throws ScriptException {
		return call(null, getBindings(ScriptContext.ENGINE_SCOPE), name, args);
	}

	public Object invokeMethod(Object thiz, String name, Object... args) throws ScriptException {
		// thiz goes as the receiver, and only a non-empty Map receiver adds named arguments.
		return call(null, thiz, name, args);
	}

	public <T> T getInterface(Class<T> clasz) {
		return getInterface(getBindings(ScriptContext.ENGINE_SCOPE), clasz);
	}

	// each method calls the function of its name and converts the result to its return type;
	// Object's own methods stay in Java
	public <T> T getInterface(final Object thiz, Class<T> clasz) {
		return clasz.cast(Proxy.newProxyInstance(clasz.getClassLoader(), new Class<?>[]{clasz}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Methods such as toString or hashCode run on the handler itself instead of
				// reaching the script.
				if (method.getDeclaringClass() == Object.class)
					return method.invoke(this, args);
				// A method with no parameters arrives with args null, which is replaced by an
				// empty array so call's argument loop still works; the declared return type drives
				// the result conversion.
				return call(method.getReturnType(), thiz, method.getName(), args == null ? new Object[0] : args);
			}
		}));
	}
}
