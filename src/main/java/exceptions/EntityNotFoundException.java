package exceptions;

/**
 * Thrown by the services; carries the account id of the caller's token.
 */
public class EntityNotFoundException extends Exception {
    private final String accountId;

    public EntityNotFoundException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
