package arc.network.secure;

/**
 * Unchecked failure to read, open or use a key store.
 */
public class ExKeyStoreProblem extends RuntimeException {

  public ExKeyStoreProblem( String message, Throwable cause )
  {
    super( message, cause );
  }
}
