package bea.jolt;

/**
 * An entry of a receive queue; CMgr.recv declares one but keeps its queues in the handler.
 */
final class CRqueueElement {
}
