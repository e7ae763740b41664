/*
 * Supplies connect bytes derived from a LoginInfo through one callback method.
 */
package psft.pt8.net;

public interface ExternalConnectInfo {

  public byte[] getTuxedoConnectInfo(LoginInfo LoginInfo);

}
