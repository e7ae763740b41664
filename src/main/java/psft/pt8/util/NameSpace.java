package psft.pt8.util;

/**
  * A Path whose string form is empty when it has no elements.
  */

public class NameSpace extends Path {

  public NameSpace() {
	super();
  }

  public NameSpace(String separator) {
    super(separator);
  }

  @Override
  public String toString() 
  {
	// An empty path prints as the empty string rather than whatever Path prints for no elements.
	if (super.size() == 0)
		return "";
	else
    	return super.toString();
  }
}
