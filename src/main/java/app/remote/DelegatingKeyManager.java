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
  /**
   * Looked up on every call and never stored here, so each call uses whatever manager the holder
   * returns at that moment.
   */
  private final KeyStoreHolder provider;

  public DelegatingKeyManager(KeyStoreHolder provider)
  {
    this.provider = provider;
  }

  @Override
  public String[] getClientAliases(String s, Principal[] principals)
  {
    return provider.getKeyManager().getClientAliases(s, principals);
  }

  @Override
  public String chooseClientAlias(String[] strings, Principal[] principals, Socket socket)
  {
    return provider.getKeyManager().chooseClientAlias(strings, principals, socket);
  }

  @Override
  public String[] getServerAliases(String s, Principal[] principals)
  {
    return provider.getKeyManager().getServerAliases(s, principals);
  }

  @Override
  public String chooseServerAlias(String s, Principal[] principals, Socket socket)
  {
    return provider.getKeyManager().chooseServerAlias(s, principals, socket);
  }

  @Override
  public X509Certificate[] getCertificateChain(String s)
  {
    return provider.getKeyManager().getCertificateChain(s);
  }

  @Override
  public PrivateKey getPrivateKey(String s)
  {
    return provider.getKeyManager().getPrivateKey(s);
  }
}
