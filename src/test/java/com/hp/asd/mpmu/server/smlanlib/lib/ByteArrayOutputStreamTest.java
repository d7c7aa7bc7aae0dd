/*
 * The package's own ByteArrayOutputStream packs booleans eight to a byte, with the first one in
 * the highest bit. The sequence 1,0,0,0,0,0,1,1 gives 0x83, and the following writeByte starts a
 * new byte.
 */
package com.hp.asd.mpmu.server.smlanlib.lib;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ByteArrayOutputStreamTest {

	@Test
	public void eightBooleansPackIntoOneByteFirstHighest() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean[] bits = { true, false, false, false, false, false, true, true };
		for (int i = 0; i < bits.length; i++)
			out.writeBoolean(bits[i]);
		out.writeByte(7);
		assertArrayEquals(new byte[] { (byte) 0x83, 7 }, out.toByteArray());
	}
}
