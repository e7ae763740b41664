package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.OprScopeId;

/*
  this class follows the mandates of the storage via the 
  declared interface

  this scheme is used to track the personalized comopnents of a storage scope
*/
/**
 * This is the base class for composite storage scopes (scopes with more than one storage key)
*/     

public abstract class CompositeStorageScope implements StorageScope {

  /**
   * captures all scope info
   * **/
  ScopeInfo sInfo;
  
  /**
   * method to be implemented by the concrete classes
   *
   * @return constant int storage constant
   */     
  public abstract int getStorageScope();

  /**
   * method to be extracted to return concrete object
   *
   * @return CacheId scopekey
   */     
  public abstract CacheId getScopeKey();

  /**
   * method to be extracted to return concrete object
   *
   * @return CacheId canonical key
   */     
  public abstract CacheId getCanonicalKey();

  /**
   * checks whether a personal storage exists for the user
   * @param oprId
	 *            OprScopeId for which we'd first check the personal storage
	 * @return boolean true, if a personal one is available false, if not
   */     
  public boolean isPersonalized(OprScopeId oprId) {
	
	  // With no ScopeInfo yet, no user can be personalized; oprId is only read after this check.
	  if (sInfo == null) return false;
    
    return sInfo.isPersonalized(oprId.getId());
  }

	/**
	 * Method personalize 
	 * @param   generalScope 
	 * @param   oprId 
	 */
	public void personalize(int generalScope, OprScopeId oprId) {
		
		// The ScopeInfo is created on first use with the given general scope; later calls keep the
		// first scope and only add users.
		if (sInfo == null) sInfo = new ScopeInfo(generalScope);
        sInfo.personalize(oprId.getId());
	}
 
	/**
	 * Method personalize 
	 * @param   oprId 
	 */
	public abstract void personalize(OprScopeId oprId);
}
