package com.nortebex.dsi.dataengine.utilities;

// Names a column of a catalog metadata source; the loading layer supplies its values
public enum MetadataSourceColumnTag {
}
