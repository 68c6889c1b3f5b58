/*
 * Runs the same program through Rserve by setting RScriptFactory.defaultHost before any engine is
 * created.
 */
package org.rosuda.jrs;

import org.junit.Test;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;
import org.rosuda.jrs.test.RScriptTest;

/**
 * The program's own run of every job against an Rserve server on localhost, started here when
 * none answers (and then shut down).
 */
public class RserveProgramTest {

  @Test
  public void runsAgainstRserve() throws Exception {
    boolean started = false;
    try {
      // A connection to the default local port tells whether a server already answers.
      new RConnection().close();
    } catch (RserveException e) {
      new ProcessBuilder("Rscript", "-e", "Rserve::Rserve(args = '--no-save')")
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
          .start().waitFor();
      started = true;
    }
    try {
      RScriptFactory.defaultHost = "localhost";
      RScriptTest.main(new String[0]);
    } finally {
      // Only a server started here is shut down; one that was already running is left alone.
      if (started)
        new RConnection().shutdown();
    }
  }
}
