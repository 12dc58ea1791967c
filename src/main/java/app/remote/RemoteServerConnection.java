/*
 * Drives request and reply exchanges with a remote server over a MessageChannel that the
 * constructor opens and that is reopened on demand. sendPacket first decides whether to reconnect,
 * then either sends the body through Network.send with host, port, security mode and proxy
 * settings when the address is enabled, or writes it as a plain message otherwise; getReplyReader
 * reads the reply in the matching style. The reconnect flag and lastConnectTime link the two
 * calls: an I/O failure or a reply that closes the connection sets the flag, and the next send
 * opens a fresh channel before writing.
 */
package app.remote;

import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.network.Network;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

public class RemoteServerConnection extends AbstractServerConnection
{
  private MessageChannel connection;

  private InetAddress address;
  private String addressText;
  final RemoteServer remoteServer;

  private boolean enabled;
  /**
   * Security level taken from the server address at construction: 0 when disabled, 1 when enabled
   * and plain, 2 when enabled and encrypted; passed unchanged to Network.send.
   */
  private int mode;

  /**
   * Set after a send or read failure, a reply that closes the connection, or a long idle gap;
   * connect clears it.
   */
  private boolean reconnect;

  private long lastConnectTime;
  
  private final CertificateCollector certificates = new CertificateCollector();

  private RemoteServerConnection(RemoteServer remoteServer) throws IOException
  {
    super(remoteServer);

    this.remoteServer = remoteServer;
    this.reconnect = false;
    this.lastConnectTime = -1;
    this.addressText = null;
    // enabled and mode stay fixed for this object's life, while host, port and encryption are read
    // from the server address again on each connect or send.
    this.enabled = RemoteServer.serverAddress(remoteServer).isEnabled();
    this.mode = RemoteServer.serverAddress(remoteServer).securityLevel();

    connect();
    
  }

  public RemoteServerConnection(RemoteServer remoteServer, UnusedServerHelper helper) throws IOException
  {
    this(remoteServer);
  }

  @Override
  protected synchronized String getClientId()
  {
    return this.addressText;
  }

  @Override
  protected synchronized void handleDisconnect(boolean closeSession) throws IOException
  {
    if (this.connection != null)
    {
      this.connection.close();
      this.connection = null;
      this.address = null;
    }
  }

  @Override
  protected void sendPacket(MessageBody body, NumericWriter progressListener)
  {
    try
    {
      // Reconnect when the connection has been idle for more than ten seconds, as it may have been closed meanwhile.
      if (!this.reconnect && this.enabled && body.size() > 1 && System.currentTimeMillis() - this.lastConnectTime > 10000L)
      {
        // Example: a last connect at 1,000 ms and a current time of 12,500 ms give a gap of
        // 11,500, above 10,000, so a body of size 2 or more reconnects first; bodies of size 0 or
        // 1 and disabled addresses skip this check.
        this.reconnect = true;
      }
      // A disconnected channel (disconnect keeps the session) is opened again as well.
      if (this.reconnect || this.connection == null)
      {
        connect();
      }

      try
      {
        if (this.enabled)
        {
          boolean useProxy = RemoteServer.proxy(this.remoteServer) != null;
          Network.send(RemoteServer.serverAddress(this.remoteServer).getHostName(), RemoteServer.serverAddress(this.remoteServer).getPort(), this.mode, useProxy, RemoteServer.proxyUser(this.remoteServer), RemoteServer.proxyPassword(this.remoteServer), this.connection, body, progressListener);
          // Only a successful enabled send refreshes the idle timer; plain writes leave it at the
          // last connect time.
          this.lastConnectTime = System.currentTimeMillis();
        }
        else
        {
          Network.writeMessage(this.connection, body);
        }
      }
      catch (Network.ExIO e)
      {
        // Marks the channel stale so the retried call reconnects before sending.
        this.reconnect = true;
        throw new ServerClient.ExRetry(e);
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  @Override
  protected MessageReader getReplyReader()
  {
    try
    {
      if (this.enabled)
      {
        try
        {
          if (this.connection == null)
          {
            // The connection has already been closed; ask the caller to retry.
            throw new ServerClient.ExRetry(new Exception("Connection closed."));
          }

          MessageReader reader = Network.readHttpReply(this.connection.input());
          if (reader.closesConnection())
          {
            this.reconnect = true;
          }

          return reader;
        }
        catch (Network.ExIO e)
        {
          this.reconnect = true;
          throw new ServerClient.ExRetry(e);
        }
      }

      // Disabled addresses read through plainMessageReader, and I/O errors here reach the caller
      // without setting reconnect.
      return Network.plainMessageReader(this.connection.input());
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  @Override
  protected void bindTo(AbstractServerConnection to, boolean reuse) throws ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, IOException
  {
    if (ServerClient.isSessionReuseEnabled())
    {
      this.remoteServer.restoreSession(to, false);
    }
  }

  private void connect() throws IOException
  {
    handleDisconnect(true);

    InetSocketAddress socketAddress = this.remoteServer.socketAddress();

    // Create a security context which collects the certificates offered by the server.
    SSLContext context = null;
    certificates.clear();
    
    if (RemoteServer.serverAddress(this.remoteServer).isEncrypted())
    {
      context = RemoteServer.createSSLContext(RemoteServer.serverAddress(this.remoteServer).isVerifyHost(), certificates);
    }

    this.connection = RemoteServer.channelFactory(this.remoteServer).open(socketAddress.getAddress(), socketAddress.getPort(), RemoteServer.serverAddress(this.remoteServer).isEncrypted(), context);

    // Store the address so that it can be returned later.
    this.address = this.connection.address();
    // addressText backs getClientId, so the client id follows whichever address the latest connect
    // produced.
    this.addressText = this.address.toString();
    this.reconnect = false;
    this.lastConnectTime = System.currentTimeMillis();
  }

  // Rethrows checked exceptions that the overridden signatures do not declare.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked, so the original throwable is thrown as it is; the
    // RuntimeException return type only lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}
