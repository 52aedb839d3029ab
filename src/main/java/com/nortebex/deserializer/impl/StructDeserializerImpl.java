/*
 * Decodes a struct column sent as JSON text. The bytes are decoded with the driver charset and
 * parsed with Gson. The result is wrapped, together with the column's description, into a
 * VerticaStruct stored under the STRUCT SQL type. parseStruct is static, so the same conversion
 * applies to an element that has already been parsed.
 */
package com.nortebex.deserializer.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortebex.core.VConnection;
import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.deserializer.Deserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.VerticaStruct;

import java.io.UnsupportedEncodingException;
import java.sql.Types;
import java.util.HashMap;

public class StructDeserializerImpl implements Deserializer {
	private ColumnDescription m_columnDescription;

	public StructDeserializerImpl(ColumnDescription columnDescription) {
		m_columnDescription = columnDescription;
	}

	@Override
	public boolean deserialize(long dataOffset, long length, DataWrapper data,
			byte[] bytes, HashMap<String, Object>session) throws UnsupportedEncodingException,
			ClientErrorException, ErrorException {

		// The whole array is decoded; dataOffset and length are ignored.
		String json = new String(bytes,0,bytes.length, VConnection.VERTICA_CHARSET);

		JsonElement element = new JsonParser().parse(json);
		VerticaStruct vstruct = parseStruct(m_columnDescription, element);
		try {
			data.setData(Types.STRUCT, vstruct);
		} catch (IncorrectTypeException e) {
			// A type rejection from the wrapper is reported as a client error carrying the parsed
			// JSON text.
			throw new ClientErrorException("Unable to convert Complex Type to Struct: " + element.toString());
		}
		return false;
	}

	public static VerticaStruct parseStruct(ColumnDescription columnDescription, JsonElement parentElement) {

		// The element must be a JSON object; Gson throws IllegalStateException for arrays,
		// primitives or JSON null.
		JsonObject element = parentElement.getAsJsonObject();
		return new VerticaStruct(columnDescription, element);
	}
}
