/*
 * Collects host name, port and encryption for a ServerAddress, keeps enabled, host verification
 * and a zero timeout as defaults, and resolves the host name to an InetAddress only when build is
 * called.
 */
package app.remote;

import arc.exception.ThrowableUtil;
import arc.network.HostAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Used to construct a {@link ServerAddress}.
 */
public class ServerAddressBuilder
{
  private InetAddress address;
  private String hostname;
  private int port;
  private int timeout = 0;
  private boolean enabled = true;
  private boolean encrypted = false;
  private boolean verifyHost = true;

  public ServerAddressBuilder setHostname(String hostname)
  {
    this.hostname = hostname;
    return this;
  }

  public ServerAddressBuilder setPort(int port)
  {
    this.port = port;
    return this;
  }

  public ServerAddressBuilder setEncrypted(boolean encrypted)
  {
    this.encrypted = encrypted;
    return this;
  }

  private InetAddress resolveAddress()
  {
    // Exactly one of address or hostname must be set; both null or both set throw
    // RuntimeException.
    if ((address == null) && (hostname == null))
    {
      throw new RuntimeException("One of address or hostname must be specified.");
    }

    if (address == null)
    {
      try
      {
        // Resolution uses the builder's timeout field; UnknownHostException is rethrown through
        // ThrowableUtil.propagate.
        return HostAddress.resolve(timeout, hostname);
      }
      catch (UnknownHostException e)
      {
        throw ThrowableUtil.propagate(e);
      }
    }
    else
    {
      if (hostname != null)
      {
        throw new RuntimeException("Only one of address or hostname can be specified.");
      }
    }

    return address;
  }

  public ServerAddress build()
  {
    // Each build resolves the host again, so two builds from one builder can yield different
    // addresses.
    return new ServerAddress(resolveAddress(), port, timeout, enabled, encrypted, verifyHost);
  }
}
