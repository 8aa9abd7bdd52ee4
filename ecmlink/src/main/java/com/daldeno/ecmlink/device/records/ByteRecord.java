/*
 * Holds raw device bytes, read from a list of possibly non-adjacent addresses, as one list field
 * of 8- or 16-bit values, and saves and loads them in a versioned binary format. The public
 * constructor takes addresses and width from a descriptor, and read rebuilds them from a stream,
 * converting older layouts. Both go through the private constructor, which checks lengths and
 * fills the field.
 */
package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteRecord extends BaseRecord {
	protected final int definitionId;
	protected final int[] byteAddrs;
	protected final int fieldBitSize;

	public static final String FIELD_NAME = "bytes";
	
	// file format
	private final static int FILE_VERSION = 3;
	private final static long FILE_MARKER = 3630067263219068347L;

    public ByteRecord(int deviceId, int definitionId, ByteRecordDescriptor recordDesc, int[] data) {
        // Width in bits is the descriptor's value byte length times 8, so 2 bytes selects the
        // 16-bit list.
        this(deviceId, definitionId, recordDesc.getRecordId(), recordDesc.getByteAddrs(), recordDesc.getValuesFieldByteLength() * 8, data);
    }

	private ByteRecord(int deviceId, int definitionId, String recordId, int[] byteAddrs, int fieldBitSize, int[] data) {
		super(deviceId, recordId);
		// Each address needs exactly one data byte, so the two arrays must match in length.
		if (byteAddrs.length != data.length) {
			throw new IllegalArgumentException
                    ("ByteRecord (" + recordId + ") " +
                     "constructed with byteAddrs length (" + byteAddrs.length + ") != " +
                     "data length (" + data.length + ")");
		}
		this.definitionId = definitionId;
		this.byteAddrs = byteAddrs;
		this.fieldBitSize = fieldBitSize;
		if (this.fieldBitSize == 16) {
            // Two bytes make one 16-bit value, e.g. 6 addresses give a list of 3.
            addField(FIELD_NAME, new Float16ListField(this.byteAddrs.length / 2));
		} else {
            addField(FIELD_NAME, new Float8ListField(byteAddrs.length));
		}
		setFromBytes(data, 0);
	}

	public int getDefinitionId() {
		return definitionId;
	}

	/**
	 * Returns the record's own array, not a copy.
	 */
	public int[] getByteAddrs() {
		return byteAddrs;
	}

	/**
	 * True when the addresses rise by one from the first, e.g. 0x10, 0x11, 0x12; 0x10, 0x12 fails
	 * at index 1. Needs at least one address.
	 */
	public boolean isContiguous() {
		int base = byteAddrs[0];
		for (int i = 1; i < byteAddrs.length; i++) {
			if ((base + i) != byteAddrs[i]) return false;
		}
		return true;
	}
	
	public int[] getRawBytesCopy() {
		int[] bytes = new int[byteAddrs.length];
		getField(FIELD_NAME).putToBytes(bytes, 0);
		return bytes;
	}
	
	public String getDescription() {
		return getRecordID().toString();
	}
	
	/**
	 * Write order must match read: marker and version, device id, definition id, record id,
	 * address count and addresses, bit size, then raw byte count and bytes, each as an int.
	 */
	public void write(DataOutputStream stream) throws IOException {
		FileUtils.writeMarkerAndVersion(stream, FILE_MARKER, FILE_VERSION);
		stream.writeInt(deviceId);
		stream.writeInt(definitionId);
		stream.writeUTF((String) getRecordID());
		// DO NOT REFACTOR A WRITEARRAY METHOD INTO HERE.
		stream.writeInt(byteAddrs.length);
		for (int i = 0; i < byteAddrs.length; i++) {
			stream.writeInt(byteAddrs[i]);
		}
		// --
		stream.writeInt(fieldBitSize);
		// TODO: this needs to use the ListField methods somehow
		int[] raw = new int[getByteLength()];
		putToBytes(raw, 0);
		stream.writeInt(raw.length);
		for (int i = 0; i < raw.length; i++) {
			stream.writeInt(raw[i]);
		}
	}
	
	public static ByteRecord read(DataInputStream stream) throws IOException {
		// TODO: refactor two overlapping chunks into a readArray generic
		// file version notes:
		// version 3 refactors byteAddr to support non-continguous addresses in a record
		//  version 3 files have a byteAddrs array instead of a startingByteAddr
		int fileVersion = FileUtils.readFileVersion(stream, "ByteRecord", FILE_MARKER, FILE_VERSION);
		int deviceId = stream.readInt();
		int definitionId = stream.readInt();
		String recordId = stream.readUTF();
		int[] byteAddrs = null;
		// older files store a starting address and a byte count instead
		if (fileVersion > 2) {
			int arrLen = stream.readInt();
			byteAddrs = new int[arrLen];
			for (int i = 0; i < arrLen; i++) {
				byteAddrs[i] = stream.readInt();
			}
		} else {
			int startingByteAddr = stream.readInt();
			int bytesPerRecord = stream.readInt();
			byteAddrs = new int[bytesPerRecord];
			for (int i = 0; i < bytesPerRecord; i++) {
				byteAddrs[i] = startingByteAddr + i;
			}
		}
		// Version 1 files carry no width, so 8 bits is assumed.
		int fieldBitSize = 8;
		if (fileVersion > 1) {
			fieldBitSize = stream.readInt();
		}
		// TODO: see above todo for a readArray
		int len = stream.readInt();
		int[] raw = new int[len];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = stream.readInt();
		}
		
		// The constructor throws IllegalArgumentException if the stored byte count differs from
		// the address count.
		return new ByteRecord(deviceId, definitionId, recordId, byteAddrs, fieldBitSize, raw);
	}
}
