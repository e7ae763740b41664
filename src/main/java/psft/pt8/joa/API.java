/*
 * Creates sessions, either with type-safe decorators on by default or with a chosen decorator flag
 * and index offset.
 */
package psft.pt8.joa;

public abstract class API {
	public static ISession createSession() {
		return new Session(true);
	}

	public static ISession createSession(boolean bWrapObjectsWithTypeSafeDecorators, int nIndexOffset) {
		Session session = new Session(bWrapObjectsWithTypeSafeDecorators);
		session.setIndexOffset(nIndexOffset);
		return session;
	}
}
