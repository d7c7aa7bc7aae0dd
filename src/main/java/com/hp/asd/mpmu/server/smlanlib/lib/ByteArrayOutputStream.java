package com.hp.asd.mpmu.server.smlanlib.lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Adds bit-packed booleans and big-endian multi-byte writes. Any other write, size or export first
 * flushes a pending partial boolean byte, so booleans never mix with the bytes around them.
 */
public final class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
	
	/**
	 * m_BitOffset counts the booleans in the pending byte (0 to 7 between calls); m_BooleanByte
	 * holds their bits.
	 */
	private int m_BitOffset = 0, m_BooleanByte = 0;
	
	public ByteArrayOutputStream() {
		// Initial capacity of 100 bytes; the buffer grows as needed.
		super(100);
	}
	
	public ByteArrayOutputStream(int basicSize) {
		super(basicSize);
	}
	
	@Override
	public synchronized void close() throws java.io.IOException {
		flushBoolean();
		super.close();
	}
	
	/**
	 * Writes the low 8 bits of the pending value and starts a fresh boolean byte.
	 */
	private void flushBoolean() {
		if (m_BitOffset != 0) {
			super.write(m_BooleanByte);
			m_BitOffset = m_BooleanByte = 0;
		}
	}
	
	/**
	 * Resets the buffer so that you can use it again without throwing away the already allocated buffer.
	 */
	@Override
	public void reset() {
		// Pending booleans are flushed and then discarded together with the rest of the buffer.
		flushBoolean();
		super.reset();
	}
	
	/**
	 * Gets the current size of the buffer.
	 * @return the value of the count field, which is the number of valid bytes in this ouput stream.
	 */
	@Override
	public synchronized int size() {
		// Counts a pending partial boolean byte as one byte and closes it, so the next boolean
		// starts a new byte.
		flushBoolean();
		return super.size();
	}
	
	/**
	 * Creates a newly allocated byte array. Its size is the current size of this output stream and the valid contents of the buffer have been copied into it.
	 * @return The current contents of this output stream, as a byte array.
	 */
	@Override
	public synchronized byte[] toByteArray() {
		flushBoolean();
		return super.toByteArray();
	}
	
	@Override
	public synchronized void write(byte buffer[], int offset, int length) {
		flushBoolean();
		super.write(buffer, offset, length);
	}
	
	@Override
	public synchronized void write(int byteValue) {
		flushBoolean();
		super.write(byteValue);
	}
	
	/**
	 * Shifts left once per call and then sets bit 0, so the first of eight booleans ends in bit 7.
	 * For example, a partial byte of true, false, true is flushed as 0x05. Unlike the other
	 * writers, this method is not synchronized.
	 */
	public void writeBoolean(boolean booleanValue) throws IOException {
		m_BooleanByte = m_BooleanByte << 1;
		if (booleanValue) m_BooleanByte |= 1;
		if (++m_BitOffset == 8) flushBoolean();
	}
	
	public synchronized void writeByte(byte value) throws IOException {
		flushBoolean();
		super.write(value);
	}
	
	public synchronized void writeByte(int value) throws IOException {
		flushBoolean();
		super.write(value);
	}
	
	public synchronized void writeByte(long value) throws IOException {
		flushBoolean();
		// Only the low 8 bits of the long are written.
		super.write((int)value);
	}
	
	public synchronized void writeByte(short value) throws IOException {
		flushBoolean();
		super.write(value);
	}
	
	/**
	 * Big-endian: 0x01020304 is written as 01 02 03 04.
	 */
	public synchronized void writeInt(int value) throws IOException {
		flushBoolean();
		super.write((value >>> 24) & 0xFF);
		super.write((value >>> 16) & 0xFF);
		super.write((value >>> 8) & 0xFF);
		super.write((value >>> 0) & 0xFF);
	}
	
	/**
	 * Only the low 32 bits of the long are written, big-endian.
	 */
	public synchronized void writeInt(long value) throws IOException {
		flushBoolean();
		super.write((int)(value >>> 24) & 0xFF);
		super.write((int)(value >>> 16) & 0xFF);
		super.write((int)(value >>> 8) & 0xFF);
		super.write((int)(value >>> 0) & 0xFF);
	}
	
	public synchronized void writeLong(long value) throws java.io.IOException {
		flushBoolean();
		super.write((int)(value >>> 56) & 0xFF);
		super.write((int)(value >>> 48) & 0xFF);
		super.write((int)(value >>> 40) & 0xFF);
		super.write((int)(value >>> 32) & 0xFF);
		super.write((int)(value >>> 24) & 0xFF);
		super.write((int)(value >>> 16) & 0xFF);
		super.write((int)(value >>> 8) & 0xFF);
		super.write((int)(value >>> 0) & 0xFF);
	}
	
	/**
	 * Only the low 16 bits are written, big-endian.
	 */
	public synchronized void writeShort(int value) throws java.io.IOException {
		flushBoolean();
		super.write((value >>> 8) & 0xFF);
		super.write((value >>> 0) & 0xFF);
	}
	
	public synchronized void writeShort(long value) throws java.io.IOException {
		flushBoolean();
		super.write((int)(value >>> 8) & 0xFF);
		super.write((int)(value >>> 0) & 0xFF);
	}
	
	public synchronized void writeShort(short value) throws java.io.IOException {
		flushBoolean();
		super.write((value >>> 8) & 0xFF);
		super.write((value >>> 0) & 0xFF);
	}
	
	public synchronized void writeString(String value) throws java.io.IOException {
		flushBoolean();
		// Encodes with the default charset and writes no length or terminator.
		super.write(value.getBytes());
	}
	
	@Override
	public synchronized void writeTo(OutputStream out) throws java.io.IOException {
		flushBoolean();
		super.writeTo(out);
	}
}
