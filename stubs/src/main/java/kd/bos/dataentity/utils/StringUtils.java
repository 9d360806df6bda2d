// Stand-in of the host platform (kd.bos): the same string checks as kd.bos.util.StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {
}
