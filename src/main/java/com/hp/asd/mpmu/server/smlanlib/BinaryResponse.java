/*
 * An incoming binary packet with its arrival timestamp and a per-instance sequence ID. XML
 * conversion is inherited from DataTransformer, and genDatagramPacket builds a 16-byte reply from
 * the packet's header.
 */
package com.hp.asd.mpmu.server.smlanlib;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * class BinaryResponse holds SMLAN binary responses and prepares
 * data for using in a DataGram Packet.
 */
public class BinaryResponse extends BinaryData
{

    protected long m_timeStamp;

    protected long m_ID;

    /**
     * Shared by all instances; IDs run from 1 up to Long.MAX_VALUE - 1 and then restart at 1.
     */
    protected static long m_counter = 1;

    public BinaryResponse(byte[] binaryData, String ipAddress, long ts)
    {
        super(binaryData, ipAddress);
        m_ID = m_counter;
        m_counter++;
        if (m_counter == Long.MAX_VALUE)
            m_counter = 1;
        m_timeStamp = ts;
    }

    public String genXMLResponse(String sObjectDesc)
    {

        return (binary2smlan(m_binaryData, sObjectDesc));
    }

    public String genXMLResponseByCode(String sObjectDesc)
    {
        return (binary2smlanByCode(m_binaryData, sObjectDesc));
    }

    /**
     * Copies the first 16 bytes, swaps bytes 0 to 3 with bytes 4 to 7, and sets the high bit of
     * byte 13, so 0x05 becomes 0x85. The source needs at least 16 bytes. An unresolvable address
     * returns null.
     */
    public DatagramPacket genDatagramPacket()
    {
        byte[] binaryData = getBinaryData();
        byte[] newData = new byte[16];
        for (int i = 0; i < 16; i++)
            newData[i] = binaryData[i];
        newData[13] = (byte) (binaryData[13] | (0x0080));
        for (int i = 0; i < 4; i++)
        {
            newData[i] = binaryData[i + 4];
            newData[i + 4] = binaryData[i];
        }
        DatagramPacket p = new DatagramPacket(newData, newData.length);
        try
        {
            p.setAddress(InetAddress.getByName(m_IpAddress));
        }
        catch (UnknownHostException ex)
        {
            return null;
        }
        return p;
    }
}
