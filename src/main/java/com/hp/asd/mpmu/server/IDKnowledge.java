/*
 * Turns hyphen-separated hardware IDs such as "CPU-1-2-3-4-5" into XML reference elements, and
 * maps any such ID back to its "MV-" root ID. The leading segment picks a parser from a static
 * table. Each parser knows its parent prefix, its element name and how many trailing segments it
 * owns. Parsing builds one element, then walks the parent chain from leaf to root. Each level
 * peels its segments off the right end and the root writes marvelId, so ancestor attributes are
 * set before a level's own. castToParent follows the same chain but only discards segments.
 * FillInID separately runs an XSLT over a whole document.
 */
package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.utils.XMLUtils;
import com.hp.asd.mpmu.util.error.Assertion;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class IDKnowledge {

	/**
	 * Maps an ID prefix to its IDParser. It is filled once in the static block below and only read
	 * afterwards.
	 */
	private static final HashMap parsers;

	static {
		parsers = new HashMap();

		// Root of every chain: its parentPrefix is null and it has no attribute names, so both
		// methods are overridden and stop the recursion by writing or returning "MV-" plus the
		// whole remaining ID.
		parsers.put(
			"MV",
			new IDParserImpl(null, "MarvelRef") {
				public void setRefAttributes(Element refElement, String id) {
					refElement.setAttribute(
						"marvelId",
						"MV" + IDKnowledge.separatorSymbol + id);
				}

				public String castToParent(String id) {
					return "MV" + IDKnowledge.separatorSymbol + id;
				}
			});

		parsers.put("RK", new IDParserImpl("MV", "RackRef", "rackNumber"));

		parsers.put(
			"SB",
			new IDParserImpl("RK", "SystemBoxRef", "boxNumber"));

		parsers.put(
			"DM",
			new IDParserImpl("SB", "DualCPUModuleRef", "moduleNumber"));

		// Worked chain: "CPU-1-2-3-4-5" yields CPURef with marvelId="MV-1", rackNumber="2",
		// boxNumber="3", moduleNumber="4" and cpuNumber="5", each level taking one segment from
		// the right.
		parsers.put("CPU", new IDParserImpl("DM", "CPURef", "cpuNumber"));

		parsers.put(
			"IB",
			new IDParserImpl("RK", "IOBoxRef", "boxNumber"));

		parsers.put("IR", new IDParserImpl("IB", "IORiserRef", "ioRiserNumber"));

		parsers.put("PC", new IDParserImpl("IR", "PCISlotRef", "pciSlotNumber"));

		parsers.put(
			"CB",
			new IDParserImpl("RK", "ComboBoxRef", "boxNumber"));

		parsers.put("SBEF", new IDParserImpl("SB", "SystemBoxFanRef", "locator"));

		parsers.put("IBEF", new IDParserImpl("IB", "IOBoxFanRef", "locator"));

		parsers.put(
			"SBFM",
			new IDParserImpl("SB", "SystemBoxFirmwareModuleRef", "module"));

		parsers.put(
			"DMFM",
			new IDParserImpl(
				"DM",
				"DualCPUModuleFirmwareModuleRef",
				"module"));

		parsers.put(
			"IBFM",
			new IDParserImpl("IB", "IOBoxFirmwareModuleRef", "module"));

		parsers.put(
			"CBFM",
			new IDParserImpl(
				"SB",
				"ComboBoxFirmwareModuleRef",
				"module"));

		parsers.put(
			"PS",
			new IDParserImpl(
				"SB",
				"SystemPowerSupplyRef",
				"systemPowerSupplyNumber"));

		// After "IPC-", the expected layout is marvel, first end (marvel, rack, box), first
		// direction, second end (marvel, rack, box), second direction. For example,
		// "1-1-2-3-A-1-4-5-B".
		parsers.put(
			"IPC",
			new IDParserImpl("MV", "IPCableRef") {
			
				// Drops the last three segments. The SB chain strips two segments and prefixes
				// "MV-", then the substring removes that "MV-" and one more segment.
				// "1-1-2-3-A-1-4-5" gives "1-1-2-3-A". Fewer than four segments makes the
				// substring bounds invalid and throws.
				private String cutIPCableEndId(String id) {
					String smallId =
						((IDParser) parsers.get("SB")).castToParent(id);
					smallId =
						smallId.substring(
							smallId.indexOf(IDKnowledge.separatorSymbol) + 1,
							smallId.lastIndexOf(IDKnowledge.separatorSymbol));
					Assertion.check(
						smallId.equals(
							id.substring(0, smallId.length())),
						"Known ID's type");
					return smallId;
				}

				// Keeps those last three segments and re-prefixes them with "SB", so
				// "1-1-2-3-A-1-4-5" becomes "SB-1-4-5" and is parsed by the SB chain.
				private String extractIPCableEndId(String id) {
					return "SB" + id.substring(cutIPCableEndId(id).length());
				}
				
				// Works from the right. The second end and its direction are handled first, so
				// SecondEndRef is appended before FirstEndRef. The leftover marvel segment then
				// goes to the MV parser. In the example, IPCableRef gets marvelId="MV-1",
				// firstPortDirection="A" and secondPortDirection="B". FirstEndRef gets rack 2, box
				// 3 and SecondEndRef gets rack 4, box 5.
				public void setRefAttributes(Element refElement, String id) {
					String smallId;
					String direction;

					direction = id.substring(id.lastIndexOf(IDKnowledge.separatorSymbol) + 1);
					smallId = id.substring(0, id.lastIndexOf(IDKnowledge.separatorSymbol));
					refElement.setAttribute("secondPortDirection", direction);

					IDKnowledge.parseIDTo(refElement, extractIPCableEndId(smallId), "SecondEndRef");

					smallId = cutIPCableEndId(smallId);
					direction = smallId.substring(smallId.lastIndexOf(IDKnowledge.separatorSymbol) + 1);
					smallId = smallId.substring(0, smallId.lastIndexOf(IDKnowledge.separatorSymbol));
					refElement.setAttribute("firstPortDirection", direction);

					IDKnowledge.parseIDTo(refElement, extractIPCableEndId(smallId), "FirstEndRef");

					smallId = cutIPCableEndId(smallId);
					((IDParser) parsers.get(parentPrefix)).setRefAttributes(refElement, smallId);
				}

				// Strips direction plus end twice. "1-1-2-3-A-1-4-5-B" becomes "1-1-2-3-A", then
				// "1", then "MV-1".
				public String castToParent(String id) {
					String smallId;

					smallId = cutIPCableEndId(id.substring(0, id.lastIndexOf(IDKnowledge.separatorSymbol)));
					smallId = cutIPCableEndId(smallId.substring(0, smallId.lastIndexOf(IDKnowledge.separatorSymbol)));

					return ((IDParser) parsers.get(parentPrefix)).castToParent(smallId);
				}
			});

		parsers.put("IPC1", new IDParserImpl("RK", "FirstEndRef", "boxNumber"));

		parsers.put("IPC2", new IDParserImpl("RK", "SecondEndRef", "boxNumber"));

		parsers.put(
			"HP",
			new IDParserImpl("MV", "HardPartitionRef", "hardPartitionNumber"));

		parsers.put(
			"SP",
			new IDParserImpl("HP", "SubPartitionRef", "subPartitionNumber"));

		// Two trailing segments: "LC-7-3-4" gives x="3", y="4" and marvelId="MV-7".
		parsers.put(
			"LC",
			new IDParserImpl("MV", "LogicalCPURef", new String[] { "x", "y" }));
	}

	/**
	 * Same lookup as the public overload, but it lets the caller choose the element name. The cast
	 * reaches the protected three-argument parseTo, which the interface lacks.
	 */
	private static void parseIDTo(
		Node parentNode,
		String id,
		String elementName) {
		IDParserImpl parser = null;
		int idx = -1;
		if ((idx = id.indexOf(separatorSymbol)) == -1
			|| (parser = (IDParserImpl) parsers.get(id.substring(0, idx)))
				== null) {
			throw new IllegalArgumentException(
				id + " isn't MPMU id");
		}
		parser.parseTo(parentNode, id, elementName);
	}
	
	/**
	 * Appends one reference element for id to parentNode. Throws IllegalArgumentException
	 * when there is no "-" or the prefix is unknown. Segments must not contain "-", since parsing
	 * splits on it.
	 */
	public static void parseIDTo(Node parentNode, String id) {
		IDParser parser = null;
		int idx = -1;
		if ((idx = id.indexOf(separatorSymbol)) == -1
			|| (parser = (IDParser) parsers.get(id.substring(0, idx)))
				== null) {
			throw new IllegalArgumentException(
				id + " isn't MPMU id");
		}
		parser.parseTo(parentNode, id);
	}

	/**
	 * The reference element is nested under a new library-namespace root element of the given
	 * name. Both are wrapped in a fragment the caller must append itself.
	 */
	public static DocumentFragment parseIDTo(
		Document parentDocument,
		String elementName,
		String id) {
		DocumentFragment fragment = parentDocument.createDocumentFragment();
		Element rootElement = parentDocument.createElementNS(
			Server.namespaceURILibrary,
			elementName);
		fragment.appendChild(rootElement);
		parseIDTo(rootElement, id);
		return fragment;
	}
	
	public static DocumentFragment parseIDToDestination(
		Document parentDocument,
		String id) {
		return parseIDTo(parentDocument, "Destination", id);
	}

	/**
	 * The prefix is stripped here because castToParent expects the ID without it: "CPU-1-2-3-4-5"
	 * becomes "MV-1".
	 */
	public static String recallMarvelId(String id) {
		IDParser parser;
		int idx = -1;
		if ((idx = id.indexOf(separatorSymbol)) == -1
			|| (parser = (IDParser) parsers.get(id.substring(0, idx)))
				== null) {
			throw new IllegalArgumentException(
				id + " isn't MPMU id");
		}
		return parser.castToParent(
			id.substring(id.indexOf(separatorSymbol) + 1));
	}
	
	public static void FillInID(Document document) {
		FillInID(document, null);
	}

	/**
	 * platformType is passed to the stylesheet only when non-null, so with null the stylesheet
	 * sees no such parameter.
	 */
	public static void FillInID(Document document, String platformType) {
		HashMap parameters = new HashMap();
		if (platformType != null) {
			parameters.put("platformType", platformType);
		}
		XMLUtils.transformInto(
			document,
			Server.getServerConfiguration().mapDataPath("FillInID.xslt"),
			parameters);
	}

	/**
	 * A compile-time constant, so it is inlined and can be read in the static block above despite
	 * being declared later.
	 */
	private static final String separatorSymbol = "-";

	private interface IDParser {
		public void parseTo(Node parentNode, String id);
		public void setRefAttributes(Element refElement, String id);
		public String castToParent(String id);
	}

	/**
	 * Generic chain link. It owns refAttributeNames.length trailing segments and delegates
	 * everything to their left to the parser for parentPrefix. That parser must exist, or the
	 * lookup yields null and the call fails.
	 */
	private static class IDParserImpl implements IDParser {

		protected String parentPrefix;
		protected String refElementName;
		protected String[] refAttributeNames;

		public IDParserImpl(
			String parentPrefix,
			String refElementName) {
			this.parentPrefix = parentPrefix;
			this.refElementName = refElementName;
			this.refAttributeNames = null;
		}

		public IDParserImpl(
			String parentPrefix,
			String refElementName,
			String refAttributeName) {
			this.parentPrefix = parentPrefix;
			this.refElementName = refElementName;
			this.refAttributeNames = new String[] { refAttributeName };
		}

		public IDParserImpl(
			String parentPrefix,
			String refElementName,
			String[] refAttributeNames) {
			this.parentPrefix = parentPrefix;
			this.refElementName = refElementName;
			this.refAttributeNames = refAttributeNames;
		}

		public void parseTo(Node parentNode, String id) {
			parseTo(parentNode, id, refElementName);
		}

		/**
		 * Builds the element in the general namespace and declares that namespace on it. An empty
		 * prefix gives a default xmlns; otherwise any trailing ':' is dropped before declaring
		 * xmlns:prefix.
		 */
		protected void parseTo(Node parentNode, String id, String refElementName) {
			Element refElement =
				parentNode.getOwnerDocument().createElementNS(
					Server.namespaceURIGeneral,
					refElementName);
			if (Server.namespacePrefixGeneral.length() == 0) {
				refElement.setAttributeNS(
					"http://www.w3.org/2000/xmlns/",
					"xmlns",
					Server.namespaceURIGeneral);
			} else {
				String prefix = Server.namespacePrefixGeneral;
				if (prefix.charAt(prefix.length() - 1) == ':') {
					prefix = prefix.substring(0, prefix.length() - 1);
				}
				refElement.setAttributeNS(
					"http://www.w3.org/2000/xmlns/",
					"xmlns:" + prefix,
					Server.namespaceURIGeneral);
			}
			// Removes the prefix segment, so parsers only ever see the numeric part.
			String smallId = id.substring(id.indexOf(separatorSymbol) + 1);

			setRefAttributes(refElement, smallId);

			parentNode.appendChild(refElement);
		}

		/**
		 * Values are collected right to left into their matching slots first. The parent chain
		 * then writes its attributes, and only after that are this level's attributes set. An ID
		 * with too few segments makes lastIndexOf return -1, and the substring call throws.
		 */
		public void setRefAttributes(Element refElement, String id) {
			String[] values = new String[refAttributeNames.length];
			String smallId = id;
			for (int i = refAttributeNames.length - 1;i >= 0;--i) {
				values[i] =
					smallId.substring(smallId.lastIndexOf(separatorSymbol) + 1);
				smallId = smallId.substring(0, smallId.lastIndexOf(separatorSymbol));
			}
			((IDParser) parsers.get(parentPrefix)).setRefAttributes(refElement, smallId);
			for (int i = 0; i < refAttributeNames.length; ++i) {
				refElement.setAttribute(refAttributeNames[i], values[i]);
			}
		}

		/**
		 * Discards this level's segments and asks the parent. Only the root builds the result.
		 */
		public String castToParent(String id) {
			String smallId = id;
			for (int i = refAttributeNames.length - 1;i >= 0;--i) {
				smallId = smallId.substring(0, smallId.lastIndexOf(separatorSymbol));
			}
			return ((IDParser) parsers.get(parentPrefix)).castToParent(smallId);
		}
	}
}
