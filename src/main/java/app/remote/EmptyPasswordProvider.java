package app.remote;

/**
 * Provides an empty password.
 */
public class EmptyPasswordProvider implements PasswordProvider
{
  @Override
  public char[] getPassword()
  {
    return new char[0];
  }
}
