// Stand-in for BidMachine's rendering Error: a message and the throwable it came from.
package io.bidmachine.rendering.model;

public class Error {
    private final String message;
    private final Throwable cause;

    public Error(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    public static Error create(Throwable throwable) {
        return new Error(throwable.getMessage() != null ? throwable.getMessage() : throwable.toString(), throwable);
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "Error{" + message + "}";
    }
}
