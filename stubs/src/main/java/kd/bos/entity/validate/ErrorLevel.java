// Stand-in of the host platform (kd.bos): how serious a validator's message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
