package com.hp.asd.mpmu.server.smlanlib;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * class BinaryCommand holds SMLAN binary commands and prepares a
 * DataGramPacket.
 */
public class BinaryCommand extends BinaryData
{
    /**
     * Set only when the address lookup fails. Read through getErrorMessage.
     */
    private String m_errorMessage;

    public BinaryCommand(byte[] binaryData, String ipAddress)
    {
        super(binaryData, ipAddress);
    }

    /**
     * The packet wraps the binary data directly, which prevents extra copying
     * of binary data.
     * @return DatagramPacket an object to be send by DatagramSocket, or null if
     * the address cannot be resolved
     */
    public DatagramPacket genDatagramPacket()
    {
        // The packet shares m_binaryData, so later changes to the array change the packet. No port
        // is set here.
        DatagramPacket p = new DatagramPacket(m_binaryData, m_binaryData.length);
        try
        {
            p.setAddress(InetAddress.getByName(m_IpAddress));
        }
        catch (UnknownHostException ex)
        {
            // The lookup failure text is kept for getErrorMessage before null is returned.
            setErrorMessage(ex.getMessage());
            return null;
        }
        return p;
    }

    public void setErrorMessage(String errorMessage)
    {
        m_errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return m_errorMessage;
    }
}
