/*
 * Runs an end-to-end check of an R script engine through the javax.script API, its ScriptEngineEx
 * extension and the experimental AsyncScriptEngine. The constructor runs the tests in a fixed
 * order on one engine, so they share one R session: testFunction defines func1, func2 and func5,
 * which later tests call. The TestInf proxy from testInterface is reused by the opaque, bean and
 * named-argument tests. Checks use assert, so a failed check only stops the run when assertions
 * are enabled; otherwise the results are only printed.
 */
package org.rosuda.jrs.test;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.rosuda.jrs.RObject;
import org.rosuda.jrs.ROpaque;
import org.rosuda.jrs.RScriptFactory;
import org.rosuda.jrs.RexpConvert;
import org.rosuda.jrs.ScriptEngineEx;
import org.rosuda.jrs.experimental.AsyncScriptEngine;

public class RScriptTest {

  public static void main(String[] args) throws Exception {
    // Bean conversion is on at the start; testBean3 turns it off for every test that follows it.
    RexpConvert.useBean = true;
    new RScriptTest();
  }

  public RScriptTest() throws Exception {

    // The label only reports which backend RScriptFactory.defaultHost implies; nothing here
    // selects it.
    log.info("RScriptTest " + (RScriptFactory.defaultHost != null ? "Rserve" : "JRI")); 

    ScriptEngine engine = testDiscovery();
    testFactory(engine);
    testEval(engine);
    // Must run before testCall, testInterface, the bean tests and testAsync, which call the R
    // functions it defines.
    testFunction(engine);
    testCall(engine);
    TestInf inf = testInterface(engine);
    testOpaque(engine, inf);
    testBean(inf);
    testBean2(inf);
    testBean3(inf);
    testNamedArgs(engine, inf);
    testMapModel(engine);
    testAsync(engine); // experimental

    log.info("close");
    ((ScriptEngineEx) engine).close(); // close() is a method of ScriptEngineEx
  }

  public ScriptEngine testDiscovery() {
    log.info("testDiscovery");

    ScriptEngineManager mgr = new ScriptEngineManager();
    // ScriptEngineManager finds the engine through service discovery by file extension and returns
    // null if no factory lists "R".
    ScriptEngine engine = mgr.getEngineByExtension("R");
    assert engine != null;
    log.info(engine);

    return engine;
  }

  public void testIORedirect(ScriptEngine engine) throws Exception {
    // PrintWriter(String) throws FileNotFoundException if the file cannot be created.
    PrintWriter writer = new PrintWriter("/tmp/abc.out");
    engine.getContext().setWriter(writer);
    Object obj = engine.eval("readline(prompt = 'Enter something: ')");
    log.info("read obj: " + obj);
    writer.close();
  }

  public void testFactory(ScriptEngine engine) {
    log.info("testFactory");

    ScriptEngineFactory factory = engine.getFactory();

    log.info(factory);
    log.info(factory.getEngineName());
    log.info(factory.getEngineVersion());
    log.info(factory.getExtensions());
    log.info(factory.getMimeTypes());
    log.info(factory.getNames());
    log.info(factory.getLanguageName());
    log.info(factory.getLanguageVersion());
    log.info(factory.getParameter(ScriptEngine.NAME));
    log.info(factory.getMethodCallSyntax("obj", "method", "arg1", "arg2"));
    log.info(factory.getOutputStatement("Hello World"));
    log.info(factory.getProgram("line1", "line2"));
  }

  public void testEval(ScriptEngine engine) throws Exception {
    log.info("testEval");

    // The value of the last expression is returned, and R keeps 3 as a double, so it compares with
    // Double 3.
    Object obj = engine.eval("a = 3; print(a); a; b = 'dfe'; a");

    assert obj.equals(new Double(3));
    log.info(obj);
  }

  public void testFunction(ScriptEngine engine) throws Exception {
    log.info("testFunction");

    // func1 returns i + 2 while zzz keeps its default 0, else zzz: func1(2, "str") gives 4, and
    // func1(2, "str", 3.3, "abc") gives "abc".
    engine.eval("func1 = function(i, s = 'abc', d = 1, zzz = 0){ print(i); print(s); print(zzz); if(zzz == 0) i + 2 else zzz; }");
    engine.eval("func2 = function(i, d=1.2, s=NULL, e='NO', b=FALSE)\n{ ret = list(i=i, d=d, s=s, e=e, b=b); print(ret); ret; }");
    engine.eval("func5 = function(a, b=1) { print(a); a }");

    int i = 2;
    String s = "str";
    double d = 3.3;
    String zzz = "abc";

    Invocable inf = (Invocable) engine;
    Object obj = inf.invokeFunction("func1", i, s);

    assert obj.equals(new Double(4));
    log.info(obj);

    obj = inf.invokeFunction("func1", i, s, d, zzz);

    assert obj.equals(zzz);
    log.info(obj);
  }

  public void testCall(ScriptEngine engine) throws ScriptException {
    log.info("testCall");

    ScriptEngineEx engineEx = (ScriptEngineEx) engine;
    // With a null return type the R list is converted by its own shape; the asserts expect a map
    // where R NULL becomes null and FALSE becomes Boolean.FALSE.
    Map<Object, Object> map = engineEx.call(null, null, "func2", 1);

    assert map.get("i").equals(new Integer(1));
    assert map.get("e").equals("NO");
    assert map.get("d").equals(new Double(1.2));
    assert map.get("s") == null;
    assert map.get("b") == Boolean.FALSE;
    log.info(map);
  }

  public TestInf testInterface(ScriptEngine engine) throws Exception {
    log.info("testInterface");

    int i = 2;
    String s = "str";

    // Each TestInf method is expected to call the R function of the same name, with its declared
    // return type choosing the conversion, as the asserts below rely on.
    TestInf inf = ((Invocable) engine).getInterface(TestInf.class);
    log.info(inf);

    int obj = inf.func1(i, s);
    assert obj == 4;
    log.info(obj);

    return inf;
  }

  public void testOpaque(ScriptEngine engine, TestInf inf) throws Exception {
    log.info("testOpaque");

    engine.eval("test3=function(i) { i; }");
    engine.eval("test4=function(i, e) { print(i); print(e); i; }");

    // test3 returns its argument unchanged; the ROpaque return type keeps the result as a handle,
    // which test4 receives back and returns as 88.
    ROpaque o = inf.test3(88);
    log.info(o);

    int i = inf.test4(o, MyEnum.YES);
    assert i == 88;
    log.info(i);
  }

  public void testBean(TestInf inf) {
    log.info("testBean");

    // func2's defaults fill the rest: e = 'NO' maps to MyEnum.NO and b = FALSE to false.
    TestBean bean = inf.func2(1, 2., "3");

    assert bean.i == 1;
    assert bean.d == 2.;
    assert bean.s.equals("3");
    assert bean.e == MyEnum.NO;
    assert !bean.b;
    log.info(bean);
  }

  public void testBean2(TestInf inf) {
    log.info("testBean2");

    TestBean2 bean = inf.func2(1, 2., "3", MyEnum.YES, new boolean[]{true, false});

    assert bean.i == 1;
    assert bean.d == 2.;
    assert bean.s.equals("3");
    assert bean.e == MyEnum.YES;
    assert bean.b;
    log.info(bean);

    // This one-argument overload declares Map<?, ?>, so the same R list comes back as a map
    // instead of a bean.
    @SuppressWarnings("unchecked")
    Map<Object, Object> map = (Map<Object, Object>) inf.func2(4);

    assert map.get("i").equals(new Integer(4));
    log.info(map);
  }

  public void testBean3(TestInf inf) {
    log.info("testBean3");

    // The flag is static, so array conversion stays in force for the rest of the run.
    RexpConvert.useBean = false; // do this test with array conversion

    TestBean3 bean3 = new TestBean3(1);

    // func5 returns its argument, so the round trip must bring every field back equal.
    TestBean3 r = inf.func5(bean3);

    assert r.equals(bean3);
    log.info(inf.func5(bean3, 1));
  }

  public void testNamedArgs(ScriptEngine engine, TestInf inf) {
    log.info("testNamedArgs");

    String zzz = "xyz";
    // Binds zzz in the engine; the assert expects this bound value back from a call that passes
    // only three arguments.
    engine.put("zzz", zzz);

    String obj = inf.func1(4, "def", 1.1);

    assert obj.equals(zzz);
  }

  public void testMapModel(ScriptEngine engine) throws Exception {
    log.info("testMapModel");

    Map<Object, Object> map = new HashMap<Object, Object>();
    // The map keys become the variables named in the formula y ~ x; both columns hold three
    // values.
    map.put("x", new Double[]{2.2, 3.1, 4.4});
    map.put("y", new int[]{1, 2, 3});

    ScriptEngineEx scriptEngineEx = (ScriptEngineEx) engine;

    // The fitted model is kept as an ROpaque handle and passed back to predict with the same data.
    ROpaque opaque = scriptEngineEx.call(ROpaque.class, null, "lm", "y ~ x", map);

    double[] p = scriptEngineEx.call(null, null, "predict", opaque, map);
    scriptEngineEx.call(null, null, "print", map);
    log.info(Arrays.toString(p));
  }

  public void testAsync(ScriptEngine engine) throws Exception {
    log.info("testAsync");

    // One engine gives a pool of one thread and one queued engine.
    AsyncScriptEngine async = new AsyncScriptEngine(Collections.singletonList((ScriptEngineEx)engine));
    Object ret = async.invokeFunction("func1", 3, "str");
    // The wrapper hands back null; the value arrives only through getFuture, and func1(3, "str")
    // yields 3 + 2 = 5.
    assert ret == null;
    ret = async.getFuture().get();
    assert ret.equals(new Double(5));
    log.info(ret);

    async.close();
  }

  /**
   * The constant names match the R strings 'YES' and 'NO' used by func2.
   */
  enum MyEnum {YES, NO};

  /**
   * Field names match the list names that func2 returns (i, d, s, e, b).
   */
  public static class TestBean {
    public int i;
    public double d;
    public String s;
    public MyEnum e;
    public boolean b;
    public String toString() {
      return getClass() + " " + i + " " + d + " " + s + " " + e + " " + b;
    }

    public int getI() {
      return i;
    }
    public void setI(int i) {
      this.i = i;
    }
    public double getD() {
      return d;
    }
    public void setD(double d) {
      this.d = d;
    }
    public String getS() {
      return s;
    }
    public void setS(String s) {
      this.s = s;
    }
    public MyEnum getE() {
      return e;
    }
    public void setE(MyEnum e) {
      this.e = e;
    }
    public boolean getB() {
      return b;
    }
    public void setB(boolean b) {
      this.b = b;
    }
    
  }

  /**
   * Has the same fields as TestBean and adds only the RObject interface, so the two func2
   * overloads cover both kinds of bean.
   */
  public static class TestBean2 extends TestBean implements RObject {
  }

  /**
   * Holds one field of each supported shape: primitive, boxed, array, nested array, map, list,
   * enum, bytes and null, to test the round trip through func5.
   */
  static public class TestBean3 implements RObject {

    public boolean b;
    public Boolean B;
    public boolean[] bs;
    public Boolean[] Bs;

    public int i;
    public Integer I;
    public int[] is;
    public Integer[] Is;

    public double d;
    public Double D;
    public double[] ds;
    public Double[] Ds;
    public double[][] dss;

    public String str;
    public String[] strs;

    public Map<String, String> map;

    public Object[] array;
    public List<Object> list;

    public MyEnum enm;

    public byte[] bytes;

    public Object Null;

    public TestBean3() {
    }

    /**
     * Fills each field with sample values, while the no-argument constructor leaves the defaults.
     */
    public TestBean3(int x) {
      b = true;
      B = Boolean.FALSE;
      bs = new boolean[]{false, true};
      Bs = new Boolean[]{true, false};

      i = 1;
      I = 2;
      is = new int[]{3, 4};
      Is = new Integer[]{5, 6};

      d = 1.1;
      D = 2.2;
      ds = new double[]{3.3, 4.4};
      // Arrays.equals on Double[] uses Double.equals, which counts NaN as equal to NaN, so this
      // entry survives the comparison.
      Ds = new Double[]{5.5, 6.6, Double.NaN};
      dss = new double[][]{{1.1, 2.2}, {3.3, 4.4}};

      str = "abc";
      strs = new String[]{"def", "123"};

      map = new HashMap<String, String>();
      map.put("1", "a");
      map.put("2", "b");

      array = new Object[]{1, 2, 3, 4};
      // Arrays.asList returns a fixed-size list backed by array.
      list = Arrays.asList(array);

      enm = MyEnum.YES;

      bytes = new byte[]{1, 2, 3, 4};
    }

    /**
     * B, I, D, str and map are dereferenced, so they must be non-null on this object; Null is
     * compared by reference.
     */
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof TestBean3)) {
        return false;
      }
      TestBean3 tb3 = (TestBean3) obj;

      return b == tb3.b &&
          B.equals(tb3.B) &&
          Arrays.equals(bs, tb3.bs) &&
          Arrays.equals(Bs, tb3.Bs) &&

          i == tb3.i &&
          I.equals(tb3.I) &&
          Arrays.equals(is, tb3.is) &&
          Arrays.equals(Is, tb3.Is) &&

          d == tb3.d &&
          D.equals(tb3.D) &&
          Arrays.equals(ds, tb3.ds) &&
          Arrays.equals(Ds, tb3.Ds) &&
          Arrays.deepEquals(dss, tb3.dss) &&

          str.equals(tb3.str) &&
          Arrays.equals(strs, tb3.strs) &&

          map.equals(tb3.map) &&

          Arrays.equals(array, tb3.array) &&
          list.equals(tb3.list) &&

          enm == tb3.enm &&

          Arrays.equals(bytes, tb3.bytes) &&
          Null == tb3.Null;
    }

  }

  private static class log {
    /**
     * Prints to standard output.
     */
    static void info(Object obj) {
      System.out.println(obj);
    }
  }

  /**
   * Overloads that differ by argument count or types still reach the same R function, so one R
   * function serves several Java signatures.
   */
  interface TestInf {
    int func1(int i, String s);
    String func1(int i, String s, double d);
    TestBean func2(int i, double d, String s);
    TestBean2 func2(int i, double d, String s, MyEnum e, boolean[] b);
    Map<?, ?> func2(int i);
    ROpaque test3(int i);
    int test4(ROpaque o, MyEnum e);
    TestBean3 func5(TestBean3 bean);
    Object func5(TestBean3 bean, int x);
  }

}
