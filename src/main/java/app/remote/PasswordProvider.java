package app.remote;

/**
 * An object which can provide a password.
 */
public interface PasswordProvider
{
  /**
   * Retrieves the password.
   *
   * @return The password characters.
   */
  char[] getPassword();
}
