package org.rosuda.jrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.rosuda.jrs.experimental.AsyncScriptEngine;

/**
 * The async engine under JRI.
 */
public class AsyncScriptEngineTest {

  @Test
  public void closeWaitsForTheRunningEvalAndClosesItsEngine() throws Exception {
    boolean[] closed = {false};
    RScriptEngine engine = new RScriptEngine(new RScriptFactory()) {
      public void close() {
        closed[0] = true;
        super.close();
      }
    };
    AsyncScriptEngine async = new AsyncScriptEngine(List.of(engine));
    async.eval("Sys.sleep(1); 2");
    async.close();
    assertTrue(async.getFuture().isDone());
    assertTrue(closed[0]);
    assertEquals(2.0, async.getFuture().get());
  }
}
