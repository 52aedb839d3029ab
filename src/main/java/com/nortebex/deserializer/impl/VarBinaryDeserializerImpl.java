/*
 * Copies a binary column, possibly in chunks, into the DataWrapper and returns true while bytes
 * remain past the chunk.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.deserializer.Deserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class VarBinaryDeserializerImpl implements Deserializer {

	public VarBinaryDeserializerImpl() {
	}

	@Override
	public boolean deserialize(long dataOffset, long length,
			DataWrapper data, byte[] bytes, HashMap<String, Object>session) throws UnsupportedEncodingException {

		// A length of -1, or one covering the buffer, takes everything from dataOffset; with
		// offset 0 the buffer itself is passed on.
		if (length == -1 || length >= bytes.length) {

			if (0 != dataOffset) {
				byte[] b = new byte[(int) (bytes.length - dataOffset)];
				System.arraycopy(bytes, (int) dataOffset, b, 0, (int) (bytes.length - dataOffset));
				data.setVarBinary(b);
			}
			else {
				data.setVarBinary(bytes);
			}
			return false;
		}

		int len = Math.min((int) length, bytes.length
				- (int) dataOffset);
		byte[] b = new byte[len];
		System.arraycopy(bytes, (int) dataOffset, b, 0, b.length);
		data.setVarBinary(b);

		// Example: with 10 bytes, offset 4 and length 4 copies bytes 4 to 7 and returns true,
		// while offset 6 and length 4 ends at 10 and returns false.
		return dataOffset + length < bytes.length;
	}
}
