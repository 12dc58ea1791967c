/*
 * Equality checks where two nulls are equal and a null against a non-null is unequal; otherwise
 * equals or a supplied EqualityTest decides.
 */
package app.remote;

/**
 * General Null Safe operations
 */
public class NullSafe
{
  public static boolean equalsNullSafe(Object argL, Object argR)
  {
    if(argL == null)
    {
      if(argR == null)
        return true;
      return false;
    }

    if(argR == null)
      return false;

    return argL.equals(argR);
  }
  
  public static boolean equalsWith(Object argL, Object argR, EqualityTest eqTest)
  {
    if(argL == null)
    {
      if(argR == null)
        return true;
      return false;
    }
    
    if(argR == null)
      return false;
    
    return eqTest.areEqual(argL, argR);
  }
}
