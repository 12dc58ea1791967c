package app.remote;

import javax.net.ssl.X509TrustManager;

/**
 * An object which can provide access to an instance of an {@link X509TrustManager}.
 */
public interface TrustManagerProvider
{
  /**
   * Retrieves the current {@link X509TrustManager}.
   *
   * @return An instance of {@link X509TrustManager}.
   */
  X509TrustManager getTrustManager();
}
