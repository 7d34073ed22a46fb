package uk.co.weltevik.minerva.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Utility. Similar to the Parallel class from .NET Parallel Extensions.
 * Provides methods to parallelize loops.
 *
 */
public final class Parallel {

    private Parallel() {
        //not called
    }
    
  public interface LoopBody<T> { 
      void run(T i); 
  }

  /**
   * Similar to C# Parallel.ForEach, performs the specified action for each
   * element in List of T, and possibly the parameters in parallel.
   *
   * @param <T> type the 
   * @param parameters List of T - the parameters for the parallel processing
   * @param loopBody the exact instructions to be performed on the the
   * parameters
   */
  public static <T> void ForEach(
          Iterable<T> parameters, LoopBody<T> loopBody) {

	    // One task is built per element, so the whole iterable is walked before any work starts;
	    // an empty iterable submits an empty list.
	    List<Callable<Void>> tasks = new ArrayList<>();
        for(T param: parameters) {
            // Each lambda captures its own loop variable, so every task sees the element it was
            // created for.
            tasks.add(()->{
                loopBody.run(param);
                return null;
            });
        }
        // Blocks until the pool call returns; the loop bodies are expected to be independent of
        // each other, since no order among them is set here.
        runOnEnginePool(tasks);
 
    }

  /**
   * Equivalent to C# Parallel.For.
   *
   * @param start start index of loop (inclusive 
   * @param stop end index of loop (exclusive) 
   * @param loopBody the actual loop
   */
  public static void For(
          int start, int stop, LoopBody<Integer> loopBody) {
      
	  List<Callable<Void>> tasks = new ArrayList<>();
      // An empty range (stop less than or equal to start) submits no tasks; for example start 2,
      // stop 5 runs the body for 2, 3 and 4.
      for (int i = start; i < stop; i++) {
          // Copies the index into an effectively final boxed value so each lambda keeps the index
          // of its own iteration.
          Integer k = i;
          tasks.add(()->{
              loopBody.run(k);
              return null;
          });
      }
      runOnEnginePool(tasks);

  }

  /**
   * Runs the loop tasks on the shared engine pool.
   * Interruption restores the interrupt flag; an Error or RuntimeException
   * cause is rethrown as-is; any other cause is wrapped in a RuntimeException.
   */
  private static void runOnEnginePool(List<Callable<Void>> tasks) {
      try {
          Concurrency.invokeAllOnPool(Concurrency.enginePool(), tasks);
      } catch (InterruptedException ex) {
          // Sets the interrupt flag again so callers further up can still see that the thread was
          // interrupted.
          Thread.currentThread().interrupt();
          throw new RuntimeException("Parallel loop interrupted", ex);
      } catch (ExecutionException ex) {
          // Unwraps the pool's wrapper so callers get the body's own exception rather than an
          // ExecutionException.
          Throwable cause = ex.getCause();
          if (cause instanceof Error) {
              throw (Error) cause;
          } else if (cause instanceof RuntimeException) {
              throw (RuntimeException) cause;
          } else {
              throw new RuntimeException("Exception in parallel loop body", cause);
          }
      }
  }

  
}
