package app.remote;

import javax.net.ssl.X509KeyManager;

/**
 * An object which can provide access to an instance of an {@link X509KeyManager}.
 */
public interface KeyManagerProvider
{
  /**
   * Retrieves the current {@link X509KeyManager}.
   *
   * @return An instance of {@link X509KeyManager}.
   */
  X509KeyManager getKeyManager();
}
