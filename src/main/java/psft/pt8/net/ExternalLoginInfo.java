/*
 * One callback returns a LoginInfo from a prior one and a Frame.
 */
package psft.pt8.net;

import java.awt.Frame;

public interface ExternalLoginInfo {

  public LoginInfo getLoginInfo(LoginInfo li, Frame frame);

}
