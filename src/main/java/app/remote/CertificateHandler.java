package app.remote;

import java.security.cert.X509Certificate;

/**
 * Receives the certificates a server offers during a TLS handshake.
 */
public interface CertificateHandler
{

  /**
   * Called with certificates that were refused for the host.
   */
  void ignoreCertificates(X509Certificate[] certificates, String host);

  /**
   * Called with certificates that were accepted for the host.
   */
  void storeCertificates(X509Certificate[] certificates, String host);

}
