package app.remote;

import arc.network.secure.IdentityRepository;
import arc.network.secure.TrustRepository;

/**
 * Locates and provides access to common {@link IdentityRepository} and {@link TrustRepository} instances,
 * both built from the application-wide {@link KeyStoreSettings}.
 */
public class SecurityRepositories
{
  private static IdentityRepository identityRepository;

  private static TrustRepository trustRepository;

  /**
   * Set only after both repositories are built, so a failed build is attempted again on the next
   * call.
   */
  private static boolean initialized;

  /**
   * Retrieves the {@link IdentityRepository} to be used by this application to load connection identities.
   *
   * @return An {@link IdentityRepository} which is application-wide.
   */
  public static synchronized IdentityRepository getIdentityRepository()
  {
    initialize();

    return identityRepository;
  }

  /**
   * Retrieves the {@link TrustRepository} to be used by this application.
   *
   * @return A {@link TrustRepository} which is application-wide.
   */
  public static synchronized TrustRepository getTrustRepository()
  {
    initialize();

    return trustRepository;
  }

  /**
   * Callers hold the class lock, so settings are read once and both repositories share one holder.
   */
  private static void initialize()
  {
    if (!initialized)
    {
      KeyStoreConfigReader reader = new KeyStoreConfigReader(new AppDataLocator());

      KeyStoreHolder holder = new KeyStoreHolderFactory().create(reader.readKeyStoreSettings());

      identityRepository = new IdentityRepository(holder);
      trustRepository = new TrustRepository(holder);

      initialized = true;
    }
  }
}
