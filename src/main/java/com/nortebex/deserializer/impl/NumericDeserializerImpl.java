/*
 * Decodes numeric column values. Binary input becomes a BigDecimal whose scale comes from the type
 * modifier, while text input is stored unchanged as a string.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.core.VConnection;
import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

public class NumericDeserializerImpl implements MultiFormatDeserializer {

	private int m_typeMod;

	public NumericDeserializerImpl(int typeMod) {
		m_typeMod = typeMod;
	}

	@Override
	public boolean deserializeBinary(long dataOffset, long length, DataWrapper data, byte[] bytes, HashMap<String, Object>session)
			throws UnsupportedEncodingException {
		// A type modifier of -1 gives no usable scale, so binary decoding is refused instead.
		if(m_typeMod==-1)
			throw new RuntimeException("Numeric types may not be accessed in binary transfer mode with this version of the server. Please upgrade to version 11.1 or greater, or turn off binary transfer mode.");

		int scale = getNumericScale(m_typeMod);

		// The bytes are read as a big-endian two's-complement unscaled integer. Example: bytes
		// 0x30 0x39 (12345) with scale 2 give 123.45.
		BigDecimal bd = new BigDecimal(new BigInteger(bytes), scale);
		data.setNumeric(bd);

		return false;
	}

	@Override
	public boolean deserializeText(long dataOffset, long length, DataWrapper data, byte[] bytes, HashMap<String, Object>session)
			throws UnsupportedEncodingException {
		data.setVarChar(new String(bytes,0, bytes.length, VConnection.VERTICA_CHARSET));
		return false;
	}

    public static  int getNumericScale(int typeMod) {
        // Subtraction binds tighter than &, so this is (typeMod - 4) & 255. Example: typeMod 1030
        // gives 1026 & 255 = 2, and -1 gives 15.
        return typeMod == -1 ? 15 : typeMod - 4 & 255;
    }
}
