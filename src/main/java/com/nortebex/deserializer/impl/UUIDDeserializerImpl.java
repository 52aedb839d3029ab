/*
 * Decodes a UUID column from either 16 raw bytes or its text form and stores it as a
 * java.util.UUID.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.util.ClientErrorException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;

public class UUIDDeserializerImpl implements MultiFormatDeserializer {

	@Override
	public boolean deserializeBinary(long dataOffset, long length,
			DataWrapper data, byte[] bytes, HashMap<String, Object>session) throws UnsupportedEncodingException,
			ClientErrorException {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// Java evaluates arguments left to right, so the first 8 big-endian bytes become the most
		// significant half.
		data.setGuid(new UUID(bb.getLong(), bb.getLong()));

		return false;
	}

	@Override
	public boolean deserializeText(long dataOffset, long length,
			DataWrapper data, byte[] bytes, HashMap<String, Object>session)
			throws UnsupportedEncodingException, ClientErrorException {
		// Uses the platform default charset; UUID.fromString throws IllegalArgumentException for
		// malformed text.
		data.setGuid(UUID.fromString(new String(bytes)));
		return false;
	}
}
