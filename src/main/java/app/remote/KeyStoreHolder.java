package app.remote;

/**
 * Holds a key store and provides the key and trust managers built from it.
 */
public interface KeyStoreHolder extends KeyManagerProvider, TrustManagerProvider
{
  /**
   * @return true if any alias in the key store holds a certificate.
   */
  boolean hasCertificates();
}
