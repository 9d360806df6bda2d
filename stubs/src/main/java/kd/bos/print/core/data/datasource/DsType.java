// Stand-in of the host platform (kd.bos): the kinds of print data source.
package kd.bos.print.core.data.datasource;

public enum DsType {
    MAIN, CUSTOM
}
