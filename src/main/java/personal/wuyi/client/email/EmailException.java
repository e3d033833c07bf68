package personal.wuyi.client.email;

/**
 * Thrown by {@link EmailClient} when an email cannot be sent.
 */
public class EmailException extends Exception {
    private static final long serialVersionUID = 1L;

    public EmailException(String message, Throwable cause) {
        super(message, cause);
    }
}
