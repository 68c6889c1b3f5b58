package org.rosuda.jrs.experimental;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.rosuda.jrs.BaseScriptEngine;
import org.rosuda.jrs.ScriptEngineEx;

/*
 * (WIP)builds a script engine with all engines provided in an async fashion
 * call method takes ownership of one of the engines and
 * the other clients will be blocked until this will return to the FIFO ready queue
 * TODO add setQueue support to experiment with other queuing techniques
 * TODO possibly add support for more advanced & selective methods to be invoked in this context
 */
public class AsyncScriptEngine extends BaseScriptEngine {

	/**
	 * Holds only the Future of the most recent submit; each new eval or call replaces it, so an
	 * earlier result must be read before the next submission.
	 */
	private Future<?> future;
	private ExecutorService executor;
	private Queue<ScriptEngineEx> engines;

	public AsyncScriptEngine(Collection<ScriptEngineEx> engines) {
		// One worker thread per engine, so at most as many tasks run at once as there are engines,
		// and each running task can take one engine from the queue.
		this.executor = Executors.newFixedThreadPool(engines.size());
		this.engines = new LinkedBlockingQueue<ScriptEngineEx>(engines);
	}

	public Future getFuture() {
		return this.future;
	}

	@Override
	public Object eval(final String script, final ScriptContext context) {
		return submit(new EngineCallable<Object>() {
			@Override
			public Object call(ScriptEngineEx engine) {
				try {
					return engine.eval(script, context);
				} catch (ScriptException e) {
					// EngineCallable.call declares no checked exceptions, so the ScriptException
					// is wrapped; callers see it as the cause of an ExecutionException from
					// Future.get().
					throw new RuntimeException(e);
				}
			}
		});
	}

	// invoke the Rscript method as a function
	@Override
	public <T> T call(final Class<T> returnType, final Object object, final String function, final Object... args) {
		return submit(new EngineCallable<T>() {
			@Override
			public T call(ScriptEngineEx engine) {
				try {
					return engine.call(returnType, object, function, args);
				} catch (ScriptException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	// close all opened script engines, once the running tasks have put theirs back in the queue
	@Override
	public void close() {
		// shutdown stops new submissions; the tasks already submitted run to their end.
		this.executor.shutdown();
		try {
			this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (ScriptEngineEx engine : this.engines)
			engine.close();
	}

	// gets script engine from engines, invokes call method with script engine on this engine (for handling different returning results)
	// then adds this engine to the engines queue (in serial) and once any thread gets the engine removed from queue that thread is currently executing method.
	// the result is only available through getFuture(); this method always returns null
	private <T> T submit(final EngineCallable<T> callable) {
		this.future = this.executor.submit(new Callable<T>() {

			@Override
			public T call() {
				// remove() does not wait; it throws NoSuchElementException if the queue is empty.
				ScriptEngineEx engine = AsyncScriptEngine.this.engines.remove();
				try {
					return callable.call(engine);
				} finally {
					// In finally, so the engine goes back to the queue even when the script
					// throws; otherwise the pool would lose it.
					AsyncScriptEngine.this.engines.add(engine);
				}
			}

		});
		return null;
	}

	// this is like a Callable interface without exceptions 
	private interface EngineCallable<V> {
		V call(ScriptEngineEx engine);
	}

}
