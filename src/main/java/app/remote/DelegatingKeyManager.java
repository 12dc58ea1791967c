/*
 * Asks the KeyStoreHolder for its key manager afresh on every call instead of keeping one, so the
 * SSL layer can be handed this object once while the holder decides which manager answers each
 * alias, certificate-chain or private-key query. Arguments and results pass through unchanged;
 * this class adds no logic of its own, and any exception from the holder or its manager reaches
 * the caller.
 */
package app.remote;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Delegates every call to the current {@link X509KeyManager} of a {@link KeyStoreHolder}.
 */
public class DelegatingKeyManager implements X509KeyManager
{
  private final KeyStoreHolder provider;

  public DelegatingKeyManager(KeyStoreHolder provider)
  {
    this.provider = provider;
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    return provider.getKeyManager().getClientAliases(keyType, issuers);
  }

  @Override
  public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
  {
    return provider.getKeyManager().chooseClientAlias(keyTypes, issuers, socket);
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers)
  {
    return provider.getKeyManager().getServerAliases(keyType, issuers);
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
  {
    return provider.getKeyManager().chooseServerAlias(keyType, issuers, socket);
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias)
  {
    return provider.getKeyManager().getCertificateChain(alias);
  }

  @Override
  public PrivateKey getPrivateKey(String alias)
  {
    return provider.getKeyManager().getPrivateKey(alias);
  }
}
