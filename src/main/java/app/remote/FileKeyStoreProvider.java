/*
 * Supplies a KeyStore of a given type backed by a file, creating it on first use and caching it
 * under the instance lock for later calls. If the file exists it is read with the configured
 * password; otherwise its parent directories are created and an empty store is started in memory,
 * with nothing written to disk here. Any failure, such as an unknown store type or a wrong
 * password, surfaces as ExKeyStoreProblem.
 */
package app.remote;

import arc.network.secure.ExKeyStoreProblem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;

public class FileKeyStoreProvider extends AbstractKeyStoreContext
{
  private final String type;

  private final File file;

  private final PasswordProvider password;

  private KeyStore keyStore;

  public FileKeyStoreProvider(String type, File file, PasswordProvider password)
  {
    this.type = type;
    this.file = file;
    this.password = password;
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

      if (file.exists())
      {
        try (InputStream in = openFileStream())
        {
          keyStore.load(in, getPassword().getPassword());
        }
      }
      else
      {
        // Ensure the directory exists prior to creating the KeyStore.
        file.getAbsoluteFile().getParentFile().mkdirs();

        // Create a new, empty KeyStore.
        keyStore.load(null);
      }

      return keyStore;
    }
    catch (Exception e)
    {
      throw new ExKeyStoreProblem("Could not load KeyStore", e);
    }
  }

  private InputStream openFileStream()
  {
    try
    {
      return new FileInputStream(file);
    }
    catch (FileNotFoundException e)
    {
      // Reached when the file cannot be opened, for example if it disappears between the exists
      // check and this call.
      throw new ExKeyStoreProblem(String.format("Could not open KeyStore file %s", file), e);
    }
  }
}
