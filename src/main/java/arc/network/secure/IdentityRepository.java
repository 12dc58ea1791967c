/*
 * Supplies an X509 key manager built once, at construction, as a DelegatingKeyManager over the
 * given key store holder; getKeyManager returns that same instance on every call.
 */
package arc.network.secure;

import app.remote.ConfigMarker;
import app.remote.DefaultConfigMarker;
import app.remote.DelegatingKeyManager;
import app.remote.KeyManagerProvider;
import app.remote.KeyStoreHolder;

import javax.net.ssl.X509KeyManager;

public class IdentityRepository implements KeyManagerProvider {
  private final ConfigMarker store = new DefaultConfigMarker();
  private final KeyStoreHolder keyStore;
  private X509KeyManager keyManager;

  public IdentityRepository( KeyStoreHolder ks )
  {
    this.keyStore = ks;
    this.keyManager = new DelegatingKeyManager( this.keyStore );
  }

  public X509KeyManager getKeyManager() {
    return this.keyManager;
  }
}
