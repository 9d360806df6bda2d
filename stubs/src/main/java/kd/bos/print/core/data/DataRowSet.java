// Stand-in of the host platform (kd.bos): one data row of a print data source, fields by bind key.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;

import kd.bos.print.core.data.field.Field;

public class DataRowSet extends LinkedHashMap<String, Field<?>> {
    private static final long serialVersionUID = 1L;
}
