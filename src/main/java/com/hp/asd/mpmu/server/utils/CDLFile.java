package com.hp.asd.mpmu.server.utils;

import com.hp.asd.mpmu.util.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Appends log entries to a file. Each entry is a header, then body chunks, zero padding and an
 * 8-byte trailer, with all integers little endian. Entry lengths are multiples of 8 and are stored
 * in both header and trailer, so the file can be walked from either end.
 */
public class CDLFile {

	// hashMap to hold multiple open files
	private static Map cdlFiles = Collections
			.synchronizedMap(new java.util.HashMap());

	// returns a CDLFile Object based on filename: uses a “hashtable” to keep multiple files open
	public static CDLFile getFile(String filename) throws java.io.IOException {
		CDLFile retval = null;
		// Check and insert happen under one lock, so concurrent callers for the same name share
		// one instance. The key is the exact string, so two spellings of one path give two
		// instances.
		synchronized (cdlFiles) {
			if (!cdlFiles.containsKey(filename))
				cdlFiles.put(filename, new CDLFile(filename));
			retval = (CDLFile) cdlFiles.get(filename);
		}
		return retval;
	}

	// use nextId to generate event entry specific ids: synchronized because CDLFile Objects can be used by multiple Threads!
	private int UniqueId = 0;

	/**
	 * verify resets the counter from the file on every commit, so ids handed out between commits
	 * never reach the file.
	 */
	private synchronized int nextId() {
		return UniqueId++;
	}

	// name of currently open file (used as key ot lookup in “hashtable”
	private String filename;

	// private Constructor: access only via getFile ...
	private CDLFile(String filename) {
		this.filename = filename;
	}

	// verify if file is inherently consistent: i.e. can be read searially
	// in case of partial Events (by a process fatal before write is
	// complete) where detected by checking whether eventsize is correct
	//  (this is why header and body contain complete info on event length)
	private void verify() throws java.io.IOException {

		// With no file yet, return before the increment at the end, so ids continue from the
		// in-memory counter.
		if (!new java.io.File(filename).exists())
			return;

		// available() is the total file length, so the seek below lands at end of file.
		RandomAccessFileStream istream = new RandomAccessFileStream(filename,
				"rw");

		// check last entry: if this is ok there's no need to proceed further
		istream.seek(istream.available());
		CDLEntry lastEntry = null;

		try {
			lastEntry = new CDLEntry(istream, false);
		} catch (java.io.IOException e) {
		}
		// If the last entry checks out, the file is taken as complete and only that entry's id is
		// used.
		if ((lastEntry != null) && (lastEntry.verify())) {
			UniqueId = lastEntry.getCurrentUniqueId();
		} else {
			// check whole file element by element
			long offset = 0;
			while (true) {
				// Reads past end of file return -1, so every field reads as 0xFFFFFFFF and fails
				// the magic checks. The scan therefore stops at the end or at the first broken
				// entry.
				istream.seek(offset);
				CDLEntry nextEntry = null;
				try {
					nextEntry = new CDLEntry(istream);
				} catch (java.io.IOException e) {
				}
				if ((nextEntry != null) && (nextEntry.verify())) {
					UniqueId = nextEntry.getCurrentUniqueId();
					offset += nextEntry.getLength();
				} else {
					// The failed entry's placeholder header took an id; give it back.
					UniqueId--;
					break;
				}
			}
			// check for partial events at end of file
			if (istream.available() != offset)
				istream.setLength(offset);
		}

		istream.close();
		// The next id is one past the last entry's id: 41 on disk gives 42.
		UniqueId++;
	}

	// prepares entry: returns entry obj, that may be amended and filled with
	// data-chunks. Complete entry is passed to CDLFile Object wiith commit method
	public CDLEntry createEntry(final String computername,
			final int DSRMessageNumber, final String DsrString)
			{
		return new CDLEntry(computername, DSRMessageNumber, DsrString);
	}

	public class CDLEntry {

		/**
		 * Header must stay declared before Trailer, because Trailer's initializer reads Header's
		 * length.
		 */
		private Header Header = new Header(0, null, 0, null);
		private java.util.ArrayList DataChunks = new java.util.ArrayList();
		private Trailer Trailer = new Trailer(Header.getEntryLength());
		private String ComputerName;
		private int DSRMessageNumber;
		private String DsrString;

		// write/readInt/Short/Long : implements 2/4/8-byte int writing and 2/4/8-
		// byte int reading from Streamfor little endian ordering
		public final void write(java.io.OutputStream strm, short val)
				throws java.io.IOException {
			// Low byte first: 0x1234 is written as 34 12.
			strm.write((val >>> 0) & 0xff);
			strm.write((val >>> 8) & 0xff);
		}

		public final void write(java.io.OutputStream strm, int val)
				throws java.io.IOException {
			write(strm, (short) ((val >>> 0) & 0xffff));
			write(strm, (short) ((val >>> 16) & 0xffff));
		}

		public final void write(java.io.OutputStream strm, long val)
				throws java.io.IOException {
			write(strm, (int) ((val >>> 0)) & 0xFFFFFFFF);
			write(strm, (int) ((val >>> 32)) & 0xFFFFFFFF);
		}

		public final short readShort(java.io.InputStream strm)
				throws java.io.IOException {
			short ret = (short) (strm.read() & 0xff);
			ret |= ((short) (strm.read() & 0xff) << 8);
			return ret;
		}

		public final int readInt(java.io.InputStream strm)
				throws java.io.IOException {
			// Mask each readShort so its sign extension cannot spill into the upper half. Bytes 01
			// 02 03 04 read as 0x04030201.
			int ret = (0x0000FFFF) & readShort(strm);
			ret |= (0xFFFF0000) & (((0x0000FFFF) & readShort(strm)) << 16);
			return ret;
		}

		public final long readLong(java.io.InputStream strm)
				throws java.io.IOException {
			long ret = (0x00000000FFFFFFFFl) & readInt(strm);
			ret |= (0xFFFFFFFF00000000l) & ((0x00000000FFFFFFFFl & readInt(strm)) << 32);
			return ret;
		}

		private CDLEntry(String ComputerName, int DSRMessageNumber, String DsrString) {
			this.ComputerName = ComputerName;
			this.DSRMessageNumber = DSRMessageNumber;
			this.DsrString = DsrString;
		}

		/**
		 * Read an entry from an existing file.
		 *
		 * @param infile
		 *            stream positioned at the start of the entry.
		 * @exception java.io.IOException if the entry cannot be read.
		 */
		private CDLEntry(RandomAccessFileStream infile) throws java.io.IOException {
			this(infile, true);
		}

		private CDLEntry(RandomAccessFileStream infile, boolean fwdDirection)
				throws java.io.IOException {

			if (!fwdDirection) {
				// step back over the trailer (two ints)
				infile.seek(infile.getFilePointer() - 8L);
				Trailer = new Trailer(infile);
				// On a bad trailer magic the pointer stays at end of file, and the header read
				// below then fails its check.
				if ((Trailer.verify())) {
					infile.seek(infile.getFilePointer()
							- Trailer.getEntryLength());
				}
			}
			long fPtr = infile.getFilePointer();
			Header = new Header(infile);

			if (fwdDirection) {
				// The trailer is the last 8 bytes of the entry. After reading it, return to the
				// entry start.
				infile.seek(fPtr + Header.getEntryLength() - 8L);
				Trailer = new Trailer(infile);
				infile.seek(fPtr);
			}

		}

		boolean verify() {
			// Both magics plus equal lengths are required; this catches an entry whose stored
			// lengths disagree.
			return (Header.verify() && Trailer.verify() && (Header
					.getEntryLength() == Trailer.getEntryLength()));
		}

		public int getCurrentUniqueId() {
			return (Header.getCurrentUniqueId());
		}

		/**
		 * add another "chunk" of data to body of entry
		 * @param data data to be added in ByteArray
		 */
		public void addDataChunk(byte[] data) {
			DataChunks.add(data);
		}

		/**
		 * get the length of the body of the entry (w/o header and trailer) as will be written to File
		 *
		 * @return length of body in bytes
		 */
		private int getBodySize() {
			int ret = 0;
			java.util.Iterator ti = DataChunks.iterator();
			while (ti.hasNext()) {
				ret += ((byte[]) ti.next()).length;
			}
			return ret;
		}

		/**
		 * get the length of the entry (w/ header and trailer) as will be written/is read from File
		 * @return length of event in bytes
		 */
		public long getLength() {
			return Header.getEntryLength();
		}

		/**
		 * commit writes/overwrites entry to file
		 */
		public void commit() throws java.io.IOException {
			synchronized (CDLFile.this) {
				// Re-read the file under the same lock before writing. The new id then follows
				// what is on disk, and any partial trailing entry is cut first.
				CDLFile.this.verify();

				// This chunk is added on every call, so committing the same entry twice writes it
				// twice.
				addDataChunk(new byte[] { 0x08, 0x00, 0x00, 0x00, 0x00, 0x00,
						0x01, 0x00 });

				java.io.FileOutputStream fos = new java.io.FileOutputStream(
						CDLFile.this.filename, true);
				try {
					// The header is built only now, so it records the final body size and takes a
					// fresh id.
					Header = new Header(getBodySize(), ComputerName, DSRMessageNumber,
							DsrString);
					Header.writeTo(fos);
					int length = Header.getHeaderLength();
					java.util.Iterator it = DataChunks.iterator();
					while (it.hasNext()) {
						byte[] chunk = (byte[]) it.next();
						fos.write(chunk);
						length += chunk.length;
					}
					// Pads header plus body to a multiple of 8: 130 bytes gets 6 zeros, 128 gets none.
					// The 8-byte trailer keeps the total aligned.
					fos.write(new byte[] { 0, 0, 0, 0, 0, 0, 0 }, 0,
							(7 - ((length + 7) % 8)));

					Trailer = new Trailer(Header.getEntryLength());
					Trailer.writeTo(fos);
				} finally {
					fos.close();
				}
			}
		}

		public void rollback() {
			// Only the body chunks are dropped; name, number and text stay for a later commit.
			DataChunks = new java.util.ArrayList();
		}

		private class Trailer {
			private static final int EVENT_TRAILER_MAGIC = 0x5E3C7E25;

			private int TrailingLengthX;
			private int EventTrailerX;

			public Trailer(int EntryLength) {
				EventTrailerX = EVENT_TRAILER_MAGIC;
				TrailingLengthX = EntryLength;
			}

			public void writeTo(java.io.OutputStream fos)
					throws java.io.IOException {
				write(fos, TrailingLengthX);
				write(fos, EventTrailerX);
			}

			public Trailer(java.io.InputStream fis) throws java.io.IOException {
				TrailingLengthX = readInt(fis);
				EventTrailerX = readInt(fis);
			}

			boolean verify() {
				return (EventTrailerX == EVENT_TRAILER_MAGIC);
			}

			public int getEntryLength() {
				return TrailingLengthX;
			}

		}

		private class Header {
			private static final int HEADER_SIZE_CONSTANT_PART = 120;
			private static final int EVENT_HEADER_MAGIC = 0xFFFFFFFE;

			/**
			 * Field order and types form the on-disk layout written by writeObjectAsBinary. The
			 * reader skips 64 bytes after the first three ints, which puts UniqueId at byte 76.
			 * Adding or moving a field breaks reading.
			 */
			private int EventLeaderX = EVENT_HEADER_MAGIC; // 1
			private int HeaderLengthX; // 2
			private int EventLengthX; // 3
			private short MajorHeaderRevX = 2; // 4,5
			private short MinorHeaderRevX = 1; // 6
			private short OperatingSystemType = 0xb;
			private short HardwareArchitecture = 0x4;
			private int VendorID = 0xdec;
			private long HardwareSystemType = 0x27;
			private int LoggingCPU = 0;
			private int NumberOfCPUsInActiveSet = 1;
			private short MajorClass = 0x71;
			private short MinorClass = 0x0;
			private int DSRMessageNumber;
			private short Device = 0;
			private short OSFlags = 0;
			private int ErrorMask = 0;
			private int AbsoluteTime = 0;
			private int ChipType = 0xf;
			private int DeviceId0 = 0;
			private int DeviceId1 = 0;
			private int DeviceId2 = 0;
			private int UniqueId;
			private int ExactBodyLength;
			// reserved all 0x00 for now
			private byte[] Reserved = new byte[36];

			private int NumberOfTLVs = 6;
			private TLV TLVTime = new TLV(TLV.TAG_TYPE_QUOTED,
					ISO8601Representation());
			private TLV TLVDsrString;
			private TLV TLVOperatingSystemVersion = new TLV(
					4, com.hp.asd.mpmu.util.Version
							.version());
			private TLV TLVOperatingSystemBuildNumber = new TLV(
					5, "0");
			private TLV TLVSystemSerialNumber = new TLV(6,
					"0");
			private TLV TLVComputerName;

			/**
			 *
			 * <p>
			 * NAME: ZeroPaddingNumber
			 * </p>
			 * <p>
			 * DESCRIPTION: ZeroPaddingNumber
			 * </p>
			 *
			 * @param value
			 * @param minDigits
			 * @param maxDigits
			 * @return
			 */
			private String zeroPaddingNumber(long value, int minDigits,
					int maxDigits) {
				NumberFormat format = NumberFormat.getInstance(Locale
						.getDefault());
				format.setMinimumIntegerDigits(minDigits);
				format.setMaximumIntegerDigits(maxDigits);
				return format.format(value);
			}

			/**
			 *
			 * <p>
			 * NAME: ISO8601Representation
			 * </p>
			 * <p>
			 * DESCRIPTION: ISO8601Representation
			 * </p>
			 *
			 * @return
			 */
			private String ISO8601Representation() {
				StringBuffer result = new StringBuffer();
				Date date = new Date();
				SimpleDateFormat isoUtcDateFormatter = new SimpleDateFormat(
						"yyyyMMddHHmmss,SSS");
				// Drop the last millisecond digit, leaving hundredths: ",345" becomes ",34".
				result.append(isoUtcDateFormatter.format(date));
				result.setLength(result.length() - 1);
				// This is the offset of the default time zone at that date, daylight saving
				// included. An offset of -5 h appends "-0500".
				int tzOff = ((new SimpleDateFormat()).getTimeZone()
						.getOffset(date.getTime()));
				// sign
				if (tzOff < 0) {
					result.append("-");
					tzOff = -tzOff;
				} else {
					// positive
					result.append("+");
				}
				// hours
				result.append(zeroPaddingNumber(tzOff / 3600000, 2, 2));
				// minutes
				result.append(zeroPaddingNumber(tzOff % 3600000 / 60000, 2, 2));
				// The TLV constructor sees the trailing NUL and adds no further terminator.
				result.append((char) 0);
				result.append((char) 0);

				return result.toString();
			}

			// writes all non-static, non-final fields of o in declaration order
			private void writeObjectAsBinary(Object o, java.io.OutputStream strm)
					throws java.lang.IllegalAccessException, java.io.IOException {

				Field[] fields = o.getClass().getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					java.lang.reflect.Field fi = fields[i];
					if (Modifier.isStatic(fi.getModifiers())
							|| Modifier.isFinal(fi.getModifiers()))
						continue;

					Class type = fi.getType();
					if (type.isPrimitive()) {
						// Only short, int and long primitives are written. A field of any other
						// primitive type would be left out.
						if (type == Short.TYPE)
							write(strm, fi.getShort(o));
						else if (type == Integer.TYPE)
							write(strm, fi.getInt(o));
						else if (type == Long.TYPE)
							write(strm, fi.getLong(o));
					} else if (type.isArray()) {
						strm.write((byte[]) fi.get(o));
					} else { // custom Objects
						strm.flush();
						((TLV) fi.get(o)).writeTo(strm);
					}
				}
				strm.flush();
			}

			private int getHeaderLength() {
				// The fixed 124 bytes are 12 bytes of leader and lengths, the 64 bytes the reader
				// skips, UniqueId, ExactBodyLength, 36 reserved bytes and NumberOfTLVs.
				return 124 + TLVTime.size()
						+ TLVDsrString.size()
						+ TLVOperatingSystemVersion.size()
						+ TLVOperatingSystemBuildNumber.size()
						+ TLVSystemSerialNumber.size() + TLVComputerName.size();
			}

			public Header(int ExactBodyLength, final String ComputerName,
					final int DSRMessageNumber, final String DsrString) {
				this.DSRMessageNumber = DSRMessageNumber;
				// This takes an id on every construction, including the placeholder header of each
				// new entry.
				this.UniqueId = CDLFile.this.nextId();
				this.ExactBodyLength = ExactBodyLength;

				TLVDsrString = new TLV(3, DsrString);
				TLVComputerName = new TLV(9, ComputerName);

				// Example of the rounding: header 200 plus body 21 plus trailer 8 gives 229, which
				// rounds to 232.
				HeaderLengthX = getHeaderLength();
				// header + body + trailer, rounded up to a multiple of 8
				EventLengthX = ((HeaderLengthX + ExactBodyLength
						+ 4 + 4 + 7) & 0xFFFFFFF8);
			}

			public Header(java.io.InputStream fis) throws java.io.IOException {
				// NOTE that there's only a fraction of the header, that is actually interesting
				// namely: EventLeaderX (for direction detection), EventLengthX and the UniqueId (for consistency guarantee linking)
				EventLeaderX = readInt(fis);
				HeaderLengthX = readInt(fis);
				EventLengthX = readInt(fis);
				fis.skip(16 * 4); // skip the header fields in front of UniqueId
				UniqueId = readInt(fis);
			}

			boolean verify() {
				return (EventLeaderX == EVENT_HEADER_MAGIC);
			}

			public int getCurrentUniqueId() {
				return (UniqueId);
			}

			public int getEntryLength() {
				return EventLengthX;
			}

			public void writeTo(java.io.OutputStream os)
					throws java.io.IOException {
				try {
					writeObjectAsBinary(this, os);
				} catch (IllegalAccessException e) {
					throw new java.io.IOException(e.getMessage());
				} // very unlikely
			}

			private class TLV {

				private static final int TAG_TYPE_UNDEFINED = 0;
				private static final int TAG_TYPE_ISO_LATIN = 1;
				private static final int TAG_TYPE_QUOTED = 2;
				private static final int TAG_TYPE_BINARY = 3;
				private static final int TAG_TYPE_UNICODE = 4;

				private static final int TAG_NAME_UNUSED = 1;

				private short Tag = 32; // default is undefined, no name, no value
				private byte[] Value;

				public TLV(int TagType, String Value) {
					this.Value = null;
					// A null or empty value keeps Tag 32. writeTo then emits a single NUL padded
					// to 4 bytes.
					if ((Value == null) || (Value.length() == 0))
						return;
					// Values are stored NUL-terminated; a value already ending in NUL is kept as
					// is.
					if (Value.charAt(Value.length() - 1) != 0)
						Value += (char) 0;
					Tag = (short) ((TagType << 5) | TAG_NAME_UNUSED);
					// The byte count follows the default charset, so it can exceed the character
					// count.
					this.Value = Value.getBytes();
				}

				/**
				 * Rounds the value length up to a multiple of 4: 3 gives 4, 5 gives 8, 8 gives 8.
				 */
				private int getLength() {
					if (Value != null)
						return (3 + Value.length)
								- ((3 + Value.length) % 4);
					else
						return 4;
				}

				public void writeTo(java.io.OutputStream os)
						throws java.io.IOException {

					if (Value == null)
						Value = new byte[] { 0 };

					write(os, Tag);
					write(os, (short) Value.length);
					os.write(Value);
					os.write(new byte[] { 0, 0, 0 }, 0, getLength()
							- Value.length);
				}

				public int size() {
					// Adds the 2-byte tag and the 2-byte length: "AB" becomes "AB\0", padded to 4,
					// for a size of 8.
					return 4 + getLength();
				}

			};

		};

	};

	private static class RandomAccessFileStream extends InputStream {
		private RandomAccessFile raf;

		public RandomAccessFileStream(String name, String mode)
				throws java.io.FileNotFoundException {
			raf = new RandomAccessFile(name, mode);
		}

		public RandomAccessFileStream(File file, String mode)
				throws java.io.FileNotFoundException {
			raf = new RandomAccessFile(file, mode);
		}

		/* read 1 Byte */
		public int read() throws java.io.IOException {
			return raf.read();
		}

		/* skip given # of bytes */
		public long skip(long n) throws java.io.IOException {
			// skipBytes takes an int and stops at end of file, so the count returned can be less
			// than n.
			return raf.skipBytes((int) n);
		}

		public int available() throws IOException {
			return (int) raf.length();
		}

		public void close() throws IOException {
			raf.close();
		}

		public long getFilePointer() throws IOException {
			return raf.getFilePointer();
		}

		public void seek(long pos) throws IOException {
			raf.seek(pos);
		}

		public void setLength(long newLength) throws IOException {
			raf.setLength(newLength);
		}

	};

};
