/*
 * Supplies an X509 trust manager created once from the given key store holder as a
 * KeyStoreTrustManager; getTrustManager returns that same instance on every call.
 */
package arc.network.secure;

import app.remote.ConfigMarker;
import app.remote.DefaultConfigMarker;
import app.remote.KeyStoreHolder;
import app.remote.KeyStoreTrustManager;
import app.remote.TrustManagerProvider;

import javax.net.ssl.X509TrustManager;

public class TrustRepository implements TrustManagerProvider {

  private final ConfigMarker store = new DefaultConfigMarker();

  private final KeyStoreHolder keyStore;
  private X509TrustManager trustManager;

  public TrustRepository( KeyStoreHolder ks )
  {
    keyStore = ks;
    trustManager = new KeyStoreTrustManager( keyStore );
  }


  public X509TrustManager getTrustManager()
  {
    return trustManager;
  }

}
