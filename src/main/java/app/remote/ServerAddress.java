package app.remote;

import arc.exception.ThrowableUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represents a server address.
 */
public class ServerAddress
{
  private final InetAddress address;
  private final int port;
  private final int timeout;
  private final boolean enabled;
  private final boolean encrypted;
  private final boolean verifyHost;

  /**
   * Package-private; other callers go through ServerAddressBuilder.
   */
  ServerAddress(InetAddress address, int port, int timeout, boolean enabled, boolean encrypted, boolean verifyHost)
  {
    this.address = address;
    this.port = port;
    this.timeout = timeout;
    this.enabled = enabled;
    this.encrypted = encrypted;
    this.verifyHost = verifyHost;
  }

  /**
   * All fields are final, so this returns a copy that differs only in timeout and leaves this
   * instance unchanged.
   */
  public ServerAddress withTimeout(int timeout)
  {
    return new ServerAddress(address, port, timeout, enabled, encrypted, verifyHost);
  }

  /**
   * Builds a new InetSocketAddress on each call; a port outside 0 to 65535 makes it throw
   * IllegalArgumentException.
   */
  public InetSocketAddress socketAddress()
  {
    return new InetSocketAddress(getAddress(), port);
  }

  public synchronized InetAddress getAddress()
  {
    return address;
  }

  /**
   * InetSocketAddress.getHostName may do a reverse lookup when the address was created without a
   * name.
   */
  public String getHostName()
  {
    return socketAddress().getHostName();
  }

  /**
   * Get the port.
   *
   * @return Port.
   */
  public int getPort()
  {
    return socketAddress().getPort();
  }

  /**
   * Get the URL.
   *
   * @return URL, or null if the server is not enabled.
   */
  public URL toUrl()
  {
    URL url;
    if (this.enabled)
    {
      // The URL remains the same, but the protocol changes, to 'http' or 'https'
      if (this.encrypted)
      {
        url = buildUrl("https", this.getHostName(), this.getPort());
      }
      else
      {
        url = buildUrl("http", this.getHostName(), this.getPort());
      }
    }
    else
    {
      url = null;
    }

    return url;
  }

  private URL buildUrl(String protocol, String hostName, int port)
  {
    try
    {
      return new URL(protocol, hostName, port, "/");
    }
    catch (MalformedURLException e)
    {
      // MalformedURLException leaves as an unchecked throwable.
      throw ThrowableUtil.propagate(e);
    }
  }

  /**
   * Get the security level.
   *
   * @return 0 if the server is not enabled, 2 if it is encrypted, otherwise 1.
   */
  public int securityLevel()
  {
    int securityLevel = 0;
    if (this.enabled)
    {
      if (this.encrypted)
      {
        securityLevel = 2;
      }
      else
      {
        securityLevel = 1;
      }
    }
    return securityLevel;
  }

  /**
   * Get the enabled flag.
   *
   * @return true if enabled, false otherwise.
   */
  public boolean isEnabled()
  {
    return this.enabled;
  }

  /**
   * Get the encrypted flag.
   *
   * @return true if encrypted, false otherwise.
   */
  public boolean isEncrypted()
  {
    return this.encrypted;
  }

  public boolean isVerifyHost()
  {
    return this.verifyHost;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    if ((o == null) || (getClass() != o.getClass()))
    {
      return false;
    }

    ServerAddress that = (ServerAddress) o;

    // All six fields take part, matching hashCode; a copy from withTimeout with a different value
    // is unequal.
    return address.equals(that.address) && (port == that.port) && (timeout == that.timeout) && (verifyHost == that.verifyHost) && (encrypted == that.encrypted) && (enabled == that.enabled);
  }

  @Override
  public int hashCode()
  {
    int result = address.hashCode();
    result = 31 * result + port;
    result = 31 * result + timeout;
    result = 31 * result + (enabled ? 1 : 0);
    result = 31 * result + (encrypted ? 1 : 0);
    result = 31 * result + (verifyHost ? 1 : 0);
    return result;
  }

  @Override
  public String toString()
  {
    // Omits timeout, enabled and verifyHost, so unequal addresses can print the same.
    return "[host=" + getHostName() + ", port=" + getPort() + ", encrypted=" + isEncrypted() + ']';
  }
}
