/*
 * Turns a KeyStore and password supplied by a subclass into X.509 key and trust managers for TLS.
 * Subclasses implement loadKeyStore and getPassword; getKeyManager and getTrustManager build their
 * manager through the platform's default factory algorithm on the first call and cache it in a
 * field guarded by the instance lock. hasCertificates reports whether any alias holds a
 * certificate. Failures while reading the store or building a manager are rethrown wrapped in
 * ExKeyStoreProblem.
 */
package app.remote;

import arc.network.secure.ExKeyStoreProblem;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public abstract class AbstractKeyStoreContext implements KeyStoreHolder
{
  private X509KeyManager keyManager;
  private X509TrustManager trustManager;

  protected abstract KeyStore loadKeyStore();

  protected abstract PasswordProvider getPassword();

  @Override
  public boolean hasCertificates()
  {
    KeyStore keyStore = loadKeyStore();

    try
    {
      for (Enumeration<String> aliasesEnumeration = loadKeyStore().aliases(); aliasesEnumeration.hasMoreElements(); )
      {
        String alias = aliasesEnumeration.nextElement();

        // For a private-key entry KeyStore.getCertificate returns the first certificate of its
        // chain, so key entries count here as well as trusted certificate entries.
        Certificate certificate = keyStore.getCertificate(alias);

        if (certificate != null)
        {
          return true;
        }
      }

      // Returning "false" because no alias in the keystore holds a certificate.
      return false;
    }
    catch (KeyStoreException e)
    {
      throw new ExKeyStoreProblem("Could not read from KeyStore", e);
    }
  }

  public synchronized X509KeyManager getKeyManager()
  {
    if (keyManager == null)
    {
      keyManager = createKeyManager();
    }

    return keyManager;
  }

  private X509KeyManager createKeyManager()
  {
    KeyManagerFactory factory;

    try
    {
      factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(loadKeyStore(), getPassword().getPassword());

      // Only the first manager is taken; if it is not an X509KeyManager the cast fails and the
      // catch below wraps the ClassCastException.
      return (X509KeyManager) factory.getKeyManagers()[0];
    }
    catch (Exception e)
    {
      throw new ExKeyStoreProblem("Could not create KeyManager", e);
    }
  }

  public synchronized X509TrustManager getTrustManager()
  {
    if (trustManager == null)
    {
      trustManager = createTrustManager();
    }

    return trustManager;
  }

  private X509TrustManager createTrustManager()
  {
    TrustManagerFactory factory;

    try
    {
      factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(loadKeyStore());

      return (X509TrustManager) factory.getTrustManagers()[0];
    }
    catch (Exception e)
    {
      throw new ExKeyStoreProblem("Could not create TrustManager", e);
    }
  }
}
