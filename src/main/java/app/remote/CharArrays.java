package app.remote;

/**
 * Copies character arrays, so a holder never shares its array with callers.
 */
public class CharArrays
{
  /**
   * Returns a copy of the given characters to be held, or null for null.
   */
  public static char[] wrap(char[] value)
  {
    return value == null ? null : value.clone();
  }

  /**
   * Returns a copy of held characters to be handed out, or null for null.
   */
  public static char[] unwrap(char[] value)
  {
    return value == null ? null : value.clone();
  }
}
