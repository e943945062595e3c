/*
 * Two ints hold the token; readToken fills them and writeToken stamps them.
 */
package xpod.longtooth;

/** The token the relay server gives this node: low 28 bits and high 20 bits. */
final class NodeId {
    int low;
    int high;
}
