/*
 * Keeps a copy of the last certificate chain passed to storeCertificates under the instance lock;
 * clear resets it to null.
 */
package app.remote;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Implementation of {@link CertificateHandler} which collects the last certificates supplied.
 */
public class CertificateCollector implements CertificateHandler
{

  private X509Certificate[] certificates;

  CertificateCollector()
  {
  }

  public synchronized void clear()
  {
    certificates = null;
  }

  @Override
  public void ignoreCertificates(X509Certificate[] certificates, String host)
  {
    // Empty implementation.
  }

  @Override
  public synchronized void storeCertificates(X509Certificate[] certificates, String host)
  {
    // Copies the array so the caller's later changes to it do not reach the stored chain.
    this.certificates = Arrays.copyOf(certificates, certificates.length);
  }

}
