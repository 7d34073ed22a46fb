package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import uk.co.weltevik.minerva.util.Concurrency;

/**
 * Runs the causal engines' index-parallel work on the engine pool: every index is one unit of
 * work, the results come back in index order, and a unit's failure is rethrown as it was thrown,
 * the first failing index first.
 */
final class Parallel {
    
    private Parallel() {}
    
    /** Runs body over 0 through count - 1 on the engine pool. */
    static void forEach(int count, IntConsumer body) {
        // forEach is map with a null result per index, so it keeps map's failure order.
        map(count, i -> {
            body.accept(i);
            return null;
        });
    }
    
    /** Maps body over 0 through count - 1 on the engine pool, returning the results in index order. */
    static <T> List<T> map(int count, IntFunction<T> body) {
        List<Callable<Piece<T>>> tasks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int index = i;
            // Each task catches its own unchecked throwable, so every index runs and failures are
            // reported by index, not by finishing time.
            tasks.add((Callable<Piece<T>>) () -> {
                try {
                    return new Piece<T>(body.apply(index), null);
                } catch (RuntimeException | Error e) {
                    return new Piece<T>(null, e);
                }
            });
        }
        List<Piece<T>> pieces;
        try {
            pieces = Concurrency.invokeAllOnPool(Concurrency.enginePool(), tasks);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StructureLearningException("Interrupted", e);
        } catch (ExecutionException e) {
            // Tasks catch their unchecked throwables, so this branch is left for failures raised
            // outside a task's body.
            throw new StructureLearningException(String.valueOf(e.getCause()), e.getCause());
        }
        List<T> out = new ArrayList<>(count);
        for (Piece<T> piece : pieces) {
            // Scanning in index order rethrows the lowest failing index's throwable as it was
            // thrown, unwrapped.
            if (piece.failure instanceof RuntimeException) {
                throw (RuntimeException) piece.failure;
            }
            if (piece.failure instanceof Error) {
                throw (Error) piece.failure;
            }
            out.add(piece.value);
        }
        return out;
    }
    
    /** One unit's outcome: its value, or the throwable it failed with. */
    private static final class Piece<T> {
        
        final T value;
        final Throwable failure;
        
        Piece(T value, Throwable failure) {
            this.value = value;
            this.failure = failure;
        }
    }
}
