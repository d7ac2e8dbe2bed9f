package qunar.api.pojo.exception;

/**
 * An error status and its message, as a service answered them.
 */
public class RuntimeErrorMessage extends RuntimeException {
    private final int status;

    public RuntimeErrorMessage(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
