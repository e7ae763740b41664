package psft.pt8.cache;

import java.util.Vector;

import psft.pt8.util.EntryImpl;

/**
 * This is used to keep track of scope information for a CacheEntry. It also has
 * references to all those users who have personalized this cache and records
 * the time of their last personalization.
 */
class ScopeInfo
{

	/**
	 * -1 means no general scope, and removeScope resets to it. A personalized user gets scope 1
	 * from getScope instead of this value.
	 */
	int generalScope = -1;
	/**
	 * Created on the first personalization. While it is null, every user gets the general scope.
	 */
	private UserPersonalizedList listOfUsersWhoPersonalized;

	private class UserPersonalizedList extends Vector
	{

		private class PersonalizationInfo extends EntryImpl
		{

			public PersonalizationInfo(String userId, String timePers)
			{
				super(userId, timePers);
				if (timePers == null)
				{ // if timePers == null assume valid            
					return;
				}
			}

			public PersonalizationInfo(String userId)
			{
				this(userId, null);
			}

			public boolean equals(PersonalizationInfo pInfo)
			{
				return equals((Object) pInfo);
			}

			/**
			 * Matches either a user id String or another PersonalizationInfo by user id. The
			 * recorded time is ignored.
			 */
			public boolean equals(Object obj)
			{

				String userId = null;

				if (obj instanceof String)
				{
					userId = (String) obj;
				}
				else if (obj instanceof PersonalizationInfo)
				{
					userId = ((PersonalizationInfo) obj).getName();
				}
				else
				{
					return false;
				}

				return userId == null ? getName() == null : userId.equals(getName());
			}

			public void updateTimePersonalized(String _timePers)
			{
				if (_timePers == null)
				{ // assume valid -- each cache entry has a null time to start with
					return;
				}

				value = _timePers;
			}

			public boolean shouldInvalidate(String _timePers)
			{
				if (_timePers == null) //i.e., if value of cache entry cannot be determined assume invalid -- we expect that any timePers info from CacheInfo is more recent
				{
					return true;
				}

				if (value == null) //no time recorded for this cache entry -- assume invalid
				{
					return true;
				}

				// Times are compared as text, so they must share a fixed-width format: "09" sorts
				// before "10", but "9" sorts after "10".
				return value.compareTo(_timePers) < 0; //recorded time earlier than the given personalization time -- invalidate
			}
		}

		public UserPersonalizedList()
		{

		}

		public void addPersonalizedUser(String userId, String timePers)
		{
			if (userId == null)
				return;
			PersonalizationInfo pInfo = new PersonalizationInfo(userId, timePers);
			addPersonalizationInfo(pInfo);
		}

		public void addPersonalizedUser(String userId)
		{
			addPersonalizedUser(userId, null);
		}

		/**
		 * Matches by user id, and only for PersonalizationInfo arguments; a String gives -1.
		 * Stored names are never null, since addPersonalizationInfo skips null names.
		 */
		public int indexOf(Object obj)
		{
			int size = size();

			if (!(obj instanceof PersonalizationInfo))
				return -1;

			PersonalizationInfo pInfo = (PersonalizationInfo) obj;

			for (int i = 0; i < size; i++)
			{
				PersonalizationInfo _pInfo = ((PersonalizationInfo) get(i));
				if ((_pInfo != null) && _pInfo.getName().equals(pInfo.getName()))
					return i;
			}
			return -1;
		}

		private PersonalizationInfo getPersonalizationInfoForUser(String userId)
		{
			if (userId == null)
				return null;
			int index = indexOf(new PersonalizationInfo(userId));

			if (index != -1)
				return (PersonalizationInfo) get(index);

			return null;
		}

		public boolean isPersonalizedUser(String userId)
		{

			if (userId == null)
			{
				return false;
			}
			return (indexOf(new PersonalizationInfo(userId)) != -1);
		}

		public void removePersonalizedUser(String userId)
		{
			if (userId == null)
				return;

			int index = indexOf(new PersonalizationInfo(userId));

			if (index == -1)
				return;

			remove(index);
		}

		/**
		 * A user with no entry was never personalized, so nothing is invalidated.
		 */
		public boolean shouldInvalidate(String userId, String _timePers)
		{
			PersonalizationInfo pInfo = getPersonalizationInfoForUser(userId);
			if (pInfo == null)
			{
				return false; //if pInfo doesn't exist, then cache was not personalized in the first place -- presumably false
			}
			else
			{
				return pInfo.shouldInvalidate(_timePers);
			}
		}

		/**
		 * Keeps one entry per user. An existing user only has its time updated, and a null time
		 * leaves the recorded one in place.
		 */
		private void addPersonalizationInfo(PersonalizationInfo pInfo)
		{
			if ((pInfo == null) || (pInfo.getName() == null))
			{
				return;
			}

			PersonalizationInfo _pInfo = getPersonalizationInfoForUser(pInfo.getName());
			if (_pInfo == null)
			{ //not existing -- create a new one
				_pInfo = new PersonalizationInfo(pInfo.getName(), pInfo.getValue());
				add(_pInfo);
			} //else existing -- update time personalized
			_pInfo.updateTimePersonalized(pInfo.getValue());
		}

		public void updateTimePersonalized(String userId, String _timePers)
		{
			addPersonalizedUser(userId, _timePers);
		}
	}

	public ScopeInfo(int nScope)
	{
		generalScope = nScope;
	}

	/**
	 * set general scope to n
	 */
	public void setScope(int nScope)
	{
		generalScope = nScope;
	} //end setScope( int nScope)

	public void setScope(int nScope, CacheInfo info)
	{

		if (info == null)
		{
			setScope(nScope);
			return;
		}

		String userId = info.getOprId();
		setScope(nScope, userId);
	}

	/**
	 * A personalized user cannot change the general scope, which still serves every other user.
	 */
	public void setScope(int nScope, String userId)
	{
		if (userId == null)
		{
			setScope(nScope);
			return;
		}

		if (listOfUsersWhoPersonalized == null)
		{ //if no personalized users just set the general scope
			setScope(nScope);
			return;
		} //else only set the general scope if the user has not personalized
		if (!listOfUsersWhoPersonalized.isPersonalizedUser(userId))
		{
			setScope(nScope);
		}

	}

	public boolean personalize(CacheInfo info)
	{
		if (info == null)
			return false;

		String userId = info.getOprId();
		return personalize(userId);
	}

	/**
	 * Unlike most CacheInfo overloads here, this one and
	 * shouldInvalidatePersonalizedCache(CacheInfo) do not accept a null info.
	 */
	public int getScope(CacheInfo info)
	{
		String userId = info.getOprId();
		return getScope(userId);
	}

	/**
	 * return general scope
	 */
	public int getScope()
	{
		return generalScope;
	} //end getScope

	public int getScope(String userId)
	{
		if (userId == null)
		{
			return getScope();
		}

		if (listOfUsersWhoPersonalized == null)
		{
			return getScope();
		} //else if the user is in the personalized users list, then return as a personalized cache object

		boolean isPersonalized = listOfUsersWhoPersonalized.isPersonalizedUser(userId);

		if (isPersonalized)
		{
			return 1;
		}
		return generalScope;
	}

	public boolean personalize(String userId)
	{
		return personalize(userId, null);
	}

	public boolean personalize(String userId, String timePers)
	{
		if (userId == null)
		{
			return false;
		}

		if (listOfUsersWhoPersonalized == null)
		{
			listOfUsersWhoPersonalized = new UserPersonalizedList();
		}

		listOfUsersWhoPersonalized.addPersonalizedUser(userId, timePers);
		return true;
	}

	public boolean isPersonalized(CacheInfo info)
	{
		if (info == null)
			return false;

		String userId = info.getOprId();
		return isPersonalized(userId);
	}

	public boolean isPersonalized(String userId)
	{
		if (listOfUsersWhoPersonalized == null)
		{
			return false;
		}
		return listOfUsersWhoPersonalized.isPersonalizedUser(userId);
	}

	/**
	 * Returns false only for a null user. An absent list or an unknown user still counts as
	 * success.
	 */
	public boolean unpersonalize(String userId)
	{

		if (userId == null)
		{
			return false;
		}
		if (listOfUsersWhoPersonalized == null)
		{
			return true;
		}
		listOfUsersWhoPersonalized.removePersonalizedUser(userId);

		return true;
	}

	public boolean unpersonalize(CacheInfo info)
	{
		if (info == null)
			return false;

		return unpersonalize(info.getOprId());
	}

	/**
	 * For a user who has not personalized, the general scope is cleared for everyone. A
	 * personalized user only loses the personalization, and the general scope stays as it was.
	 */
	public void removeScope(CacheInfo info)
	{
		if (info == null)
		{
			return;
		}
		if (listOfUsersWhoPersonalized == null)
		{
			setScope(-1);
			return;
		}

		boolean isPersonalizedUser = listOfUsersWhoPersonalized.isPersonalizedUser(info.getOprId());
		if (!isPersonalizedUser)
		{
			setScope(-1);
			return;
		}

		listOfUsersWhoPersonalized.removePersonalizedUser(info.getOprId());
	}

	public boolean shouldInvalidatePersonalizedCache(CacheInfo info, String timePers)
	{

		return shouldInvalidatePersonalizedCache(info.getOprId(), timePers);
	}

	public boolean shouldInvalidatePersonalizedCache(String userId, String timePers)
	{
		if (userId == null)
		{
			return false;
		}
		// With no personalized users at all, the entry is treated as invalid.
		if (listOfUsersWhoPersonalized == null)
		{
			return true;
		} //shold never happen

		return listOfUsersWhoPersonalized.shouldInvalidate(userId, timePers);
	}

	/*
	 * Records the time the user of the given CacheInfo personalized this entry,
	 * adding the user to the list of personalized users if not yet present.
	 */
	public void updateTimePersonalized(CacheInfo info, String timePers)
	{
		if (info == null)
		{
			return;
		}
		if (listOfUsersWhoPersonalized == null)
		{
			listOfUsersWhoPersonalized = new UserPersonalizedList();
		}
		listOfUsersWhoPersonalized.updateTimePersonalized(info.getOprId(), timePers);
	}
}
