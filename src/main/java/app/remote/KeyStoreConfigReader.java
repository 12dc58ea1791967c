package app.remote;

import arc.exception.ThrowableUtil;

import java.io.File;

/**
 * A convenience class which knows how to locate and read the key store configuration properties.
 */
public class KeyStoreConfigReader
{
  /**
   * Shared by every configuration that lacks a password, including the all-defaults case.
   */
  private static final PasswordProvider defaultPassword = new Password("password".toCharArray());

  /**
   * Locates the application's configuration and data files.
   */
  private final AppDataLocator config;

  /**
   * Constructor.
   *
   * @param config The {@link AppDataLocator} from which to obtain configuration properties.
   */
  public KeyStoreConfigReader(AppDataLocator config)
  {
    this.config = config;
  }

  /**
   * Gets the current {@link KeyStoreSettings}.
   *
   * Note that this method will attempt to fail gracefully and report defaults
   * in the event that the desired properties are not specified.
   *
   * @return The current {@link KeyStoreSettings}.
   */
  public KeyStoreSettings readKeyStoreSettings()
  {
    // With no key-store element, the result uses the default file and password and a null type.
    XmlElement keyStore = config.setting("key-store").element();

    if (keyStore == null)
    {
      // If none is specified, return the defaults.
      return new KeyStoreConfig(defaultFile(), defaultPassword);
    }

    // Each attribute falls back on its own. A missing file or password takes the default, while a
    // missing type stays null.
    String type = readAttribute(keyStore, "type");
    File file = readFile(keyStore);
    PasswordProvider password = readPassword(keyStore);

    return new KeyStoreConfig(type, file, password);
  }

  private PasswordProvider readPassword(XmlElement root)
  {
    String password;

    password = readAttribute(root, "password");

    if (password == null)
    {
      return defaultPassword;
    }

    return new Password(password.toCharArray());
  }

  private File readFile(XmlElement root)
  {
    String file;

    file = readAttribute(root, "file");

    if (file == null)
    {
      return defaultFile();
    }

    return new File(file);
  }

  private File defaultFile()
  {
    // Default location is "certs" as resolved by AppDataLocator.
    return config.file("certs");
  }

  /**
   * Any throwable that rethrowIfError lets through yields null, the same as an absent element.
   */
  private String readAttribute(XmlElement root, String name)
  {
    try
    {
      XmlElement element = root.element(name);

      if (element == null)
      {
        return null;
      }

      return element.value();
    }
    catch (Throwable t)
    {
      ThrowableUtil.rethrowIfError(t);

      return null;
    }
  }
}
