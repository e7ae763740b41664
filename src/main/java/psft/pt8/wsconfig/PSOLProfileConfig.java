/*
 * Ant task whose execute just runs the inherited WebSphere profile configuration.
 */
package psft.pt8.wsconfig;

import org.apache.tools.ant.BuildException;

public class PSOLProfileConfig extends WASProfileConfig {
  public void execute()
  throws BuildException{
     super.execute();    
  }
}
