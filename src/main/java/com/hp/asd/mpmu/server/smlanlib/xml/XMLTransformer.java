/*
 * Converts packets between a binary byte layout and XML text, driven by per-packet lists of
 * TypeHolder entries held in the superclass maps. Decoding walks the list with createXml, reading
 * at a shared byte offset, writing one element per field and recursing into counted ranges.
 * Encoding parses XML into a DOM, flattens its non-blank text nodes with createFieldsArray, then
 * walks the same list with createBinary and storeField. Each conversion method first resets the
 * decoded buffer and the error message, so each call overwrites the last one's results.
 */
package com.hp.asd.mpmu.server.smlanlib.xml;

import com.hp.asd.mpmu.server.smlanlib.lib.ByteArrayOutputStream;
import com.hp.asd.mpmu.server.smlanlib.utils.Log;
import com.hp.asd.mpmu.util.error.Precondition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public final class XMLTransformer extends SchemaHolder	
{
	/**
	 * Indentation source: each element gets as many tabs as its block-name stack is deep.
	 */
	private static String tabString   = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"; 
	private StringBuffer  m_decodedXml=new StringBuffer();

	/**
	 * Field name to value from the latest decode: a String for auto-decode fields, a raw byte[]
	 * when binary decode is also set, so the matching getter must be used; a repeated name keeps
	 * its last value.
	 */
	private HashMap m_autoDecoded  = new HashMap();

	/**
	 * Bytes consumed by the latest decode, including alignment and padding bytes.
	 */
	private int    m_decodedSize;

    /**
     * Looks up the packet layout by name; an unknown name records an error and returns null.
     */
    public final String Binary2String(byte[] inBuffer, String packetName)
    {
		Precondition.check(inBuffer != null, "Non-null buffer");
		Precondition.check(packetName != null, "Non-null packetName");

        clearState();

        if (!isLoaded())
            return null;

		ArrayList subSchema = (ArrayList)m_SubSchemas.get(packetName);

        if (null != subSchema)
        {
            return Binary2String(inBuffer, packetName,subSchema);
        }
        else
        {
            errorMessage("packetName(" +  packetName + ") not found");
        }

        return null;
    }

    private final String Binary2String(byte[] inBuffer, String packetName, ArrayList subSchema)
    {
        // One-element array so that recursive createXml calls all advance the same read offset.
        int[] readPtr = new int[1];
        readPtr[0] = 0;
		// Reset first so that an early return leaves zero rather than the previous decode's size.
		m_decodedSize = readPtr[0];

        clearAutoDecoder();

        if (!isLoaded())
            return null;

		// The root tag comes from the bottom of the first entry's block stack and the closing tag
		// from the last entry's; on failure no closing tag is written and null is returned, while
		// getDecodedXml still holds the partial text.
		TypeHolder data = (TypeHolder)subSchema.get(0);
		m_decodedXml.append("<" + data.m_blockName.get(0) +">\n"); 
        boolean success = createXml(readPtr, 0, subSchema.size(), subSchema, inBuffer, m_decodedXml, false, 0);
        if (success) 
		{
			data = (TypeHolder)subSchema.get(subSchema.size()-1);
			m_decodedXml.append("</" + data.m_blockName.get(0) +">\n"); 
		}
		m_decodedSize = readPtr[0];

        return (success) ? m_decodedXml.toString() : null;
    }
	/**
	 * Same as Binary2String, but the layout is looked up by packet code.
	 */
	public final String Binary2StringByCode(byte[] inBuffer, String packetCode)
    {
		Precondition.check(inBuffer != null, "Non-null buffer");
		Precondition.check(packetCode != null, "Non-null packetCode");

        clearState();

        if (!isLoaded())
            return null;

		ArrayList subSchema = (ArrayList)m_SubSchemasCode.get(packetCode);

        if (null != subSchema)
        {
            return Binary2String(inBuffer, packetCode,subSchema);
        }
        else
        {
            errorMessage("packetCode(" +  packetCode + ") not found");
        }

        return null;
    }
	public boolean checkPacketCode(String packetCode)
	{
		return m_SubSchemasCode.get(packetCode)!=null;
	}
    /**
     * Encodes schema entries [startElem, endElem) from the flattened text nodes, advancing the
     * shared node index inCounter; layout mismatches throw IllegalStateException, which
     * Document2Binary catches. seedCounters maps the first index of a counted range to the visible
     * counter read earlier in this call.
     */
    private final boolean createBinary(int[] inCounter, ArrayList nodes, int startElem, int endElem, ArrayList subSchema, ByteArrayOutputStream stream)
    {
		HashMap seedCounters = new HashMap();
        TypeHolder data = null;
        TypeHolder holderCnt = null;
        Node       node;

        for (int ii=startElem; ii<endElem; ii++)
        {
            data = (TypeHolder)subSchema.get(ii);
			// a counted block of no entries has no nodes: skip it before the next node is checked against it
			holderCnt = (TypeHolder)seedCounters.get(Integer.toString(ii));
			if (holderCnt != null && holderCnt.isVisible() && !holderCnt.isLengthCounter() && holderCnt.m_Counter == 0 && holderCnt.m_minOccurs == 0)
			{
				ii = holderCnt.m_Right - 1;
				continue;
			}
			// get next element to be stored
			if (inCounter[0] == nodes.size())
			 node = null;
			else
			 node = (Node)nodes.get(inCounter[0]);

            if (null != node)
            {
                // Each text node's parent element must carry the field's name; counter fields skip
                // this check.
                if (!data.isCounter() && node.getParentNode().getNodeName().compareTo(data.getName()) != 0 )
                {
					throw new IllegalStateException("in xml packet is invalid, next fields must be '"+ getBlockName(data.m_blockName) + ":" + data.getName() +
													"' instead of '"+ getBlockName(data.m_blockName) +":" + node.getParentNode().getNodeName()+"'");
                }
            }
            else
            {
				// report the next visible field that is missing
				while (ii<endElem)
				{
					data = (TypeHolder)subSchema.get(ii);
					if (data.isVisible())
					 break;
					
					ii++;
				}

                throw new IllegalStateException("in xml packet is invalid, next fields must be '"+ getBlockName(data.m_blockName) + ":" + data.getName() +
                                     "'");
            }

            holderCnt = null;
            if (data.isCounter())
            {
                if (data.isVisible())
                {
                    // The counter's text must be a decimal int; it is registered under its range
                    // start m_Left so the repeats start when the loop reaches that index, and the
                    // counter itself is then written as an ordinary field.
                    int counter = Integer.valueOf(node.getNodeValue()).intValue();
                    data.setCounterValue(counter);
					seedCounters.put(Integer.toString(data.m_Left), data);
                }
                else
                {
                    // An invisible counter has no node of its own; its range repeats a fixed
                    // m_minOccurs times.
                    holderCnt = data;
                }
            }
            else
            {
				holderCnt = (TypeHolder)seedCounters.get(Integer.toString(ii));
            }

			if (null != holderCnt)
			{
				// Example: a visible counter with value 3 and range [5,8) encodes indices 5 to 7
				// three times by recursion, then ii is set to 7 so the loop goes on at 8.
				int counter = (holderCnt.isVisible()) ? holderCnt.m_Counter : holderCnt.m_minOccurs;

                if (!holderCnt.isLengthCounter())
                {
				    if (counter < holderCnt.m_minOccurs)
				    {
                        throw new IllegalStateException("in xml packet is invalid, counter '" + holderCnt.getName() +
                                                 "' < minOccurs");
				    }
				    else if (counter > holderCnt.m_maxOccurs)
				    {
                        throw new IllegalStateException("in xml packet is invalid, counter '" + holderCnt.getName() +
                                                 "' > maxOccurs");
				    }

				    for (int iCnt=0; iCnt<counter; iCnt++)
				    {
					    if (!createBinary(inCounter, nodes, holderCnt.m_Left, holderCnt.m_Right, subSchema, stream))
						    return false;
                    }
				}
                else
                {
                    // A length counter does not repeat; its value becomes the byte size of the
                    // single field at this index.
                    if (!storeField(node.getNodeValue(), data, stream,counter)) 
						return false;
		            inCounter[0]++;
                }
				// Skips the rest of the counted range, which the recursion or the single store
				// already covered.
				ii = holderCnt.m_Right - 1;
			}
			else
			{
                if (!storeField(node.getNodeValue(), data, stream,0)) 
					return false;
		        inCounter[0]++;
			}
        }

        return true;
    }
	/**
	 * Depth-first, so text nodes come out in document order; whitespace-only text is dropped.
	 */
	private final void	createFieldsArray(Node node, ArrayList fields)
	{
		NodeList children = node.getChildNodes();
		Node     child = null;

		for (int iChild=0; iChild<children.getLength(); iChild++)
		{
			child = children.item(iChild);

			if (child.getNodeType() == Node.TEXT_NODE)
			{
				if (child.getNodeValue().trim().length() > 0)
					fields.add(child);
			}
			else
			{
				createFieldsArray(child, fields);
			}
		}
	}
    /**
     * Decodes schema entries [startElem, endElem) from inBuffer at readPtr and appends indented
     * elements to xmlStr. When bCountedField is set or countedL > 0, every field uses countedL as
     * its byte size instead of its bit width. Returns false when the buffer runs short.
     */
    private final boolean createXml(int[] readPtr, int startElem, int endElem, ArrayList subSchema, byte[] inBuffer, StringBuffer xmlStr,boolean bCountedField,int countedL)
    {
        TypeHolder data = null;
        TypeHolder holderCnt = null;
        int        count;
		int        transform;	// transform flag of the type
		int        bits;		//bits 
		int        size;		// size in bytes
		int        j;
		String    retval;

		HashMap seedCounters = new HashMap();
		String	 nextBlockName;

		for (int ii=startElem; ii<endElem; ii++)
		{
			data = (TypeHolder)subSchema.get(ii);

			// A range repeats here if a counter decoded earlier in this call registered this
			// index, or if this entry is an invisible counter.
			holderCnt = (TypeHolder)seedCounters.get(Integer.toString(ii));
			if (null == holderCnt)
			{
                if (data.isCounter())
                {
					if (!data.isVisible())
					{
						holderCnt = data;
					}
				}
			}

			if (null != holderCnt)
			{
				count = (holderCnt.isVisible()) ? holderCnt.m_Counter : holderCnt.m_minOccurs;

				if ((ii + 1) < endElem)
				 nextBlockName = (String )((TypeHolder)subSchema.get(ii+1)).m_blockName.peek();
				else
				 nextBlockName = null;

				j = 0;
				// A length counter runs its range once, with its value as the field size; other
				// counters repeat the range count times.
				while (j < ((holderCnt.isLengthCounter()) ? 1 : count))
				{
					// The wrapper element is written only when the range has more than one entry,
					// or when the next entry's innermost block is named after the counter.
					if ( ((holderCnt.m_Right - holderCnt.m_Left) > 1) || 
						 ((null!=nextBlockName) && (nextBlockName.compareTo(holderCnt.getName())==0) ))
					{
						xmlStr.append(tabString.substring(0,holderCnt.m_blockName.size()));

						if (!holderCnt.isVisible())
							xmlStr.append("<" + holderCnt.getName() + ">\n");
						else
							xmlStr.append("<" + data.m_blockName.peek() + ">\n");
					}
					if (!createXml(readPtr, holderCnt.m_Left, holderCnt.m_Right, subSchema, inBuffer, xmlStr,holderCnt.isLengthCounter(),holderCnt.isLengthCounter()?count:0))
						return false;
					
					if ( ((holderCnt.m_Right - holderCnt.m_Left) > 1) ||
						 ((null!=nextBlockName) && (nextBlockName.compareTo(holderCnt.getName())==0) ))
					{
						xmlStr.append(tabString.substring(0,holderCnt.m_blockName.size()));

						if (!holderCnt.isVisible())
							xmlStr.append("</" + holderCnt.getName() + ">\n");
						else
							xmlStr.append("</" + data.m_blockName.peek() + ">\n");
					}
					j++;
				}

				ii = holderCnt.m_Right - 1;
			}
			else
			{
				// Plain fields are read once; a counter whose range begins at its own index is
				// read m_minOccurs times.
				if (!((data.isCounter()) && (data.m_Left==ii)))
                {
                    count=1;
				}
				else
				{
                    count = data.m_minOccurs;
				}
              
                if (data.getAlignment() > 1)
                {
					// Rounds the offset up to the next multiple of a power-of-two alignment:
					// offset 5 with alignment 4 gives (4 - 1) & 3 = 3, so the read moves to 8.
					readPtr[0]+=(data.getAlignment() - (readPtr[0] & (data.getAlignment() - 1))) & (data.getAlignment() - 1);
                }

                bits = data.getBits();

				// The bits above TransformShift select the conversion; the low 16 bits give the
				// field width.
				transform = bits >>> TransformShift;	// transform flag
				bits  = bits & 0x0000FFFF;	//bits singe element
				size  = bits / BITS;			// size in bytes

				if (bCountedField || countedL>0)
					size = countedL;

				for (j=0; j<count; j++)
				{
                    retval = "";
                    // On a short buffer, writes an empty element whose debug attribute records
                    // offset, size and padding, then stops the decode.
                    if ((readPtr[0] +size) > inBuffer.length) {
				        xmlStr.append(tabString.substring(0,data.m_blockName.size()));
                        xmlStr.append("<" + data.getName() + " " + "debug=\"" + readPtr[0] + " " + size + " " + data.getPadding() + "\"/>\n");
						return false;
				    }
                    
					switch (transform)
					{
						case SignedTransform:
							switch(size)
							{
								case 1:
									retval = Byte.toString(inBuffer[readPtr[0]]);
								break;
								case 2:
								{
									short value = 0;
									// Little-endian: the highest-addressed byte goes in first, so
									// bytes 0x34 0x12 give 0x1234 = 4660; the short cast keeps the
									// sign.
									for (int k=1; k>=0; k--)
									{
										value = (short)(value << 8);
										value = (short)(value | (short)(0x00FF & inBuffer[readPtr[0]+k]));
									}
									retval = Integer.toString(value);
								}
								break;
								case 4:
								{
									int value = 0;
									for (int k=3; k>=0; k--)
									{
										value = value << 8;
										value = value | (0x000000FF &  inBuffer[readPtr[0]+k]);
									}
									retval = Integer.toString(value);
								}
								break;
								case 8:
								{
									long value = 0;
									for (int k=7; k>=0; k--)
									{
										value = value << 8;
										value = value | (0x00000000000000FF &  inBuffer[readPtr[0]+k]);
									}
									retval = Long.toString(value);
								}
							}
						break;
						default:
							// string: read up to the first control character
							int k=0;
							// Stops at the first byte below 32 or at size; readPtr still skips the
							// whole field.
							while ( (k<size) && ((inBuffer[readPtr[0]+k] & 0xFF)>=32))
							k++;
							retval = (new String(inBuffer, readPtr[0], k));
						break;
						case UnsignedTransform:
						case HexTransform:
                        /* big number */
						{
							BigInteger num;
							// With both flags set, the raw bytes go into m_autoDecoded and the
							// element is left empty; such a field is never registered as a
							// counter.
							if (data.isBinaryDecode() && data.isAutoDecode())
							{
								byte[] nvalBuff=new byte[size];
								System.arraycopy(inBuffer, readPtr[0], nvalBuff, 0, size);
								retval = "";
								m_autoDecoded.put(data.getName(), nvalBuff);
							}
							else
							{
								// Invertable fields are little-endian, so their bytes are reversed
								// before the unsigned BigInteger is built; other fields are read
								// as stored.
								if (data.isInvertable())
								{
									byte []	nvalBuff=new byte[size];

									for (k=0; k < size; k++) 
										nvalBuff[k] = inBuffer[readPtr[0] + size - 1 - k];
									num = new BigInteger(1, nvalBuff);
								}
								else
								{
									byte []	nvalBuff=new byte[size];

									System.arraycopy(inBuffer, readPtr[0], nvalBuff, 0, size);
									num = new BigInteger(1, nvalBuff);
								}
								if (data.isCounter())
								{
									// Only unsigned and hex counters register here, keyed by their
									// range start, for the loop to pick up.
									data.setCounterValue(num.intValue());
									seedCounters.put(Integer.toString(data.m_Left), data);
								}

								if (transform == HexTransform)
								{
									// Left-padded to two digits per byte: the value 0xAB in a
									// 2-byte field gives "00AB".
									retval = num.toString(16).toUpperCase();
									if (retval.length() < (size * 2))
									{
										retval = "0".repeat((size * 2) -retval.length()) + retval;
									}
								}
								else
								{
									retval = num.toString(10);
								}
							}
						}
						break;
					}//switch (transform)

					xmlStr.append(tabString.substring(0, data.m_blockName.size()));

					if (data.isAutoDecode() && !data.isBinaryDecode())
					{
						m_autoDecoded.put(data.getName(), retval);
					}
					xmlStr.append("<" + data.getName() + ">" + retval + "</" + data.getName() + ">\n");
                    readPtr[0]+=size;
				} // for (j=0; j<count; j++)

                // The same power-of-two round-up as alignment, applied once after all repetitions
                // of the field.
                if (data.getPadding() > 1)
				{
					readPtr[0]+=(data.getPadding() - (readPtr[0] & (data.getPadding() - 1))) & (data.getPadding() - 1);
				}
			} // if data is not counter
		}// for (int ii=startElem; ii<endElem; ii++)

		return true;
    }

    /**
     * With validate, the DOM is written out as XML bytes and parsed again by Source2Binary with
     * validation on, which calls back here with validate false. Without it, the packet element is
     * the root's first non-text child and its name picks the layout; packetType is not used on
     * that path.
     */
    public final byte[] Document2Binary(Document doc, String packetType, boolean validate)
    {
        ArrayList subSchema;

        clearState();

        if (!isLoaded())
            return null;

		try
		{
			if (validate)
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				
				stream.writeString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

				Document2Stream(doc.getDocumentElement(),stream);

				ByteArrayInputStream input = new ByteArrayInputStream(stream.toByteArray());
				InputSource is = new InputSource(input); 
				return Source2Binary(is, packetType, validate);
			}
			else
			{
				subSchema = null;
				Node     node = doc.getDocumentElement();
				NodeList children = node.getChildNodes();
				for (int iChild=0; iChild<children.getLength(); iChild++)
				{
					Node child = children.item(iChild);
					// If the root has only text children, node stays the root element itself.
					if (child.getNodeType() != Node.TEXT_NODE)
					{
						node = child;
						break;
					}
				}
				String packetName = node.getNodeName();
				
				if (packetName != null)
				{
					subSchema = (ArrayList)m_SubSchemas.get(packetName);
				}
				if (subSchema != null)
				{
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					ArrayList            fields = new ArrayList(20);

					createFieldsArray(node, fields);

					int[]          counter = new int[1];
					counter[0] = 0;
					
					if (fields.size() > 0)
					{
						// Encoding starts at node index 0 over the whole layout; a false result or
						// an exception gives null.
						if (createBinary(counter, fields, 0, subSchema.size(), subSchema, stream))
							return stream.toByteArray();
					}
					else
					{
						errorMessage("Schema for '" + packetName + " is empty");
					}
				}
				else
				{
					errorMessage("Schema for " + packetName + " not found");
				}
				return null;
			}
		} 
		catch (IllegalStateException err)
		{
			// The messages from createBinary's layout checks become the error message.
			errorMessage(err.getMessage());
		 	return null;
		}
		catch (NumberFormatException err)
		{
			errorMessage("NumberFormatException fr '" + err.getMessage()+"'");
		 	return null;
		}
		catch (IOException ioe)
		{
		  // An I/O failure returns null without setting an error message.
		  return null;
		}
    }

    /**
     * The file name serves both as the input location and as the parser's system id.
     */
    public final byte[] File2Binary(String fileName, boolean validate)
    {
        clearState();

        if (!isLoaded())
            return null;

        return Source2Binary(new InputSource(fileName), fileName, validate);
    }
	public String getDecodedEntry(String nametag)
	{
        // Returns null for an unknown name; the cast fails if the entry was stored as bytes.
        return (String)m_autoDecoded.get(nametag);
    }
	public byte[] getBinaryDecodedEntry(String nametag)
	{
		return(byte[])m_autoDecoded.get(nametag);
	}
    /**
     * Converts a InputSource to a binary buffer
     */

    public final byte[] Source2Binary(InputSource inSource, String packetName, boolean validate)
    {
        clearState();

        if (!isLoaded())
            return null;

        try
        {
			// The packet name replaces any system id the source already had before parsing.
			inSource.setSystemId(packetName);
            setValidation(validate);
        	Document doc = m_Parser.parse(inSource);
            // The parsed document goes through the non-validating path, so the packet is chosen by
            // its element name.
            return Document2Binary(doc, packetName, false);
        }
        catch (SAXParseException spe)
        {
            errorMessage(spe);
        }
        catch (SAXNotRecognizedException snre)
        {
            errorMessage(snre);
        }
        catch (SAXNotSupportedException snse)
        {
            errorMessage(snse);
        }
        catch (SAXException se)
        {
			// Reports the wrapped exception when there is one, otherwise the SAXException itself.
			if (se.getException() != null) errorMessage(se.getException());
			else
				errorMessage(se);
        }
        catch (Exception e)
        {
            errorMessage(e);
        }

        return null;
    }
    /**
     * Writes one field value to stream; countedL > 0 replaces the width with a byte count from a
     * length counter. count stays 1.
     */
    private boolean  storeField(String int_str, TypeHolder data, ByteArrayOutputStream stream,int countedL)
    {
        int bits   = data.getBits();
        int count  = 1;
		int transform = 0;		// transform flag
		int size  = 0;

		transform = bits >>> TransformShift;		// transform flag
		bits  = bits & 0x0000FFFF;	//bits singe element
			
		size  = bits / BITS;			// size in bytes

		if (countedL>0)
			size = countedL;

        try
        {
            if (data.getAlignment() > 1)
            {                
				// Writes zero bytes up to the next multiple of the power-of-two alignment,
				// measured from the bytes written so far.
				int iMax=stream.size() & (data.getAlignment() - 1);
				iMax=(data.getAlignment() - iMax) & (data.getAlignment() - 1);
				for (int iPadd=0; iPadd<iMax; iPadd++)
				{
					stream.writeByte(0);
				}
            }

	        for (int jj = 0; jj < count; jj++)
			{
				switch (transform)
				{
					case StringTransform:
						// The text is cut to size bytes or zero-filled up to size; getBytes uses
						// the platform charset.
						byte[] str = int_str.getBytes();
						stream.write(str, 0, Math.min(str.length, size));
						for (int iPadd=0; iPadd<(size - str.length); iPadd++)
						{
							stream.writeByte(0);
						}
					break;
					case BooleanTransform:
						boolean bval = Boolean.parseBoolean(int_str);
						stream.writeBoolean(bval);
					break;
					case UnsignedTransform:
					case HexTransform:

                    /* big number */
						BigInteger big = new BigInteger(int_str, transform == HexTransform?16:10);
						// Hex text needs exactly two digits per byte: a 2-byte field needs four
						// digits, such as 00AB.
						if (transform==HexTransform && (int_str.length()/2)!=size)
						{					
							errorMessage("size of "+data.getName() + " must be "+(size*2) + " bytes");
							return false;
						}
						byte[] output = big.toByteArray();

						// toByteArray may put a zero sign byte in front, and blSign skips it.
						// Example: 200 gives 00 C8, so a 2-byte invertable field gets C8 followed
						// by one zero byte.
						int blSign=(output[0]==0 && output.length!=1)?1:0;

						// Non-invertable fields are big-endian: the zero fill comes first, then
						// the value bytes in order.
						for (int iPadd=0; !data.isInvertable() && (iPadd < (size - output.length+blSign)); iPadd++)
						{
							stream.writeByte(0);
						}
						if (data.isInvertable())
						{
							for (int iPadd=output.length-1; iPadd>=blSign; iPadd--)
								stream.writeByte(output[iPadd]);
						}
						else
						for (int iPadd=blSign; (iPadd < output.length); iPadd++)
						{
							stream.writeByte(output[iPadd]);
						}
						for (int iPadd=0; data.isInvertable() && (iPadd < (size - output.length+blSign)); iPadd++)
						{
							stream.writeByte(0);
						}
					break;

					case SignedTransform:
					switch(size)
					{
						case 1:
							byte cval = Byte.parseByte(int_str);
							stream.writeByte(0x000000FF & cval);

						break;
						case 2:
							short sval = Short.parseShort(int_str);
							stream.writeShort(sval);
						break;
						case 4:
							int  ival = Integer.parseInt(int_str);
							stream.writeInt(ival);
						break;
						case 8:
							long lval = Long.parseLong(int_str);
							stream.writeLong(lval);
						break;
					}
					break;
					default: // invalid type code
						// An unknown transform fails the field without an error message.
						return false;
				}

			}

            // Zero-fills the end of the field up to the next multiple of the power-of-two padding.
            if (data.getPadding() > 1)
            {
                int iMax=stream.size() & (data.getPadding() - 1);
				iMax=(data.getPadding() - iMax) & (data.getPadding() - 1);

				for (int iPadd=0; iPadd<iMax; iPadd++)
				{
					stream.writeByte(0);
				}
            }

			return true;

        }
        catch (IOException e)
        {
            // I/O errors are logged with the field name and the field fails.
            String errStr = e.getMessage() + " in " + data.getName();
            Log.logError(errStr);
        }

        return false;
    }

    /**
     * Converts a String to a binary buffer
     */

    public final byte[] String2Binary(String xmlstring, String packetType, boolean validate)
    {
        clearState();

        if (!isLoaded())
        {
            return null;
        }

        // The string's content is read through a reader; packetType only becomes the parser's
        // system id.
        InputSource inputstream = new InputSource(new StringReader(xmlstring));

        return Source2Binary(inputstream, packetType, validate);
    }

    /**
         * Clear the saved state
     */

    private void    clearState()
    {
        // A new buffer is made rather than the old one cleared, so a StringBuffer taken earlier
        // from getDecodedXml keeps its content.
        m_decodedXml=new StringBuffer();

        clearErrorMessage();
    }

	public int getDecodedSize()
	{
		return m_decodedSize;
	}	
	public StringBuffer getDecodedXml()
	{
		return m_decodedXml;
	}
	public void		clearAutoDecoder()
	{
		m_autoDecoded.clear();
	}

}
