package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * All state is static and shared by every caller, and none of the methods is synchronized.
 */
public class EntryGenerator
{

    private static int         m_Identifier                = 0;
    private static String      m_OriginatorIPAddress       = null;
    private static InetAddress m_udpDestinationIPAddress   = null;
    private static String      m_EntityHandle              = null;
    private static String      m_CmdCode                   = null;
    private static int         m_TimeOut;
    private static int         m_TimeOutRetry;

    private static final String m_zeroPrefix4              = "0000";
    private static final String m_zeroPrefix3              = "000";
    private static final String m_zeroPrefix2              = "00";
    private static final String m_zeroPrefix1              = "0";
    
    private static String m_hexPadding = null;

    //a hashtable to record flag states by different client objects
    private static Hashtable m_tableState = new Hashtable();
    
    /**
     * This method is used to mask multiple values together 
     * @param bitOffset
     * @param bitMask
     * @return return an integer value masked with bitMask
     */
    public static int andMask(int bitOffset, String bitMask)
    {
    	// bitMask is parsed as hex, for example andMask(0x1F, "0F") gives 15.
    	return (bitOffset & hex2Int(bitMask));
    }

    /**
     * This method is used to check whether the a bit in an integer is set
     * @param bitSet
     * @param offset
     * @return return the result of "AND" bit_set and checkBit values
     */
    public static int checkBit(int bitSet, int offset)
    {
       // Returns the masked value, not 0 or 1, for example checkBit(5, 2) gives 4.
       return    bitSet & (1 << offset);
    }

    /**
     * This method is used to translate a hex encoded IP address back to
     * its dotted format (Xxx.xxx.xxx.xxx).
     *
     * @param hex        hex encoded IP address to be adjusted
     *
     * @return corresponding IP in dotted format
     */
    public static String decodeHexIpAddress( String hex )
    {
        Precondition.check( hex != null, "Non-null value" );
        String out = "";
        
        /* Proceed 2 hex digits at a time */
        for ( int i = 0; i < hex.length(); i += 2 )
        {
            if ( out.length() > 0 )
                out = Integer.toString( Integer.parseInt( hex.substring( i, i + 2), 16 ), 10 ) + "." + out;
            else
                out = Integer.toString( Integer.parseInt( hex.substring( i, i + 2), 16 ), 10 );
        }
        return out;
    }

    /**
     * calculates a hex of the IP number this hex string can be used in the
     * binary protocol to set the address
     * 
     * @param ipName
     *            an String for the IPAddress
     * @return hex string; "00000000" if the address could not be resolved
     */
    public static String encodeIpAddress(String ipName)
    {
    	Precondition.check(ipName != null, "Non-null IpAddress");
        String hexIPAddress = "00000000";
        try
        {
            // get byte address for ipString
            byte[] addr = InetAddress.getByName(ipName).getAddress();

            // build hex string from byte array
            hexIPAddress = "";
            for (int i = 3; i >= 0; i--)
            {
                String hexElement = Integer.toHexString(addr[i] & 0xFF);
                if (hexElement.length() == 1) hexElement = "0" + hexElement;
                hexIPAddress += hexElement;
            }
        }
        catch (UnknownHostException ex)
        {
            // If the lookup fails, hexIPAddress still holds "00000000", because it is reset only
            // after getByName returns.
            Assertion.check(false, "ip \"" + ipName + "\" " + ex.getMessage());
        }
        return hexIPAddress.toUpperCase();
    }

    public static String getCmdCode()
    {
        return m_CmdCode;
    }

    /**
     * method for caching commandcodes, a cmdCode of "0" will set to "0000"
     * @param cmdCode
     * @return the cached command code
     */
    public static String getCmdCode(String cmdCode)
    {
        // no command code specified
        if (cmdCode == null || cmdCode.length() == 0)
        {
            // Pads to four characters and caches the result in m_CmdCode: "7" gives "0007", and
            // "12345" is kept as is.
            EntryGenerator.m_CmdCode = EntryGenerator.m_zeroPrefix4;
        }
        else switch (cmdCode.length())
        {
            case 1 :
                EntryGenerator.m_CmdCode = EntryGenerator.m_zeroPrefix3 + cmdCode;
                break;
            case 2 :
                EntryGenerator.m_CmdCode = EntryGenerator.m_zeroPrefix2 + cmdCode;
                break;
            case 3 :
                EntryGenerator.m_CmdCode = EntryGenerator.m_zeroPrefix1 + cmdCode;
                break;
            default :
                EntryGenerator.m_CmdCode = cmdCode;
        }
        return EntryGenerator.m_CmdCode;
    }

    /**
     * 
     * @return the command timeout in milliseconds
     */
    public static int getCmdTimeOut()
    {
        return m_TimeOut;
    }

    /**
     * 
     * @return the retry count configured by SMLANLIB
     */
    public static int getCmdTimeOutRetry()
    {
        return m_TimeOutRetry;
    }

    public static String getEntityHandle()
    {
        return m_EntityHandle;
    }

    public static int getIdentifier()
    {
        return m_Identifier;
    }

    /**
     * returns the stored OriginatorIPAddress named "=ORIP:" in Hex
     * 
     * @return a String in hex value
     */
    public static String getOriginatorIPAddress()
    {
        // Encoded anew on every call; the address must have been set first or the precondition
        // fails.
        return encodeIpAddress(m_OriginatorIPAddress);
    }

    /**
     * gets a boolean state
     * @param key It is here to identify different client objects.
     * Client objects should call setState/getState in pairs.
     * @return state.
     */
    public static boolean getState(String key)
    {
        // An unknown key reads as false.
        Boolean b = (Boolean) m_tableState.get(key);
        if (b==null)
            return false;
        else
            return b.booleanValue();
    }


    /**
     * returns the configured IP foreach initial udp destination to marvels
     */
    public static InetAddress getUdpDestinationIPAddress()
    {
        return m_udpDestinationIPAddress;
    }

    /**
     * Converts a String containing hex-characters to a integer value
     * 
     * @param stringHex
     *            a string containing hex-characters
     * @return integer value of stringHex
     */
    public static int hex2Int(String stringHex)
    {
        return Integer.parseInt(stringHex, 16);
    }

    /**
     * generates a full HEX-string
     */
    public static String makeFullHEX(String txt, int length)
    {
        // txt is returned unchanged when it is null or when length is not more than twice its
        // encoded byte count. For example, ("AB", 8) gives "4142" padded to "41420000".
        if (txt == null || length <= txt.getBytes().length * 2) return txt;
        
        String hexStr = "";
        byte[] bytes = txt.getBytes();
        for (int i = 0; i < bytes.length; i++)
        {
            String b = Integer.toHexString(bytes[i] & 0xFF);
            if (b.length() == 1) b = "0" + b;
            hexStr += b;
        }
        // The padding string is cached and rebuilt only when a longer length is requested.
        if (m_hexPadding == null || m_hexPadding.length() < length)
        {
            // create padding string
            byte[] padding = new byte[length];
            for (int i = 0; i < padding.length; i++)
                padding[i] = (byte) '0';
            m_hexPadding = new String(padding);
        }
        hexStr += m_hexPadding.substring(0, length - hexStr.length());
        return hexStr;
    }

    /**
     * sets the next Identifier for a command
     * 
     * @return the new Identifier
     */
    public static int nextIdentifier()
    {
        // Returns the value before incrementing, so after MAX_VALUE - 1 the next identifier is 0
        // and MAX_VALUE is never returned.
        if (m_Identifier == Integer.MAX_VALUE) m_Identifier = 0;

        return m_Identifier++;
    }

    /**
     * sets the command timeout in seconds, non-positive values fall back to 5000 milliseconds
     * 
     * @param cmdTimeOut
     */
    public static void setCmdTimeOut(int cmdTimeOut)
    {
        if (cmdTimeOut > 0)
        {
            // For example, 5 seconds is stored as 5000 ms.
            m_TimeOut = cmdTimeOut*1000; // translate to milliseconds
        }
        else
        {
            m_TimeOut = 5000; // default in milliseconds
        }
    }

    public static void setCmdTimeOutRetry(int retryCount)
    {
        // A negative count is ignored and the previous value is kept, which starts at 0.
        if (retryCount >= 0) m_TimeOutRetry = retryCount;
    }

    /**
     * stores the EntityHandle named "=EORIH:"
     * 
     * @param entityHandle
     *            a String with the handle
     */
    public static void setEntityHandle(String entityHandle)
    {
        EntryGenerator.m_EntityHandle = entityHandle;
    }

    /**
     * sets the OriginatorIPAddress
     * 
     * @param originatorIPAddress
     *            a String in dotted decimal format
     */
    public static void setOriginatorIPAddress(String originatorIPAddress)
    {
    	Precondition.check( originatorIPAddress != null, "Non-null OriginatorIPAddress");
        EntryGenerator.m_OriginatorIPAddress = originatorIPAddress;
    }

    /**
     * sets a boolean state to value
     * @param key
     * @param value
     */
    public static void setState(String key, boolean value)
    {
        m_tableState.put(key, new Boolean(value));
    }


    /**
     * Translate a marvelId into a TCPaddress "ip:port"
     * @param marvelId
     * @return a String matching this marvelid
     */
    public static String translateMarvelId(String marvelId)
    {
        Precondition.check( marvelId != null, "Non-null marvelId" );
        return SMLANLIBConfig.getServerConfiguration().getAddressTranslationService().translateMarvelId(marvelId);
    }

    /**
     * sets a new udpDestinationIPAddress for the smlan library
     * 
     * @param destinationIPAddress
     *            The udpDestinationIPAddress to set.
     */
    public static boolean setUdpDestinationIPAddress(String destinationIPAddress)
    {
    	Precondition.check(destinationIPAddress != null, "Non-null udpDestinationIPAddress");
        // Cleared first, so a failed lookup leaves it null and the method returns false.
        m_udpDestinationIPAddress = null;
        try
        {
            // get byte address for ipString
            m_udpDestinationIPAddress = InetAddress.getByName(destinationIPAddress);
            return true;
        }
        catch (UnknownHostException ex)
        {
            Assertion.check(false, "destination ip \"" + destinationIPAddress + "\" " + ex.getMessage());
        }
        return false;
    }

    /**
     * sets the command code with 4 digits length from given cmdCode variable
     */
    public static String setupCmdCode(String cmdCode)
    {
        // no command code specified
        if (cmdCode == null || cmdCode.length() == 0)
        {
            // Uses the same padding as getCmdCode(String).
            m_CmdCode = "0000";
        }
        else switch (cmdCode.length())
        {
            case 1 :
                m_CmdCode = "000" + cmdCode;
                break;
            case 2 :
                m_CmdCode = "00" + cmdCode;
                break;
            case 3 :
                m_CmdCode = "0" + cmdCode;
                break;
            default :
                m_CmdCode = cmdCode;
        }
        return EntryGenerator.m_CmdCode;
    }
    
    /**
     * splits a comma separated string and returns one of its trimmed parts
     * 
     * @param str receives a comma separated string
     * @param index receives the index of the wanted part
     * @return the wanted part, the last part if index is too large, or null if there is none
     */
    public static String getSubStringByIndex(String str, int index)
    {
        Precondition.check(str != null,"Non-null str");
        
        // Empty tokens are skipped, so "a,,b" with index 1 gives "b". A string of only commas
        // gives null, and a negative index gives the last part.
        StringTokenizer st = new StringTokenizer(str, ",", false);
        String result = null;
        
        while (st.hasMoreElements())
        {
            result = st.nextToken().trim();
            if (index == 0) break;
            index--;
        }
        
        return result;
    }

}
