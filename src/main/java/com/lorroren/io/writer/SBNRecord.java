/*
 * Builds binary track records, each framed as a big-endian preamble, a payload length, the
 * payload, a checksum and an end marker. createFileDescriptor makes a variable-length record from
 * a title, and createLocationRecord packs one location into a fixed 91-byte payload. Both hand
 * their payload to the constructor, which frames it and computes the checksum over it. Time splits
 * a timestamp into week number, time of week and UTC calendar fields, and BinaryType turns numbers
 * into big-endian groups of one, two or four bytes.
 */
package com.lorroren.io.writer;

import com.lorroren.LorroRen;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.NMEALocationSource;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SBNRecord {

	static final int byte_mask = 0xff;

	static final long preamble = 0xa0a2L;
	static final int crc_mask = 0xffff;
	static final long end = 0xb0b3L;

    @Deprecated
	private static final DateFormat zdateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'");

	/**
	 * Epoch milliseconds of 1980-01-06 00:00 UTC, the origin for Time's week count; the static
	 * block needs zdateFormat to be built before it runs.
	 */
	private static long midnight6Jan1980 = 0;
	static {
        // The pattern quotes Z as a literal, so without this zone the reference date would be
        // parsed in the default time zone.
        zdateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			midnight6Jan1980 = zdateFormat.parse("1980-01-06T00:00:00.000Z").getTime();
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	private static final long sec = 1000;
	private static final long min = 60 * sec;
	private static final long hour = 60 * min;
	private static final long day = 24 * hour;
	private static final long week = 7 * day;
	
	private ByteBuffer buffer = null;

	/**
	 * Payload length is the type's fixed size, or the whole msg array for a type whose size is -1;
	 * msg must hold at least that many bytes.
	 */
	protected SBNRecord(MsgType type, byte[] msg) {
		int size;
		if (type.size > 0)
			size = type.size;
		else
			size = msg.length;
		
		// Eight bytes beyond the payload: preamble, length, checksum and end marker, two bytes
		// each.
		buffer = ByteBuffer.allocate(size + 4 + 4);
		
		buffer.put(BinaryType.u16.toBytes(preamble));
		
		buffer.put(BinaryType.u16.toBytes(size));
		
		buffer.put(msg, 0, size);

		// Must follow the payload put, because crc reads the payload back from the buffer.
		buffer.put(BinaryType.u16.toBytes(crc()));
		
		buffer.put(BinaryType.u16.toBytes(end));
	}

	/**
	 * The payload is the one-byte FD code followed by the title as ASCII, with the app version
	 * number and a fixed suffix appended.
	 */
	public static SBNRecord createFileDescriptor(String title) {
	    title += "," + (913000000+LorroRen.app.versionCode) + ",1,V1.2(B0922)";
		byte[] id = BinaryType.u8.toBytes(MsgType.FD.code);

		byte[] tb;
		try {
			tb = title.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		ByteBuffer data = ByteBuffer.allocate(id.length + tb.length);
		data.put(id);
		data.put(tb);

		return new SBNRecord(MsgType.FD, data.array());
	}

	/**
	 * Writes exactly 91 payload bytes, GEO's size, so adding or dropping a field means changing
	 * that size too.
	 */
	public static SBNRecord createLocationRecord(LocationGPS l) {
		final MsgType type = MsgType.GEO;
		ByteBuffer data = ByteBuffer.allocate(type.size);

		data.put(BinaryType.u8.toBytes(type.code));

		long val;

		Integer sattelites;
		if (NMEALocationSource.sattelites.present(l))
			sattelites = NMEALocationSource.sattelites.get(l);
		else
			sattelites = null;

		// 1 only when a satellite count is known and below 5; an unknown count gives 0.
		if (sattelites != null && sattelites < 5) {
			val = 1;
		} else {
			val = 0;
		}
		data.put(BinaryType.u16.toBytes(val));

		val = 0;
		// Fix bits: 0x05 for a 2d fix, 0x06 for 3d, and 0x200 added when at least 5 satellites are
		// known.
		if (NMEALocationSource.fix.present(l)) {
			String fix = NMEALocationSource.fix.get(l);
			if ("2d".equals(fix))
				val |= 0x05;
			if ("3d".equals(fix))
				val |= 0x06;
		}

		if (sattelites != null && sattelites >= 5) {
			// GPS Fix
			val |= 0x200;
		}
		data.put(BinaryType.u16.toBytes(val));

		Time t = new Time(l.getTime());
		
		data.put(BinaryType.u16.toBytes(t.weeks));
		data.put(BinaryType.u32.toBytes(t.tow));
		data.put(BinaryType.u16.toBytes(t.utc_year));
		data.put(BinaryType.u8.toBytes(t.utc_month));
		data.put(BinaryType.u8.toBytes(t.utc_day));
		data.put(BinaryType.u8.toBytes(t.utc_hour));
		data.put(BinaryType.u8.toBytes(t.utc_minute));
		data.put(BinaryType.u16.toBytes(t.utc_second));
		
		val = 0;
		// One low bit per satellite: 5 satellites give 0x1F.
		if (sattelites != null) {
			for (int i = 0; i < sattelites; ++i)
				val |= 0x01 << i;
		}		
		data.put(BinaryType.u32.toBytes(val));
		
		// Degrees times 10^7, rounded half up: 12.3456789 becomes 123456789.
		val = TrackOutput.multiplyAndRound(l.getLatitude(), _10n7);
		data.put(BinaryType.s32.toBytes(val));
		val = TrackOutput.multiplyAndRound(l.getLongitude(), _10n7);
		data.put(BinaryType.s32.toBytes(val));
		
		val = 0;
		if (l.hasAltitude())
			val = TrackOutput.multiplyAndRound(l.getAltitude(), _10n2);
		data.put(BinaryType.s32.toBytes(val));

		data.put(BinaryType.s32.toBytes(0));
		
		// # of Channels
		data.put(BinaryType.u8.toBytes(21));
		
		val = 0;
		if (l.hasSpeed())
			val = TrackOutput.multiplyAndRound(l.getSpeed(), _10n2);
		data.put(BinaryType.u16.toBytes(val));
		
		// Hundredths of a degree, lifted into 1..36000 from below: -90.5 gives -9050 and then
		// 26950, and 0 gives 36000.
		if (l.hasBearing()) {
			val = TrackOutput.multiplyAndRound(l.getBearing(), _10n2);
			while (val <= 0) {
				val = val + 360 * 100;
			}
		}
		data.put(BinaryType.u16.toBytes(val));
		
		data.put(BinaryType.s16.toBytes(0));
		data.put(BinaryType.s16.toBytes(0));
		data.put(BinaryType.s16.toBytes(0));
		
		data.put(BinaryType.u32.toBytes(0));
		data.put(BinaryType.u32.toBytes(0));
		data.put(BinaryType.u32.toBytes(0));
		
		data.put(BinaryType.u16.toBytes(0));
		
		data.put(BinaryType.s32.toBytes(0));
		data.put(BinaryType.u32.toBytes(0));
		
		data.put(BinaryType.s32.toBytes(0));
		data.put(BinaryType.u32.toBytes(0));
		
		data.put(BinaryType.u32.toBytes(0));
		data.put(BinaryType.u16.toBytes(0));
		data.put(BinaryType.u16.toBytes(0));
		
		data.put(BinaryType.u8.toBytes(sattelites == null ? 0 : sattelites));
		
		val = 0;
		// HDOP times 5, rounded half up: 1.3 gives 6.5 and then 7.
		if (NMEALocationSource.hdop.present(l))
			val = TrackOutput.multiplyAndRound(NMEALocationSource.hdop.get(l), _5);
		data.put(BinaryType.u8.toBytes(val));
		
		data.put(BinaryType.u8.toBytes(0));
		
		return new SBNRecord(type, data.array());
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
	
	/**
	 * Lowercase two-digit hex for each byte, each followed by a space: bytes 0xa0, 0xa2 give "a0
	 * a2 ".
	 */
	public static String toString(byte[] array) {
		StringBuilder sb = new StringBuilder();
		for (byte b : array) {
			sb.append(String.format("%02x", b));
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Starting at 4 and leaving out 8 bytes covers exactly the payload, between the length field
	 * and the checksum.
	 */
	private int crc() {
		return crc(buffer.array(), 4, buffer.capacity() - 8);
	}

	/**
	 * Adds each byte as unsigned and keeps the low 15 bits: a running sum of 0x7fff plus a byte
	 * 0x02 gives 0x0001.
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
	 * Holds one millisecond timestamp as UTC calendar fields, plus its week count and millisecond
	 * offset within the week from midnight6Jan1980.
	 */
	public static class Time {
		long weeks;
		long tow;
		long utc_year;
		long utc_month;
		long utc_day;
		long utc_hour;
		long utc_minute;
		long utc_second;

		Time(long ms) {
			// Eight days and one second after the reference give weeks 1 and tow 86401000
			// milliseconds.
			long diff = ms - midnight6Jan1980;
			weeks = diff / week;
			tow = diff % week;
			
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			gc.setTimeInMillis(ms);
			
			utc_year = gc.get(Calendar.YEAR);
			utc_month = gc.get(Calendar.MONTH) + 1;
			utc_day = gc.get(Calendar.DAY_OF_MONTH);
			utc_hour = gc.get(Calendar.HOUR_OF_DAY);
			utc_minute = gc.get(Calendar.MINUTE);
			// Milliseconds within the minute: 12:34:56.789 gives 56789.
			utc_second = gc.get(Calendar.SECOND) * 1000 + ms % 1000;
		}
		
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

	/**
	 * A size of -1 marks a variable-length type whose payload length comes from the message array.
	 */
	enum MsgType {
		FD(0xfd, -1),
		GEO(0x29, 91);

		private int code;
		private int size;
				
		MsgType(int type, int size) {
			this.code = type;
			this.size =  size;
		}
		
		private static int max_size = 0;
		/**
		 * Computes the largest fixed size once and caches it; here that is 91, since FD's -1 never
		 * wins the max.
		 */
		public static int maxMsgSize() {
			if (max_size == 0)
				for (MsgType t : MsgType.values())
					max_size = Math.max(max_size, t.size);
			return max_size;
		}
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
		
		// Big-endian encoding
		public byte[] toBytes(long value) {
			// Fills bytes with the value's eight bytes, most significant first, then keeps only
			// the low one, two or four: s16 of -1 gives ff ff, and u16 of 0x1a0a2 drops the high
			// bits and gives a0 a2.
			byte[] bytes = new byte[8];
			
			for (int i = 7, v = (int)(value&0xff); i >= 0; value >>= 8, i--, v = (int)(value&0xff))
				bytes[i] = (byte)v;

			switch (this) {
			case s8:
			case u8:
				return new byte[] { bytes[7] };
			case s16:
			case u16:
				return new byte[] { bytes[6], bytes[7] };
			case s32:
			case u32:
				return new byte[] { bytes[4], bytes[5], bytes[6], bytes[7] };
			default:
				throw new RuntimeException("wrong type");
			}
		}
	}
	
}
