/*
 * Tests client addresses against IPv4 ranges, subnets and single entries. A range check turns
 * dotted IPv4 text into a number and compares bounds; a subnet check masks both byte arrays with
 * the same prefix length and compares them.
 */
package com.belvolix.atlassian.common.util;

import java.net.InetAddress;

public class BelvoLixIDIPHelper
{

    /**
     * Check if the IPv4 address lies between the range start and stop (inclusive)
     * 
     * @param ip
     * @param rangeStart
     * @param rangeStop
     * @return true if the address is within the range
     */
    public static boolean isIpInRange(final String ip, final String rangeStart,
            final String rangeStop)
    {
        // Both bounds are inclusive; each part must be decimal, or Integer.parseInt throws
        // NumberFormatException.
        final long ipLong = IpToLong(ip);
        final long startLong = IpToLong(rangeStart);
        final long stopLong = IpToLong(rangeStop);

        if(ipLong >= startLong && ipLong <= stopLong)
            return true;
        else
            return false;
    }

    private static long IpToLong(final String ipAddress)
    {
        final String[] ipAddressInArray = ipAddress.split("\\.");
        
        long result = 0;
        for (int i = 0; i < ipAddressInArray.length; i++)
        {
            final int power = 3 - i;
            final int octet = Integer.parseInt(ipAddressInArray[i]);
            result += octet * Math.pow(256, power);
        }
        
        return result;
    }
    
    /**
     * Addresses of different families fail the length check (4 bytes against 16) and return false
     * before the host is masked.
     */
    public static boolean isHostAddressInSubnet(InetAddress hostAddress, InetAddress subnet, int prefixLen) {
        byte[] networkAddrBytesMasked = BelvoLixIDArrayUtil.maskRightmostBits(subnet.getAddress(), prefixLen);
        byte[] hostAddrBytes = hostAddress.getAddress();
        
        if (hostAddrBytes.length != networkAddrBytesMasked.length) {
            return false;
        }
        
        byte[] hostAddrMasked = BelvoLixIDArrayUtil.maskRightmostBits(hostAddrBytes, prefixLen);
        
        return BelvoLixIDArrayUtil.areEqual(hostAddrMasked, networkAddrBytesMasked);
    }
    
    public static boolean isEqual(InetAddress hostAddress, InetAddress addressOnWhitelist) {
        // getCanonicalHostName may do a reverse DNS lookup and falls back to the address text, so
        // two addresses match when their resolved names are equal.
        return hostAddress.getCanonicalHostName().equals(addressOnWhitelist.getCanonicalHostName());
    }
}
