/*
 * Decodes a character column, possibly in chunks, into a long varchar and returns true while bytes
 * remain past the chunk just read.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.core.VConnection;
import com.nortebex.deserializer.Deserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class StringDeserializerImpl implements Deserializer {
	
	public StringDeserializerImpl() {
		
	}

	@Override
	public boolean deserialize(long dataOffset, long length,
			DataWrapper data, byte[] bytes, HashMap<String, Object>session) throws UnsupportedEncodingException {
		
		int len = (length > 0 && length < bytes.length) ? (int) length
				: bytes.length;
		boolean hasMore = true;

		// Example: with 10 bytes, offset 0 and length 4 reads 4 characters and returns true.
		// Offset 8 and length 4 reaches the end, so only the last 2 bytes are read and false is
		// returned. A length of -1 or 0 reads everything from dataOffset.
		if (length == -1 || (len > 0 && dataOffset + len >= bytes.length)) {
			len = (int) (bytes.length - dataOffset);
			hasMore = false;
		}
		data.setLongVarChar(new String(bytes, (int) dataOffset,
				len, VConnection.VERTICA_CHARSET));

		return hasMore;
	}
}
