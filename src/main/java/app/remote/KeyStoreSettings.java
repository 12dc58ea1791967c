package app.remote;

import java.io.File;

/**
 * The information required to locate and open a Java KeyStore file.
 */
public interface KeyStoreSettings
{
  /**
   * @return The key store type, or null for the default type.
   */
  String getType();

  /**
   * @return The key store file.
   */
  File getFile();

  /**
   * @return The password that opens the key store.
   */
  PasswordProvider getPassword();
}
