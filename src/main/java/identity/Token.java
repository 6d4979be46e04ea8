package identity;

/**
 * The caller's identity: the id of its Level1 account.
 */
public class Token {
    private final String accountId;

    public Token(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
