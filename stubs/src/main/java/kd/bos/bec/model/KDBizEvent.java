// Stand-in of the host platform (kd.bos): a business event handed to a subscriber.
package kd.bos.bec.model;

public class KDBizEvent {
}
