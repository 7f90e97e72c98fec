// Stand-in for the platform's runtime exception carrying an HTTP status.
package com.syratec.core.excp;

public class F9RuntimeException extends RuntimeException {
    private final int status;

    public F9RuntimeException(int status, String message) {
        super(message);
        this.status = status;
    }

    public F9RuntimeException(Throwable cause) {
        super(cause);
        this.status = 500;
    }
}
