/*
 * Stores the characters through CharArrays.wrap and returns them through CharArrays.unwrap on each
 * getPassword call.
 */
package app.remote;

/**
 * POJO container for a password.
 */
public class Password implements PasswordProvider
{
  private final char[] chars;

  public Password(char[] value)
  {
    chars = CharArrays.wrap(value);
  }

  @Override
  public char[] getPassword()
  {
    return CharArrays.unwrap(chars);
  }
}
