package errors;

import exceptions.ExceptionHandler;
import exceptions.ExceptionHandlers;

/**
 * Exception handler that forwards errors to the static report helper
 * of its owner.
 */
public final class ErrorReporter 
implements ExceptionHandler {

	public final ErrorSink owner;
	
	public ErrorReporter(ErrorSink errorSink) {
		owner = errorSink;
	}

	@Override
	public final void onError(Exception e) {
		ErrorSink.report(owner, e);
	}

	@Override
	public void onError(Exception e, String string) {
		// Only the single-argument form reaches the owner; this form passes the handler itself
		// instead.
		ExceptionHandlers.onError(this, e, string);

	}

}
