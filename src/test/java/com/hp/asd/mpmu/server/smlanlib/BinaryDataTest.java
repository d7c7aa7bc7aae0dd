/*
 * Checks that BinaryData writes each byte as two upper-case hex digits, so leading zero bytes are
 * kept: {0, 0x0A, 0xFF} gives 000AFF.
 */
package com.hp.asd.mpmu.server.smlanlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BinaryDataTest {

	@Test
	public void hexKeepsEveryLeadingZeroByte() throws Exception {
		DataTransformerTest.configure();
		assertEquals("000AFF", new BinaryData(new byte[] { 0, 0x0A, (byte) 0xFF }, "10.0.0.1").getBinaryDataAsHex());
		assertEquals("0000000A", new BinaryData(new byte[] { 0, 0, 0, 0x0A }, "10.0.0.1").getBinaryDataAsHex());
	}
}
