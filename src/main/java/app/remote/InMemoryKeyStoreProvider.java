/*
 * Builds an empty KeyStore of the requested type on first use, caches it under the instance lock,
 * and pairs it with an EmptyPasswordProvider for the key manager that the base class builds.
 */
package app.remote;

import arc.network.secure.ExKeyStoreProblem;

import java.security.KeyStore;

/**
 * Provides a {@link KeyStore} of the given type that is not loaded from a file.
 */
public class InMemoryKeyStoreProvider extends AbstractKeyStoreContext
{
  private final String type;

  private final PasswordProvider password;

  private KeyStore keyStore;

  public InMemoryKeyStoreProvider(String type)
  {
    this.type = type;
    this.password = new EmptyPasswordProvider();
  }

  @Override
  protected synchronized KeyStore loadKeyStore()
  {
    if (keyStore == null)
    {
      keyStore = createKeyStore();
    }

    return keyStore;
  }

  protected PasswordProvider getPassword()
  {
    return password;
  }

  private KeyStore createKeyStore()
  {
    try
    {
      KeyStore keyStore = KeyStore.getInstance(type);
      // Loading with null arguments initialises a fresh, empty store; a KeyStore that was never
      // loaded rejects later operations.
      keyStore.load(null, null);

      return keyStore;
    }
    catch (Exception e)
    {
      throw new ExKeyStoreProblem("Could not open KeyStore", e);
    }
  }
}
