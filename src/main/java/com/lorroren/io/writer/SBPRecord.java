/*
 * Builds fixed-size little-endian records with no framing or checksum: a 64-byte file descriptor
 * that wraps a complete SBNRecord descriptor, and a 32-byte location record. Both factories fill a
 * buffer of exactly the type's size and pass it to the constructor, which copies it as is. The
 * local BinaryType gives the bytes in the reverse order of SBNRecord's.
 */
package com.lorroren.io.writer;

import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.NMEALocationSource;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SBPRecord {

	static final int byte_mask = 0xff;

	static final int crc_mask = 0xffff;
	
	private ByteBuffer buffer = null;

	/**
	 * Copies exactly type.size bytes; msg must be at least that long.
	 */
	protected SBPRecord(MsgType type, byte[] msg) {
		buffer = ByteBuffer.allocate(type.size);
		buffer.put(msg, 0, type.size);
	}

	public static SBPRecord createFileDescriptor(String title) {
		final MsgType type = MsgType.FD;
		ByteBuffer data = ByteBuffer.allocate(type.size);

		// The embedded record is fully framed; with the two header bytes it must fit in 64, so the
		// whole title string, suffix included, can have at most 53 ASCII bytes, or the put
		// overflows.
		final byte[] fd = SBNRecord.createFileDescriptor(title).getBytes();
		// Message Size
		data.put(BinaryType.u8.toBytes(fd.length));
		
		// Spare
		data.put(BinaryType.u8.toBytes(0));

		// Buffer
		data.put(fd);
		
		// Padding
		for (int i = fd.length + 2; i < type.size; ++i) {
			// Fills the rest with 0xff: a 41-byte descriptor plus 2 header bytes leaves 21 padding
			// bytes.
			data.put(BinaryType.u8.toBytes(0xff));
		}
		
		return new SBPRecord(type, data.array());
	}

	/**
	 * Writes exactly 32 bytes in order, GEO's size.
	 */
	public static SBPRecord createLocationRecord(LocationGPS l) {
		final MsgType type = MsgType.GEO;
		ByteBuffer data = ByteBuffer.allocate(type.size);

		//HDOP x 5
		long val = 0;
		if (NMEALocationSource.hdop.present(l))
			val = TrackOutput.multiplyAndRound(NMEALocationSource.hdop.get(l), _5);
		data.put(BinaryType.u8.toBytes(val));

		//# of Satellites
		Integer sattelites;
		if (NMEALocationSource.sattelites.present(l))
			sattelites = NMEALocationSource.sattelites.get(l);
		else
			sattelites = null;
		data.put(BinaryType.u8.toBytes(sattelites == null ? 0 : sattelites));

		//Post-Sync
		long time = l.getTime();
		// Milliseconds within the minute: 12:34:56.789 gives 56789.
		data.put(BinaryType.u16.toBytes(time % 60000));

		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		gc.setTimeInMillis(time);
		//Epoch (Packed)
		val = 0;
		// Seconds go in bits 0-5, minutes in 6-11, hour in 12-16, day in 17-21, and months from
		// bit 22, counted with January 2000 as 1: March 2021 gives 3 + 21*12 = 255.
		val |= gc.get(Calendar.SECOND);
		val |= gc.get(Calendar.MINUTE) << 6;
		val |= gc.get(Calendar.HOUR_OF_DAY) << 12;
		val |= gc.get(Calendar.DAY_OF_MONTH) << 17;
		val |= (gc.get(Calendar.MONTH) + 1 + (gc.get(Calendar.YEAR)-2000)*12) << 22;
		data.put(BinaryType.u32.toBytes(val));
		
		//Satellite Mask
		val = 0;
		// One low bit per satellite, so 5 satellites give 0x1F.
		if (sattelites != null) {
			for (int i = 0; i < sattelites; ++i)
				val |= 0x01 << i;
		}		
		data.put(BinaryType.u32.toBytes(val));

		//Latitude
		val = TrackOutput.multiplyAndRound(l.getLatitude(), _10n7);
		data.put(BinaryType.s32.toBytes(val));
		//Longitude
		val = TrackOutput.multiplyAndRound(l.getLongitude(), _10n7);
		data.put(BinaryType.s32.toBytes(val));

		//WGS84 Altitude
		val = 0;
		if (l.hasAltitude())
			val = TrackOutput.multiplyAndRound(l.getAltitude(), _10n2);
		data.put(BinaryType.s32.toBytes(val));
		
		//Speed
		val = 0;
		if (l.hasSpeed())
			val = TrackOutput.multiplyAndRound(l.getSpeed(), _10n2);
		data.put(BinaryType.u16.toBytes(val));

		//Heading
		val = 0;
		// val was reset to 0, so a missing bearing writes 0, while a bearing of 0 is lifted to
		// 36000.
		if (l.hasBearing()) {
			val = TrackOutput.multiplyAndRound(l.getBearing(), _10n2);
			while (val <= 0) {
				val = val + 360 * 100;
			}
		}
		data.put(BinaryType.u16.toBytes(val));

		//Mag. Var.
		data.put(BinaryType.s16.toBytes(0));
		
		//Flags
		data.put(BinaryType.u8.toBytes(0));
		
		//Spare
		data.put(BinaryType.u8.toBytes(4));

		return new SBPRecord(type, data.array());
	}

	private static final BigDecimal _10n7 = new BigDecimal("10000000");
	private static final BigDecimal _10n2 = new BigDecimal("100");
	private static final BigDecimal _5 = new BigDecimal("5");
	
	/**
	 * Returns the buffer's own array, so changing it changes this record.
	 */
	public byte[] getBytes() {
		return buffer.array();
	}
	
	@Override
	public String toString() {
		return toString(getBytes());
	}
	
	public static String toString(byte[] array) {
		StringBuilder sb = new StringBuilder();
		for (byte b : array) {
			sb.append(String.format("%02x", b));
			sb.append(" ");
		}
		return sb.toString();
	}
	
	private int crc() {
		return crc(buffer.array(), 4, buffer.capacity() - 8);
	}

	/**
	 * Adds each byte as unsigned and keeps the low 15 bits, the same sum SBNRecord uses.
	 */
	private static int crc(byte[] data, int pos, int len) {
		int crc = 0;
		for (int i = pos; i < pos + len; ++i) {
			int val = data[i] & 0xff;
			crc = (crc + val & 0x7fff);
		}
		return crc;
	}
	
	/**
	 * Prints the checksum of a fixed sample byte sequence in decimal and then in hex.
	 */
	public static void main(String[] args) throws ParseException {
		int[] int_buffer = new int[] { 2, 255, 214, 247, 140, 255, 190, 83,
				110, 0, 58, 192, 4, 0, 0, 0, 3, 0, 1, 4, 10, 0, 3, 107,
				3, 151, 128, 227, 6, 18, 25, 14, 22,
				15, 4, 0, 0, 0, 0, 0, 0 };

		byte[] bytes = new byte[int_buffer.length];
		for (int i = 0 ; i < int_buffer.length; ++i)
			bytes[i] = BinaryType.u8.toBytes(int_buffer[i])[0];

		int crc = crc(bytes, 0, bytes.length);
		System.out.println(crc);
		System.out.printf(" 0x%x\n", crc);
	}
	
	public enum BinaryType {
		u8(false, 0xffL), u16(false, 0xffffL), u32(false, 0xffffffffL),
		s8(true, 0xffL), s16(true, 0xffffL), s32(true, 0xffffffffL);

		private boolean signed;
		private long mask;

		BinaryType(boolean signed, long mask) {
			this.signed = signed;
			this.mask = mask;
		}
		
		// Little-endian encoding
		public byte[] toBytes(long value) {
			// Builds the value's bytes most significant first, then returns the low one, two or
			// four least significant first: u16 of 0x1234 gives 34 12.
			byte[] bytes = new byte[8];
			
			for (int i = 7, v = (int)(value&0xff); i >= 0; value >>= 8, i--, v = (int)(value&0xff))
				bytes[i] = (byte)v;
			
			switch (this) {
			case s8:
			case u8:
				return new byte[] { bytes[7] };
			case s16:
			case u16:
				return new byte[] { bytes[7], bytes[6] };
			case s32:
			case u32:
				return new byte[] { bytes[7], bytes[6], bytes[5], bytes[4] };
			default:
				throw new RuntimeException("wrong type");
			}
		}

	}

	/**
	 * Record sizes in bytes; every record of a type is exactly this long.
	 */
	enum MsgType {
		FD(64),
		GEO(32);

		private int size;
				
		MsgType(int size) {
			this.size =  size;
		}

	}
	
}
