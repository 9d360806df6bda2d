// Stand-in of the host platform (kd.bos): the type of a field of a row.
package kd.bos.algo;

public enum DataType {
    LongType,
    IntegerType
}
