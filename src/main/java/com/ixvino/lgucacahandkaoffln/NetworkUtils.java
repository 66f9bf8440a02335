/*
 * Reports whether any non-loopback network interface is up. This says nothing about whether a
 * given host can be reached.
 */
package com.ixvino.lgucacahandkaoffln;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils
{
  private NetworkUtils()
  {
  }

  /**
   * True when a network interface other than loopback is up.
   */
  public static boolean isAvailable()
  {
    try
    {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // A null enumeration, which the method returns when no interfaces are found, gives false, as
      // does a SocketException.
      while (null != interfaces && interfaces.hasMoreElements())
      {
        NetworkInterface networkInterface = interfaces.nextElement();
        if (networkInterface.isUp() && !networkInterface.isLoopback())
        {
          return true;
        }
      }
    }
    catch (SocketException ex)
    {
    }
    return false;
  }
}
