package exceptions;

/**
 * Thrown by the services; carries the account id of the caller's token.
 */
public class RelatedObjectNotExistException extends Exception {
    private final String accountId;

    public RelatedObjectNotExistException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
