/*
 * Chooses between the binary and text decoding of a wrapped MultiFormatDeserializer by the
 * column's format code. Every argument is passed through unchanged, so one per-type decoder serves
 * both wire formats.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.deserializer.Deserializer;
import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;

import java.util.HashMap;

public class MultiFormatDeserializerImpl implements Deserializer {

	private int m_formatcode;
	private MultiFormatDeserializer m_multiFormatDeserializer;

	public MultiFormatDeserializerImpl(int formatCode, MultiFormatDeserializer bftd) {
		m_multiFormatDeserializer = bftd;
		m_formatcode = formatCode;
	}

	@Override
	public boolean deserialize(long dataOffset, long length, DataWrapper data, byte[] bytes,HashMap<String,Object> session) throws Exception {
		// Only format code 1 means binary; any other value, not just 0, takes the text path.
		if(m_formatcode == 1)
			return m_multiFormatDeserializer.deserializeBinary(dataOffset, length, data, bytes,session);
		else
			return m_multiFormatDeserializer.deserializeText(dataOffset, length, data, bytes,session);
	}
}
