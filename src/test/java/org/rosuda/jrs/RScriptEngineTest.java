/*
 * Tests one shared JRI engine, created when the class loads and closed after all tests have run.
 */
package org.rosuda.jrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Map;

import javax.script.ScriptException;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The engine's error paths, named arguments and console, under JRI.
 */
public class RScriptEngineTest {

  static RScriptEngine engine = (RScriptEngine) new RScriptFactory().getScriptEngine();

  @AfterClass
  public static void close() {
    engine.close();
  }

  @Test
  public void errorsAreScriptExceptions() {
    // A runtime error and a parse error of incomplete code must both surface as ScriptException.
    for (String script : new String[]{"stop('failed')", "1 +"}) {
      try {
        engine.eval(script);
        fail(script);
      } catch (ScriptException e) {
      }
    }
    try {
      // call wraps failures the same way; stop('failed') raises an R error.
      engine.call(null, null, "stop", "failed");
      fail();
    } catch (ScriptException e) {
    }
  }

  @Test
  public void bindingsArePassedOnlyToFormals() throws Exception {
    engine.eval("f = function(a, b = 1) a + b");
    // a = 3.0 and b = 2.0 give 5.0, while c is not a formal of f and is dropped.
    assertEquals((Object) 5.0, engine.call(null, Map.of("b", 2.0, "c", 10.0), "f", 3.0));
  }

  @Test
  public void consoleGoesToTheContextWriter() throws Exception {
    StringWriter writer = new StringWriter();
    // The console callback looks up the writer on each write, so setting it here takes effect for
    // the next eval.
    engine.getContext().setWriter(writer);
    engine.eval("cat('printed by R')");
    assertEquals("printed by R", writer.toString());
  }
}
