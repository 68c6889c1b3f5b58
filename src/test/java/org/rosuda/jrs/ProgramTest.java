/*
 * Runs RScriptTest.main with no arguments, so any failed assert or thrown exception fails this
 * test.
 */
package org.rosuda.jrs;

import org.junit.Test;
import org.rosuda.jrs.test.RScriptTest;

/**
 * The program's own run of every job, under JRI; its asserts need -ea (set in the pom).
 */
public class ProgramTest {

  @Test
  public void runsUnderJri() throws Exception {
    RScriptTest.main(new String[0]);
  }
}
