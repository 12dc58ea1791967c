/*
 * Helpers for rethrowing throwables: errors and runtime exceptions pass through unchanged, checked
 * ones are wrapped in an unchecked exception, and a stack trace can be captured as text.
 */
package arc.exception;

import app.remote.ExpandingBuffer;

import java.io.PrintStream;

public class ThrowableUtil {
	/**
	 * Always throws; the RuntimeException return type lets callers write "throw propagate(t)" so
	 * the compiler treats that branch as ending.
	 */
	public static RuntimeException propagate(Throwable t) {
		if(t instanceof Error) {
			throw (Error) t;
		}
		if(t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		throw new ExWrappedException(t);
	}

	public static void rethrowIfError(Throwable t) {
		if(t instanceof Error) {
			throw (Error) t;
		}
	}

	public static String stackTraceToString(Throwable e) {
		ExpandingBuffer buff = new ExpandingBuffer(1024);
		e.printStackTrace(new PrintStream(buff));
		return buff.toString();
	}

	public static class ExWrappedException extends RuntimeException {
		ExWrappedException(Throwable wrapped) {
			super(wrapped);
		}
	}
}
