package app.remote;

import arc.exception.ThrowableUtil;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Locates the application's data: folders and files in the app-data folder, which is the user's
 * home unless the environment variable DTI_APPDATA names another. Being an environment variable, the
 * override reaches the processes this one launches.
 */
public class AppDataLocator
{
  private static final String APPDATA_VARIABLE = "DTI_APPDATA";

  /**
   * The settings file in the app-data folder; its root holds one element per setting.
   */
  private static final String SETTINGS_FILE = "settings.xml";

  /**
   * Returns the named folder in the app-data folder, creating it when missing.
   */
  public File locate(String name)
  {
    File folder = new File(appData(), name);
    folder.mkdirs();

    return folder;
  }

  /**
   * Returns the named file in the app-data folder.
   */
  public File file(String name)
  {
    return new File(appData(), name);
  }

  /**
   * Returns the named setting of the settings file.
   */
  public Setting setting(String name)
  {
    return new Setting(name);
  }

  private File appData()
  {
    String dir = System.getenv(APPDATA_VARIABLE);

    if (dir == null || dir.isEmpty())
    {
      return new File(System.getProperty("user.home"));
    }

    return new File(dir);
  }

  /**
   * One setting: the element of that name under the root of the settings file.
   */
  public class Setting
  {
    private final String name;

    private Setting(String name)
    {
      this.name = name;
    }

    /**
     * Reads the settings file and returns the setting's element, or null when the file or the
     * element is absent. A settings file that cannot be read or parsed is an unchecked failure.
     */
    public XmlElement element()
    {
      File settings = file(SETTINGS_FILE);

      if (!settings.isFile())
      {
        return null;
      }

      try (Reader reader = Files.newBufferedReader(settings.toPath(), StandardCharsets.UTF_8))
      {
        XmlElement root = new XmlDoc().parse(reader);

        return root == null ? null : root.element(name);
      }
      catch (Throwable t)
      {
        throw ThrowableUtil.propagate(t);
      }
    }
  }
}
