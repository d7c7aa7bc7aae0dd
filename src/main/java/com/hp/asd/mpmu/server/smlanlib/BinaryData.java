/*
 * Raw packet bytes paired with the IP address they belong to. Equality and hashing use the
 * address, bytes 4 to 7 and bytes 12 onward, and skip bytes 0 to 3 and 8 to 11. Two packets that
 * differ only in those skipped ranges are therefore equal.
 */
package com.hp.asd.mpmu.server.smlanlib;

import java.math.BigInteger;

public class BinaryData extends DataTransformer
{
    /**
     * The constructor stores the caller's array itself, so later changes to that array show
     * through here.
     */
    protected byte[] m_binaryData = null;

    protected String m_IpAddress = null;

    private int m_hash = 0;

    public BinaryData(byte[] binaryData, String ipAddress)
    {
        m_binaryData = binaryData;
        m_IpAddress = ipAddress;
    }

    public byte[] getBinaryData()
    {
        return m_binaryData;
    }

    public String getBinaryDataAsHex()
    {
        String hex = "";
        // Null data gives an empty string.
        if (m_binaryData != null)
        {
            // BigInteger drops leading zero digits. For example, {0x00, 0x0A, 0xFF} gives "AFF",
            // which is padded to "000AFF", two digits per byte.
            hex = new BigInteger(1, m_binaryData).toString(16).toUpperCase();
            while (hex.length() < (2 * m_binaryData.length))
                hex = "0" + hex;

        }
        return hex;
    }

    public boolean equals(Object obj)
    {
        // The address is compared first; obj is cast straight to BinaryData.
        if (!m_IpAddress.equals(((BinaryData) obj).m_IpAddress))
            return false;
        return equalsContent((BinaryData) obj);
    }

    /**
     * Arrays of different lengths are unequal. Both arrays must have at least 8 bytes for the 4 to
     * 7 range to be read.
     */
    public boolean equalsContent(BinaryData bData)
    {
        byte[] otherData = bData.m_binaryData;
        if (otherData.length != m_binaryData.length)
            return false;
        for (int i = 4; i < 8; i++)
        {
            if (m_binaryData[i] != otherData[i])
                return false;
        }
        for (int i = 12; i < otherData.length; i++)
        {
            if (m_binaryData[i] != otherData[i])
                return false;
        }
        return true;
    }

    public String getIpAddress()
    {
        return m_IpAddress;
    }

    public int hashCode()
    {
        // Zero marks a hash not yet computed. It covers the same bytes as equalsContent, so equal
        // objects hash alike.
        if (m_hash == 0)
        {
            m_hash = m_IpAddress.hashCode();
            for (int i = 4; i < 8; i++)
            {
                m_hash = 31 * m_hash + m_binaryData[i];
            }
            for (int i = 12; i < m_binaryData.length; i++)
            {
                m_hash = 31 * m_hash + m_binaryData[i];
            }
        }
        return m_hash;
    }

}
