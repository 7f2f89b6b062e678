/*
 * Unchecked exception whose constructors build the message from the given text, the cause's
 * message, or both.
 */
package kd.isc.iscb.util.except;

/**
 * Business failure of the platform. Given a text and a cause, the message is the text followed by
 * the cause's message, as the texts end in "原因是：".
 */
public class IscBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(Throwable cause) {
		// The cause's message becomes the whole message.
		super(cause.getMessage(), cause);
	}

	public IscBizException(String message, Throwable cause) {
		// Plain concatenation: a cause whose message is null gives the text followed by "null".
		super(message + cause.getMessage(), cause);
	}
}
