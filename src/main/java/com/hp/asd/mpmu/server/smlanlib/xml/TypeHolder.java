package com.hp.asd.mpmu.server.smlanlib.xml;

import java.util.Stack;

//  This class holds the necessary descriptive data related to a Type within a packet description XML schema
public class TypeHolder {
	private String  m_Name      = null; // The name of the send or receive entry
    private int     m_numBits = 8;

	public int      m_Left        = 0;    // if specified, the counter seed is an element in a list
	public int      m_Right       = 0;    // the end of the loop
	public int      m_minOccurs   = 0;    // if specified, the entry is a counter
	public int      m_maxOccurs   = 0;    // is specified, the entry is a counter
	public int		 m_Counter	  = 0;    // the value of the counter field

    private int		 m_padding     = 1;	
    private int		 m_alignment   = 1;

    private boolean  m_bCounter    = false;// the element is a seed counter
	private boolean  m_bLengthCounter = false;// the counter is amount of bytes required for field

    public Stack	 m_blockName    = null;  // at what block this field is index
    private boolean  m_visibleType  = true; // The Type is not filled, only place reseted
    private boolean  m_bInvertable  = true; // the field bytes are stored in reversed order
    private boolean  m_bAutoDecode = false; // automatic convert field byte to string
    private boolean  m_bBinaryDecode = false; // automatic save bytes of field to hashmap m_autoDecoded

    public TypeHolder(String name, int numBits)
    {
        if (numBits < 1)
            throw new IllegalArgumentException("Bad initial num bits: " + numBits);

        m_Name = name;
        m_numBits = numBits;
    }

    public TypeHolder(int numBits)
    {
        if (numBits < 1)
            throw new IllegalArgumentException("Bad initial num bits: " + numBits);

        m_Name = "";
        m_numBits = numBits;
    }

    public boolean isAutoDecode()
    {
        return m_bAutoDecode;
    }
    public void autoDecode()
    {
        m_bAutoDecode = true;
    }
    public boolean isBinaryDecode()
    {
        return m_bBinaryDecode;
    }
    public void binaryDecode()
    {
        m_bBinaryDecode = true;
    }
    public void dontInvert()
    {
        m_bInvertable = false;
    }
    public int getAlignment()
    {
        return m_alignment;
    }
    public int getBits()
    {
        return m_numBits;
    }
    public String getName()
    {
        return m_Name;
    }
    public int getPadding()
    {
        return m_padding;
    }
    public boolean isCounter()
    {
        return m_bCounter;
    }
    public boolean isInvertable()
    {
        return m_bInvertable;
    }
    public boolean isLengthCounter()
    {
        return m_bLengthCounter;
    }
    public boolean isVisible()
    {
	    return m_visibleType;
    }
	public void	makeCounter(boolean lengthCounter)
	{
        m_bCounter = true;
        m_bLengthCounter = lengthCounter;
	}
	public void		setAlignment(int align)
	{
        m_alignment = align;
	}
	public void     setCounter(int minOccurs, int maxOccurs)
	{
        m_minOccurs = minOccurs;
        m_maxOccurs = maxOccurs;
	}
	public void     setCounterValue(int counter)
	{
        m_Counter = counter;
	}
	public void	    setInvisible() 
	{
		 m_visibleType = false;
	}
	public void		setPadding(int padding)
	{
        m_padding = padding;
	}
	public void     setRange(int left, int right)
	{
        m_Left = left;
        m_Right = right;
	}
}
