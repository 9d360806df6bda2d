// Stand-in of the host platform (kd.bos): whom a pushed message reaches.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
