/*
 * Checks XMLTransformer encoding and decoding against the protocol schema, which is loaded afresh
 * before each test. Packets are compared as hex strings: hex turns bytes into text, and bytes
 * turns text back into bytes. Expected lengths are a 16-byte header plus the body fields.
 */
package com.hp.asd.mpmu.server.smlanlib.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

/**
 * The codec with WEB-INF/data/SMLANProtocol.xsd: a GetIPConnections request is encoded, and the bytes of
 * its response (two cables, a counted field) are decoded; packets with edge fields are encoded and decoded.
 */
public class SMLANCodecTest {
	private static final String XSD = "src/main/webapp/WEB-INF/data/SMLANProtocol.xsd";

	private final XMLTransformer codec = new XMLTransformer();

	@Before
	public void load() {
		assertTrue(codec.load(XSD));
	}

	/**
	 * Reads two hex digits per byte; an odd trailing digit is dropped.
	 */
	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	@Test
	public void encodesRequestAndDecodesItsResponse() {
		// The 16-byte header holds two 4-byte IPs whose XML text is stored byte-reversed (0100E70A
		// is written as 0A E7 00 01), then a 4-byte identifier, the 2-byte code and the 2-byte
		// status.
		byte[] request = codec.String2Binary("<any><GetIPConnections><Header>"
				+ "<SourceIP>0100E70A</SourceIP><DestinationIP>0200E70A</DestinationIP><Identifier>258</Identifier>"
				+ "<CommandCode>0103</CommandCode><Status>0000</Status></Header></GetIPConnections></any>",
				"GetIPConnections", false);
		assertNotNull(codec.getErrorMessage(), request);
		// 10.231.0.1, 10.231.0.2, identifier 258 and code 0x0103 little-endian, status 0
		assertEquals("0AE700010AE70002020100000301" + "0000", hex(request));

		// The reply swaps source and destination and stores code 0x8103 as 03 81. Then come a
		// one-byte count of 2 and two six-byte cables; 000001000102 gives racks 0 and 0, boxes 0
		// and 1, and port directions 1 and 2.
		byte[] response = bytes("0AE700020AE70001020100000381" + "0000" + "02"
				+ "000001000102" + "000003000200");
		// Decoding under code 0000 is used only to read the header entries; the second call picks
		// the full layout from the decoded ResponseCode.
		assertNotNull(codec.Binary2StringByCode(response, "0000"));
		assertEquals("258", codec.getDecodedEntry("Identifier"));
		assertEquals("8103", codec.getDecodedEntry("ResponseCode"));
		assertEquals("0000", codec.getDecodedEntry("Status"));

		String xml = codec.Binary2StringByCode(response, codec.getDecodedEntry("ResponseCode"));
		assertNotNull(codec.getErrorMessage(), xml);
		// The decoded size must cover all 29 bytes: 16 of header, 1 of count and 12 for the two
		// cables.
		assertEquals(response.length, codec.getDecodedSize());
		String flat = xml.replaceAll("\\s", "");
		assertTrue(xml, flat.startsWith("<GetIPConnectionsResponse><Header><SourceIP>0200E70A</SourceIP>"));
		assertTrue(xml, flat.contains("<CableCount>2</CableCount>"
				+ "<Cable><FirstRack>0</FirstRack><FirstBox>0</FirstBox><FirstPortDirection>1</FirstPortDirection>"
				+ "<SecondRack>0</SecondRack><SecondBox>1</SecondBox><SecondPortDirection>2</SecondPortDirection></Cable>"
				+ "<Cable><FirstRack>0</FirstRack><FirstBox>0</FirstBox><FirstPortDirection>3</FirstPortDirection>"
				+ "<SecondRack>0</SecondRack><SecondBox>2</SecondBox><SecondPortDirection>0</SecondPortDirection></Cable>"
				+ "</GetIPConnectionsResponse>"));
	}

	@Test
	public void encodesCountedBlockOfNoEntriesBeforeOtherFields() {
		byte[] packet = codec.String2Binary("<any><GetPartitioningResponse><Header><SourceIP>0200E70A</SourceIP>"
				+ "<DestinationIP>0100E70A</DestinationIP><Identifier>1</Identifier><ResponseCode>0481</ResponseCode>"
				+ "<Status>0000</Status></Header><HardPartitionCount>0</HardPartitionCount><SubPartitionCount>1</SubPartitionCount>"
				+ "<SubPartition><HardPartitionNumber>0</HardPartitionNumber><SubPartitionNumber>0</SubPartitionNumber>"
				+ "<State>1</State><Name>sp</Name></SubPartition></GetPartitioningResponse></any>", "GetPartitioningResponse", false);
		assertNotNull(codec.getErrorMessage(), packet);
		// The zero HardPartitionCount adds no entry bytes and must not shift the fields after it.
		// The expected length is the 16-byte header plus 2 plus 23.
		assertEquals(16 + 2 + 23, packet.length);
	}

	/** A text is cut or padded to its field's bytes (OCPText: 60), so the fields after it keep their place. */
	@Test
	public void encodesTextToItsFieldWidth() {
		String head = "<any><SetOCPDisplay><Header><SourceIP>0100E70A</SourceIP><DestinationIP>0200E70A</DestinationIP>"
				+ "<Identifier>1</Identifier><CommandCode>0405</CommandCode><Status>0000</Status></Header>"
				+ "<Rack>0</Rack><Box>0</Box><Slot>0</Slot><OCPText>";
		String tail = "</OCPText></SetOCPDisplay></any>";
		// In UTF-8, the 59 accented characters take 118 bytes, more than the field holds; the
		// packet must still be 16 + 3 + 60 bytes long.
		byte[] accented = codec.String2Binary(head + "\u00e9".repeat(59) + tail, "SetOCPDisplay", false);
		assertNotNull(codec.getErrorMessage(), accented);
		assertEquals(16 + 3 + 60, accented.length);
		// The 61 plain characters, one byte each in UTF-8, are one too many and must be cut to the
		// field's 60 bytes.
		assertEquals(16 + 3 + 60, codec.String2Binary(head + "x".repeat(61) + tail, "SetOCPDisplay", false).length);
	}

	@Test
	public void decodesWideHexFieldOfZeros() throws Exception {
		Path xsd = Files.createTempFile("wide", ".xsd");
		// A minimal schema with one packet, Keyed (code 0001), which holds a hexBinary Key of
		// length 32, that is 32 bytes.
		Files.writeString(xsd, "<X:schema xmlns:X=\"http://www.w3.org/2001/XMLSchema\" xmlns:S=\"http://schemas.amsd.com/mpmu/smlan/protocol\">"
				+ "<X:simpleType name=\"key\"><X:restriction base=\"X:hexBinary\"><X:length value=\"32\"/></X:restriction></X:simpleType>"
				+ "<X:complexType name=\"keyed\"><X:sequence><X:element name=\"Key\" type=\"S:key\"/></X:sequence></X:complexType>"
				+ "<X:complexType name=\"smlanPacket\"><X:choice><X:element name=\"Keyed\" type=\"S:keyed\" S:packetCode=\"0001\"/>"
				+ "</X:choice></X:complexType></X:schema>");
		XMLTransformer wide = new XMLTransformer();
		assertTrue(wide.load(xsd.toString()));
		// The file is deleted right after load, so decoding must not read it again.
		Files.delete(xsd);
		String xml = wide.Binary2String(new byte[32], "Keyed");
		assertNotNull(wide.getErrorMessage(), xml);
		// The 32 zero bytes must come out as 64 zero digits, with none dropped as leading zeros.
		assertTrue(xml, xml.contains("<Key>" + "0".repeat(64) + "</Key>"));
	}
}
