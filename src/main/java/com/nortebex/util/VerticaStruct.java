/*
 * Presents a ROW value held as a Gson JsonObject as a JDBC Struct. getAttributes walks the fields
 * in the object's order and converts each one; nested objects become new VerticaStructs that share
 * this column description. The overload that takes a map gives the same result, and toString
 * returns the object's compact JSON text.
 */
package com.nortebex.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nortebex.dataengine.ColumnDescription;

import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// A ROW value; its attributes are the JSON object's fields in order
public class VerticaStruct implements Struct {

    private final ColumnDescription m_columnDescription;
    private final JsonObject m_value;

    public VerticaStruct(ColumnDescription columnDescription, JsonObject value) {
        m_columnDescription = columnDescription;
        m_value = value;
    }

    @Override
    public String getSQLTypeName() {
        return "ROW";
    }

    // Strings, BigDecimals, Booleans, nulls, nested VerticaStructs, and arrays as their JSON text
    @Override
    public Object[] getAttributes() {
        List<Object> attributes = new ArrayList<Object>();
        for (Map.Entry<String, JsonElement> field : m_value.entrySet()) {
            JsonElement element = field.getValue();
            if (element.isJsonNull()) {
                attributes.add(null);
            } else if (element.isJsonObject()) {
                attributes.add(new VerticaStruct(m_columnDescription, element.getAsJsonObject()));
            } else if (element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                // Any JSON number becomes a BigDecimal, so 5 arrives as BigDecimal 5 rather than
                // an Integer; the other primitives become a Boolean or a String.
                attributes.add(primitive.isNumber() ? primitive.getAsBigDecimal()
                        : primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString());
            } else {
                // Only JSON arrays reach this branch, and they are returned as text, so [1,2]
                // becomes the String "[1,2]".
                attributes.add(element.toString());
            }
        }
        return attributes.toArray();
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) {
        return getAttributes();
    }

    @Override
    public String toString() {
        return m_value.toString();
    }
}
