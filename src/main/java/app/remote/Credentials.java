package app.remote;

/**
 * The domain, user and password that a connection logs on with.
 */
public class Credentials {

    private final String domain;
    private final String user;
    private final String password;

    public Credentials(String domain, String user, String password) {
        this.domain = domain;
        this.user = user;
        this.password = password;
    }

    /**
     * Copy constructor.
     */
    public Credentials(Credentials c) {
        this(c.domain, c.user, c.password);
    }

    public String getDomain() {
        return domain;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
