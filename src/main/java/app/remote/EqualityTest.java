/*
 * Pluggable comparison used by NullSafe.equalsWith once both arguments are non-null.
 */
package app.remote;

public interface EqualityTest
{
  public boolean areEqual(Object argL, Object argR);
}
