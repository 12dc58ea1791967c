package app.remote;

import java.io.File;

/**
 * Default POJO that contains the information required to locate and open a Java
 * KeyStore file.
 */
public class KeyStoreConfig implements KeyStoreSettings
{
  private final String type;

  private final File file;

  private final PasswordProvider password;

  public KeyStoreConfig(File file, PasswordProvider password)
  {
    // Leaves the type null; readers of getType must cope with null.
    this(null, file, password);
  }

  public KeyStoreConfig(String type, File file, PasswordProvider password)
  {
    this.type = type;
    this.file = file;
    this.password = password;
  }

  @Override
  public String getType()
  {
    return type;
  }

  @Override
  public File getFile()
  {
    return file;
  }

  @Override
  public PasswordProvider getPassword()
  {
    return password;
  }
}
