/*
 * Reads an XML Schema that describes binary packets and flattens it into per-packet lists of
 * TypeHolder fields. load resets the maps. loadWithInclude then parses the file, records the
 * namespace prefixes from the root element and splices in included schemas. load indexes the named
 * complex and simple types and walks the elements of the root complexType smlanPacket. For each
 * packet element, createSubSchema calls esclateSchema, which recurses through nested complex
 * types, resolves simple types down to a built-in base and packs each field's size and transform
 * into an int. Of the maps, only the two sub-schema maps keep their content after load returns.
 */
package com.hp.asd.mpmu.server.smlanlib.xml;

import com.hp.asd.mpmu.server.smlanlib.lib.ByteArrayOutputStream;
import com.hp.asd.mpmu.server.smlanlib.utils.Log;
import com.hp.asd.mpmu.util.error.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

class SchemaHolder 
{
	/**
	 * Instantiated by reflection in the constructor and cast to DOMParserWrapper, so the class
	 * needs an accessible no-argument constructor and must be assignable to that type.
	 */
	protected final static String DEFAULT_PARSER_NAME = "com.hp.asd.mpmu.server.smlanlib.xml.DOMParser";
	
	/**
	 * Bits per byte; type sizes are stored in bits, so byte counts are multiplied by this.
	 */
	public final static byte BITS = 8;
	/**
	 * A type code keeps its size in bits in the low 16 bits and one transform flag shifted above
	 * them; for example unsignedShort is (UnsignedTransform<<16)|16 = 262160.
	 */
	public final static int TransformShift = 16;		
	/**
	 * Transform flags are distinct bits, and each type code built in this class sets exactly one
	 * of them.
	 */
	public final static int HexTransform   = 1;
	public final static int StringTransform= 2;
	public final static int UnsignedTransform= 1<<2;
	public final static int SignedTransform=1<<3;
	public final static int BooleanTransform=1<<4;
	
		
	/**
	 * Local name of the complexType whose elements define the packets; load looks it up under
	 * SMLanPrefix.
	 */
	protected static final String SchemaName = "smlanPacket";		
	protected static final  String XSNameSpace = "http://www.w3.org/2001/XMLSchema";
	protected static final  String SMLanNameSpace = "http://schemas.amsd.com/mpmu/smlan/protocol";
		
	/**
	 * Prefixes include the trailing colon, such as xs:, and come from the xmlns declarations on
	 * the main file's root. Type and attribute names are matched as prefixed strings, so the
	 * prefixes the schema declares decide every lookup.
	 */
	protected String XSPrefix;
	protected String SMLanPrefix;
	
	protected static final String XMLNS="xmlns:";
	
	protected static final  String XSschemaLocation = "schemaLocation";
	protected static final  String XSInclude     = "include";
	protected static final  String XSElement     = "element";
	protected static final  String XSComplexType = "complexType";
	protected static final  String XSSimpleType  = "simpleType";
	
	protected static final  String XSLength= "length";
	protected static final  String XSRestriction = "restriction";
	protected static final  String XSName        = "name";
	protected static final  String XSType        = "type";
	protected static final  String XSEmpty       = "";
	protected static final  String XSValue       = "value";
	protected static final  String XSBase        = "base";		
	protected static final  String XSMinOccurs   = "minOccurs";
	protected static final  String XSMaxOccurs   = "maxOccurs";

	// Known types
	protected static final String XSUByte   = "unsignedByte";
	protected static final String XSUShort  = "unsignedShort";
	protected static final String XSUInt    = "unsignedInt";
	protected static final String XSULong   = "unsignedLong";
	//
	protected static final String XSByte    = "byte";
	protected static final String XSShort   = "short";
	protected static final String XSInt     = "int";
	protected static final String XSLong    = "long";
	//
	protected static final String XSBoolean = "boolean";
	protected static final String XSHex     = "hexBinary";
	protected static final String XSString  ="string";
	//
	
	protected static final  String XSCounter   = "counter";
	protected static final  String XSPadding   = "padding";
	protected static final  String XSAlignment = "alignment";
	protected static final  String XSPacketCode = "packetCode";

	protected static final  String XSId       = "id";
	protected static final  String XSDontInvert ="dontinvert";
	protected static final  String XSAutoDecode ="autoDecode";
	protected static final  String XSBinaryDecode ="binaryDecode";
	
	/**
	 * Named complexType elements keyed by SMLanPrefix plus name; filled in load and emptied when
	 * load ends.
	 */
	protected final Hashtable m_SchemasComplexType=new Hashtable(100);	
	/**
	 * Named simpleType elements, keyed and cleared the same way as the complex types.
	 */
	protected final Hashtable m_SchemasSimpleType=new Hashtable(100);
	/**
	 * Packet name to its complexType element for each packet built; emptied at the end of load.
	 */
	protected final Hashtable m_Schemas=new Hashtable(100);
	/**
	 * Packet name to its flattened ArrayList of TypeHolder fields; the lists are the same objects
	 * stored in m_SubSchemasCode.
	 */
	protected final Hashtable m_SubSchemas=new Hashtable(100);		
	protected boolean m_SchemaLoaded=false;
	/**
	 * Packet code, taken from the packetCode attribute, to the same list stored in m_SubSchemas.
	 */
	protected Hashtable m_SubSchemasCode= new Hashtable(100);
	/**
	 * Local type name without prefix to its type code; init seeds the built-in types, and
	 * esclateSchema adds fixed-length string and hexBinary types such as string10.
	 */
	protected final Hashtable   m_Types=new Hashtable(100);
	protected DOMParserWrapper  m_Parser=null;
	protected boolean  m_Validate=false;

	
	/*
	 * manages error message
	 */
	private StringBuffer m_errorMessage = new StringBuffer();
	

	/**
	 * Creates the parser and sets its features; any failure is passed to Assertion.check with the
	 * exception message, and if creation itself fails m_Parser stays null.
	 */
	public SchemaHolder()
	{

		try{
			
			m_Parser = (DOMParserWrapper)Class.forName(DEFAULT_PARSER_NAME).newInstance();

			/*
			 * deferred DOM node expansion
			 */
				m_Parser.setFeature ("http://apache.org/xml/features/dom/defer-node-expansion", true);
	
			/*
			 * drop ignorable white spaces
			 */
				m_Parser.setFeature ("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
	
			/*
			 * support namespaces
			 */
			m_Parser.setFeature ("http://xml.org/sax/features/namespaces", true);
			
			/*
			 * no full schema checking
			 */
			m_Parser.setFeature ("http://apache.org/xml/features/validation/schema-full-checking", false);
		}
		catch (Exception e){
			Assertion.check(false, e.getMessage());
		}
		
	}
	
	
	// ---Schema Management ------
	
	private final boolean createSubSchema(String name,Element complexType,String smLanCode)
	{
		// The block path starts with the packet name; both maps are updated only if the whole walk
		// succeeds.
		if (complexType==null)return false;
		
		ArrayList subSchema = new ArrayList();
		Stack blockName = new Stack();
		blockName.push(name);
		if (!esclateSchema(blockName,complexType,subSchema))
				{
					return false;
				}
		
		m_SubSchemas.put(name,subSchema);
		m_SubSchemasCode.put(smLanCode,subSchema);
		return true;		
	}
	
	/**
	 * Writes elements as tags with their attributes, and other nodes as their value, with '&', '<'
	 * (and '"' in attributes) escaped, recursing depth first.
	 */
	public static final void Document2Stream(Node node,ByteArrayOutputStream stream)
		throws IOException
	{
		// Children are written between the opening and closing tags, so an empty element comes out
		// as <a></a>, not self-closed; non-element nodes write only their value, followed by their
		// children.
		NodeList nodeList=node.getChildNodes();
		if (node.getNodeType()==Node.ELEMENT_NODE){
			stream.writeString("<"+node.getNodeName());
			NamedNodeMap map=node.getAttributes();
			for (int i=0;i<map.getLength();i++){
				Node attr= map.item(i);
				stream.writeString( " "+attr.getNodeName()+"=\""+attr.getNodeValue().replace("&","&amp;").replace("<","&lt;").replace("\"","&quot;")+"\"");
			}
			stream.writeString(">");
		}
		else
			stream.writeString(node.getNodeValue().replace("&","&amp;").replace("<","&lt;"));
		for (int i=0;i<nodeList.getLength();i++)
			Document2Stream(nodeList.item(i),stream);
		if (node.getNodeType()==Node.ELEMENT_NODE){
			stream.writeString("</"+node.getNodeName()+">");
		}
	}

	/**
	 * Appends the fields of schemaElement to schemas in document order and returns false on the
	 * first invalid element, after recording an error message. blocksName is the path of enclosing
	 * element names; refList maps an id to the index in schemas of its field, so a later element
	 * can bind to it as a counter or length.
	 */
	private final boolean esclateSchema(Stack blocksName, Element schemaElement, ArrayList schemas)
	{

		
		// getElementsByTagNameNS returns all descendant xs:element nodes in document order, not
		// only direct children.
		NodeList nodeList=schemaElement.getElementsByTagNameNS(XSNameSpace, XSElement);
		
		Element nodeElement = null;
		String stemp;
		String type;
		String name;
		String id;
		String counter;
		String length;
		NodeList list2 = null;
		Element restriction;
		Hashtable refList=new Hashtable();
		
		for (int i=0;i<nodeList.getLength();i++)
		{
			// Scan all element
			nodeElement=(Element)(nodeList.item(i));
		
		type=nodeElement.getAttribute(XSType);		
		name=nodeElement.getAttribute(XSName);
		id=nodeElement.getAttribute(XSId);
		// Attributes are read by qualified name, e.g. with prefix sm: the counter attribute is
		// looked up as sm:counter.
		counter     =nodeElement.getAttribute(SMLanPrefix+XSCounter);
		length     =nodeElement.getAttribute(SMLanPrefix+XSLength);
			// An element with an id may be the counter or length of at most one element from here
			// on; the scan starts at i, so the element itself is checked too.
			if (id.length()>0)
			{
				boolean haveReference=false;
				// capture the reference for counters
				// in case there are more then one will generate an error

				for (int j=i;j<nodeList.getLength();j++)
				{
					String refCounter= ((Element)(nodeList.item(j))).getAttribute(SMLanPrefix+XSCounter);
					String refLength =  ((Element)(nodeList.item(j))).getAttribute(SMLanPrefix+XSLength);
					// No element in the scanned range may carry both a counter and a length
					// attribute.
					if (refCounter.length()>0 && refLength.length()>0)
					{
						errorMessage("name:"+name+" has two incompatible attributes");
						return false;
					}
					if (refCounter.length()>0)
					{
						// When j equals i, any counter on the id-bearing element itself is
						// rejected.
						if (i==j)
						{
						errorMessage("name:"+name+" refers to itself");
						return false;
						}
						if (refCounter.compareTo(id)==0)
						{
						 if (haveReference)
						 {
							errorMessage("name:"+name+" There is more than one reference to element");
							return false;
						 }
						haveReference=true;	
						}
					}
					
					
					if (refLength.length()>0)
					{
						if (i==j)
						{
						errorMessage("name:"+name+" refers to itself");
						return false;
						}
						if (refLength.compareTo(id)==0)
						{
						if (haveReference)
						 {
							errorMessage("name:"+name+" There is more than one reference to element");
							return false;
						 }
						haveReference=true;	 	
						}
					}
				}
				
				// A referenced id must not be a complex type; the stored index is schemas.size(),
				// because this element's field is the next one appended.
				if (haveReference)
				{
					// Save the reference of the Counter
					if (m_SchemasComplexType.get(type)!=null)
					{
						errorMessage(getBlockName(blocksName)+":"+name+" has invalid 'TYPE attribute': "+type);
						return false;
					}
					refList.put(id,new Integer(schemas.size()));					
				}
			}

			Integer refCount=null;
		int minOccurs=1; //default minOccurs;
		int maxOccurs=1; //default maxOccurs;

		// refCount is the index of the field named by this element's counter or length attribute,
		// or null if neither names a recorded id.
		refCount = (Integer)refList.get(counter);
		if (refCount==null)refCount = (Integer)refList.get(length);
		// index is where this element's first field, or its placeholder, will be placed.
		int index=schemas.size();


		stemp=nodeElement.getAttribute(XSMinOccurs);
		if (stemp.length()>0)minOccurs=Integer.parseInt(stemp);
		stemp=nodeElement.getAttribute(XSMaxOccurs);
		// unbounded maps to Integer.MAX_VALUE; non-numeric values throw NumberFormatException,
		// which load catches.
		if (stemp.length()>0)maxOccurs="unbounded".equals(stemp)?Integer.MAX_VALUE:Integer.parseInt(stemp);
		//
		// without a counter the element must occur a fixed, non-zero number of times
		if (refCount==null)
		{
			// For example, minOccurs 2 with maxOccurs 2 is accepted as a fixed repeat, while 1..3
			// or 0..1 needs a counter or length reference.
			if (minOccurs!=maxOccurs ||minOccurs==0 || maxOccurs==0)
			{
				errorMessage(getBlockName(blocksName)+":"+name+" attribute ("+XSMinOccurs+" != "+XSMaxOccurs+")");
				return false;
			}
		}				
		String padding = "";
		String alignment="";							
			String dontInvert		="";
			String autoDecode		="";
			String binaryDecode	    ="";
			
		// Esclate data Type
		if (type.indexOf(SMLanPrefix)==0)
		{
			if (m_SchemasComplexType.get(type)!=null)
			{
				if (minOccurs>0 || refCount!=null)
				{
					// Without a controlling field, an invisible placeholder stands at index and
					// later carries the repeat range of the nested block.
					if (refCount==null)
					{
						TypeHolder dummy=new TypeHolder(name,BITS);						
						schemas.add(dummy);				
						 dummy.m_blockName=(Stack)blocksName.clone();						
						dummy.setInvisible();														
					}				
					// The block path is extended for the nested fields and popped after the
					// recursive call; on failure the error propagates with the path still pushed.
					blocksName.push(name);
					boolean esclation=esclateSchema(blocksName,(Element)m_SchemasComplexType.get(type),schemas);
					if (!esclation)
						{
							return esclation;
						}
					blocksName.pop();
					// With a controlling field, its range covers every field of the nested block,
					// [index, size); otherwise the placeholder's range starts just after itself.
					if (refCount!=null){
						((TypeHolder)schemas.get(refCount.intValue())).setRange(index,schemas.size());
						((TypeHolder)schemas.get(refCount.intValue())).setCounter(minOccurs,maxOccurs);
						((TypeHolder)schemas.get(refCount.intValue())).makeCounter(false);
						refList.remove(counter);
					}
					else
					{
						((TypeHolder)schemas.get(index)).setRange(index+1,schemas.size());						
						((TypeHolder)schemas.get(index)).setCounter(minOccurs,maxOccurs);						
						((TypeHolder)schemas.get(index)).makeCounter(false);
					}
					// A complex element adds no field of its own beyond the placeholder.
					continue;
				}

				continue;
			}
			else if (m_SchemasSimpleType.get(type)!=null)
			{
				
				// Element-level attributes are captured before nodeElement switches to the
				// simpleType definition, so they override the type's own attributes.
				padding = nodeElement.getAttribute(SMLanPrefix+XSPadding);
				alignment = nodeElement.getAttribute(SMLanPrefix+XSAlignment);
				dontInvert		=nodeElement.getAttribute(SMLanPrefix+XSDontInvert);
				autoDecode		=nodeElement.getAttribute(SMLanPrefix+XSAutoDecode);
				binaryDecode	=nodeElement.getAttribute(SMLanPrefix+XSBinaryDecode);
				
				nodeElement=(Element)m_SchemasSimpleType.get(type);
			}
			else
			{
			errorMessage (getBlockName (blocksName) + ":"	+ name
						+ " has unknown 'TYPE attribute': " + type);
				return false;
			}
		}
		
		// type is simple
		if (type.indexOf(XSPrefix)!=0)
		{	
			// Follows restriction bases through named simple types; e.g. sm:T restricting sm:U
			// restricting xs:unsignedByte ends with type xs:unsignedByte and nodeElement on U.
			while (true)
			{
			list2 = nodeElement.getElementsByTagNameNS(XSNameSpace,XSRestriction);
			// Each simple type in the chain needs exactly one xs:restriction among its
			// descendants.
			if (list2.getLength()!=1) 
				{
					errorMessage (getBlockName (blocksName) + ":"	+ name
								+ ": has invalid TYPE attribute");
					return false;
				}
				
				restriction = (Element) list2.item (0);
				stemp = restriction.getAttribute (XSBase);
				if (stemp.compareTo(XSEmpty)==0)
				{
				errorMessage (getBlockName (blocksName) + ":" + name
									  + ": has invalid TYPE attribute");
					return false;
				}
				if (m_SchemasSimpleType.get(stemp)!=null){
					nodeElement=(Element)m_SchemasSimpleType.get(stemp);
				}
				else
					break;
			}
			type=stemp;
		}

		// if MPMU specific attributes are not defined get from the type (default)
	
		if (type.indexOf(XSPrefix)==0)
		{
		// get more attributes
			if (dontInvert.length()==0)
				dontInvert		=nodeElement.getAttribute(SMLanPrefix+XSDontInvert);
			if (autoDecode.length()==0)
				autoDecode		=nodeElement.getAttribute(SMLanPrefix+XSAutoDecode);
			if (binaryDecode.length()==0)
				binaryDecode	=nodeElement.getAttribute(SMLanPrefix+XSBinaryDecode);
		if (padding.length()==0)
			padding = nodeElement.getAttribute(SMLanPrefix+XSPadding);
		if (alignment.length()==0)
			alignment = nodeElement.getAttribute(SMLanPrefix+XSAlignment);
		}
		else
		{
			// A chain that ends outside the XML Schema prefix is rejected.
			errorMessage(getBlockName(blocksName)+":"+name+" has unknown 'type' attribute "+type);
			return false;
		}
		
		
		
		// Strings and hexBinary take their size from a length facet on the restriction, if one is
		// found; e.g. xs:string with length 10 becomes type string10 with code
		// (StringTransform<<16)|80 = 131152. Without a facet, the plain 8-bit entry is used.
		if (	  (type.compareToIgnoreCase(XSPrefix+XSHex)==0)
			   || (type.compareToIgnoreCase(XSPrefix+XSString)==0))
			{
				int transform = 0;
				if (type.compareToIgnoreCase(XSPrefix+XSHex)==0)
					transform = HexTransform<<TransformShift;	
				if (type.compareToIgnoreCase(XSPrefix+XSString)==0)
					transform = StringTransform<<TransformShift;
				if (list2!=null)
					list2 = ((Element)list2.item(0)).getElementsByTagNameNS(XSNameSpace,XSLength);
				// a fixed length defines its own sized type
				if (list2!=null && list2.getLength()!=0)
				{
					type=type + ((Element)list2.item(0)).getAttribute(XSValue);
					// A sized type is registered once and reused by later fields of the same
					// length.
					if (m_Types.get(type.substring(XSPrefix.length()))==null)
						m_Types.put(type.substring(XSPrefix.length()),new Integer(transform |  Integer.parseInt(((Element)list2.item(0)).getAttribute(XSValue))*   BITS));
				}
			}
			else if (m_Types.get(type.substring(XSPrefix.length()))==null)
			{
			// Every other type must be one of the built-in names seeded by init.
			errorMessage(	   getBlockName(blocksName) + ":" + name	
									  + " has unknown 'type' attribute " + type);
				return false;
			
			}
			
			
			
			
			// The code passed to TypeHolder packs transform and bit size as described at
			// TransformShift.
			TypeHolder field=new TypeHolder(name,((Integer)m_Types.get(type.substring(XSPrefix.length()))).intValue());
							
			// Flags are set only for the value yes, in any letter case.
			if ("yes".compareToIgnoreCase(dontInvert)==0)
			{
				field.dontInvert();
			}
			
			
			if ("yes".compareToIgnoreCase(autoDecode)==0)
			{
				field.autoDecode();
			}
			
			if ("yes".compareToIgnoreCase(binaryDecode)==0)
			{
				field.binaryDecode();
			}
			
	
			// Non-numeric alignment or padding throws NumberFormatException, which ends the load
			// through its catch.
			if (alignment.length()!=0)
				field.setAlignment(Integer.parseInt(alignment));
			if (padding.length()!=0)
				field.setPadding(Integer.parseInt(padding));


			schemas.add(field);						
			// Each field keeps its own copy of the block path, since the stack keeps changing as
			// the walk continues.
			field.m_blockName=(Stack)blocksName.clone();			
			
	
			// A controlling field gets a range of exactly this field, [index, index+1), and
			// makeCounter receives true when the reference came from the length attribute.
			// Otherwise, a fixed repeat above one is recorded on the field itself with the same
			// one-field range.
			if (refCount!=null)
			{
				((TypeHolder)schemas.get(refCount.intValue())).setRange(index,schemas.size());
				((TypeHolder)schemas.get(refCount.intValue())).setCounter(minOccurs,maxOccurs);				
				((TypeHolder)schemas.get(refCount.intValue())).makeCounter(length.length()>0);
				refList.remove(counter);
			}
			else if ((minOccurs>1))
				{
					
					((TypeHolder)schemas.get(index)).setRange(index,schemas.size());					
					((TypeHolder)schemas.get(index)).setCounter(minOccurs,maxOccurs);					
					((TypeHolder)schemas.get(index)).makeCounter(false);
				}
			
			
		}

		return true;
	}
	
	/**
	 * Joins the path from bottom to top with colons, e.g. [pkt, hdr] gives pkt:hdr; an empty stack
	 * gives null.
	 */
	protected static String getBlockName(Stack blocksName)
	{
		String blockName=null;
		String stemp;
		for (int i=0;i < blocksName.size();i++)
		{
			stemp	= blockName == null ? "" : blockName + ":";
			blockName   = stemp + (String)blocksName.get(i);			
		}
		return blockName;
	}
	
	/**
	 * Seeds the built-in types with their codes, e.g. int is (SignedTransform<<16)|32 = 524320.
	 */
	private final void init()
		throws Exception
	{
		m_Types.put(XSUByte,new Integer(UnsignedTransform<<TransformShift | BITS));
		m_Types.put(XSUShort,new Integer(UnsignedTransform<<TransformShift | 2*BITS));
		m_Types.put(XSUInt,new Integer(UnsignedTransform<<TransformShift | 4*BITS));
		m_Types.put(XSULong,new Integer(UnsignedTransform<<TransformShift | 8*BITS));

		
		m_Types.put(XSByte,new Integer(SignedTransform<<TransformShift | BITS));
		m_Types.put(XSShort,new Integer(SignedTransform<<TransformShift | 2*BITS));
		m_Types.put(XSInt,new Integer(SignedTransform<<TransformShift | 4*BITS));
		m_Types.put(XSLong,new Integer(SignedTransform<<TransformShift | 8*BITS));
		
		m_Types.put(XSHex,new Integer(BITS | HexTransform<<TransformShift));
		m_Types.put(XSString,new Integer(BITS | StringTransform <<TransformShift));
	

		
		m_SchemaLoaded=false;
	}

	public final boolean isLoaded()
	{
		return m_SchemaLoaded;
	}
	
	/**
	 * Returns true only when the root schema is found and every packet element yields a
	 * sub-schema, with at least one packet. On failure, the collected errors are logged with the
	 * file name and then cleared.
	 */
	public final boolean load (String fn)
	{
		m_SchemaLoaded=false;		
			
		long startTime = System.currentTimeMillis();
		
		clearErrorMessage();
		
		try
		{							
			reset();
		startTime = System.currentTimeMillis();
		
		// The prefixes are set during this call, so the maps built below depend on it running
		// first.
		Document document = loadWithInclude(fn);
			
		
		// Build Type list
		NodeList list=document.getElementsByTagNameNS(XSNameSpace,XSComplexType);	
		for (int i=0;i<list.getLength();i++)	
		{	
			String stemp				 = ((Element)list.item(i)).getAttribute(XSName);
			// Unnamed types cannot be referenced and are skipped.
			if (stemp.compareTo(XSEmpty)!=0) 			
					m_SchemasComplexType.put(SMLanPrefix+stemp,list.item(i));
		}
		
		
		
		list=document.getElementsByTagNameNS(XSNameSpace,XSSimpleType);	
		for (int i=0;i<list.getLength();i++)	
		{	
			String stemp				 = ((Element)list.item(i)).getAttribute(XSName);
			if (stemp.compareTo(XSEmpty)!=0)
          	m_SchemasSimpleType.put(SMLanPrefix+stemp,list.item(i));

		}
		
			// Check if there is base schema
			
		Element nodeElement= (Element)(m_SchemasComplexType.get(SMLanPrefix+SchemaName));
		if (nodeElement==null)
		{
			errorMessage("Schema \""+ SchemaName+"\" not found");
		}
		else
		{
			// Create Group
		NodeList nodeList = nodeElement.getElementsByTagNameNS (XSNameSpace,XSElement);
			m_SchemaLoaded = true;
			int numofsubs = 0;
				// Create SubScheme for each group
			for (int j = 0; j < nodeList.getLength(); j++) 
			{
				String subSchemaName								  = ((Element)(nodeList.item (j))).getAttribute (XSName);
			String subSchemaType								     = ((Element)(nodeList.item (j))).getAttribute (XSType);
			// packetCode is read by namespace URI rather than by prefix; codes shorter than four
			// characters are rejected below.
			String subSmLanCode 									  = ((Element)(nodeList.item (j))).getAttributeNS (SMLanNameSpace,XSPacketCode);							
				Element complexType                                      = (Element)(m_SchemasComplexType.get(subSchemaType));
				
				// The first failing packet stops the loop and marks the load as failed.
				if (complexType==null || subSmLanCode.length()<4 || (!createSubSchema(subSchemaName,complexType,subSmLanCode)))
				{
				errorMessage ("PacketSchema(" +	Integer.toString (numofsubs) + "): "
								   + subSchemaName+" : packetCode="+subSmLanCode+" is not defined properly");
					m_SchemaLoaded = false;
					break;
				}
				else
				{
					numofsubs++;
					m_Schemas.put(subSchemaName,complexType);
					}
				}
				// A root schema with no packet elements also counts as a failure.
				if (numofsubs == 0)
					m_SchemaLoaded = false;

			}

		}
		catch (Exception e)
		{
			m_SchemaLoaded=false;
			// For a SAXException that wraps another exception, the wrapped exception's message is
			// reported.
			if (e instanceof SAXException)
			{
				SAXException saxException = (SAXException)e;
				if (saxException.getException() != null)
				{
				errorMessage (saxException.getException());
				}
				else
				{
				errorMessage(saxException);
				}
			}
			else
			{
				errorMessage(e);
			}
		}
		
		
		long endTime = System.currentTimeMillis();
		
			// These maps are needed only while building, so they are emptied whether or not the
			// load succeeded; the sub-schema maps remain.
			m_SchemasComplexType.clear();
			m_SchemasSimpleType.clear();
			m_Schemas.clear();	
			m_Types.clear();
			
		if (!m_SchemaLoaded)	
		{
			Log.logError (fn+"\n"	+ getErrorMessage());
			clearErrorMessage();

		}
			

		return m_SchemaLoaded;
	}
	
	/**
	 * Parses fn without validation, takes the prefixes from the root's xmlns declarations, then
	 * inlines each xs:include by appending the included root's non-text children to the main root.
	 */
	private final Document loadWithInclude(String fn)
		throws SAXParseException,SAXNotSupportedException, SAXNotRecognizedException, SAXException, Exception
	{
		
		/*
		 * position of the last path separator, included schemas are
		 * resolved relative to the directory of the main file
		 */
		String pathName=fn;
		// index is the last separator of either kind, or -1, in which case include paths are used
		// unchanged.
		int index=pathName.lastIndexOf('\\');
		int index2=pathName.lastIndexOf('/');
		if (index2>index)index=index2;
			
		setValidation(false);
		Document document=m_Parser.parse(new InputSource(fn));
		
		NamedNodeMap nnm=document.getDocumentElement().getAttributes();

		/*
		 * Get namespace prefix
		 */
		for (int i=0;i<nnm.getLength();i++){
			Node attr=nnm.item(i);
			// For example, xmlns:xs bound to the XML Schema namespace sets XSPrefix to xs:; a
			// default xmlns declaration never matches, since it lacks the colon.
			if (attr.getNodeValue().compareToIgnoreCase(XSNameSpace)==0 && attr.getNodeName().indexOf(XMLNS)==0){
				XSPrefix=attr.getNodeName().substring(XMLNS.length())+":";
			}
			if (attr.getNodeValue().compareToIgnoreCase(SMLanNameSpace)==0 && attr.getNodeName().indexOf(XMLNS)==0){
				SMLanPrefix=attr.getNodeName().substring(XMLNS.length())+":";
			}
		}
		
		NodeList includeList=document.getDocumentElement().getElementsByTagNameNS(XSNameSpace,XSInclude);
		// The list is live, so removing an include shrinks it, and includes inside appended
		// content are picked up too; all of them resolve against the main file's directory.
		while (includeList.getLength()!=0){
			
			String includeFn=((Element)includeList.item(0)).getAttribute(XSschemaLocation);
			Document nestedDoc=null;
			if (includeFn!=null && includeFn.length()>0){
				nestedDoc=m_Parser.parse(new InputSource(fn.substring(0,index+1)+includeFn));
			}
			// The include is removed even when it has no schemaLocation, so the loop advances;
			// removeChild on the root expects it to be a direct child.
			document.getDocumentElement().removeChild(includeList.item(0));
			if (nestedDoc!=null){
				NodeList childsToInsert=nestedDoc.getDocumentElement().getChildNodes();
				// Text nodes are skipped, and other nodes are imported into the main document
				// before they are appended.
				for (int i=0;i<childsToInsert.getLength();i++)
					if (childsToInsert.item(i).getNodeType()!=Node.TEXT_NODE)
						document.getDocumentElement().appendChild(document.importNode(childsToInsert.item(i),true));				
			}
		}
		return document;
	}
	
	/**
	 * Empties every map, including both sub-schema maps, then reseeds the built-in types.
	 */
	private final void reset()
		throws Exception
	{
		m_SchemasComplexType.clear();
		m_SchemasSimpleType.clear();
		m_Schemas.clear();
		m_SubSchemas.clear();		
		m_SubSchemasCode.clear();
		m_Types.clear();
		init();
	}
	
	/**
	 * Switches the parser's SAX validation feature; loadWithInclude turns it off before parsing.
	 */
	protected final void setValidation(boolean validate)
	throws Exception
	{
		m_Parser.setFeature ("http://xml.org/sax/features/validation",validate);
	}
	
	/**
	 * @return the error message whilst parsing.
	 */
	public String getErrorMessage() {
		return m_errorMessage.toString();
	}

	/**
	 * Clears the error messages.
	 */
	public void clearErrorMessage() {
    	// A new buffer replaces the old one rather than truncating it.
    	m_errorMessage = new StringBuffer();
	}

	/**
	 * Appends a line to the error message.
	 *
	 * @param msg the message to append
	 */
	void errorMessage(String msg) {
		// Messages are separated by newlines, with none before the first.
		if (m_errorMessage.length() > 0)
		{
			m_errorMessage.append("\n");
		}

		m_errorMessage.append(msg);
	}
	
	/**
	 * Appends the message of an exception to the error message.
	 *
	 * @param e the exception
	 */
	void errorMessage(Exception e) {
		// A null exception message is appended as the text null.
		errorMessage(e.getMessage());
	}
}
