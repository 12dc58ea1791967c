/*
 * Fetches the holder's trust manager anew on every call, so if the holder later returns a
 * different one, later checks use it.
 */
package app.remote;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Delegates every call to the current {@link X509TrustManager} of a {@link KeyStoreHolder}.
 */
public class KeyStoreTrustManager implements X509TrustManager
{
  private final KeyStoreHolder provider;

  public KeyStoreTrustManager(KeyStoreHolder provider)
  {
    this.provider = provider;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    // A rejected chain surfaces as the delegate's CertificateException; no checks are added here.
    provider.getTrustManager().checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    provider.getTrustManager().checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    // The issuers come from whichever trust manager the holder returns at call time.
    return provider.getTrustManager().getAcceptedIssuers();
  }
}
