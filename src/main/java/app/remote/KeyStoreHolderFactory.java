package app.remote;

import java.security.KeyStore;

/**
 * Creates the {@link KeyStoreHolder} for given {@link KeyStoreSettings}.
 */
public class KeyStoreHolderFactory
{
  /**
   * Creates a holder of the key store file the settings name, of the settings' type or, where none
   * is set, of the default key store type.
   */
  public KeyStoreHolder create(KeyStoreSettings settings)
  {
    String type = settings.getType();

    if (type == null)
    {
      type = KeyStore.getDefaultType();
    }

    return new FileKeyStoreProvider(type, settings.getFile(), settings.getPassword());
  }
}
