package psft.pt8.util;

class HitCouter {
	
	int m_hit = 0;  //total count of the requests since the servlet loaded
	/**
	 * Hits since the last sample; a rate is this count divided by the time since
	 * m_hit_last_sampletime.
	 */
	int m_hit_last = 0; //number of hits since last sampling time -> for the hits/sec counter
	int m_hit_last_sampletime = 0; //the time of last hits/sec calculation

	//The following var's are used to calculate the req duration
	long m_duration_ms = 0;  //accumulating counter for the object
	/**
	 * Duration total at the last sample, so the delta since then is m_duration_ms minus this
	 * value.
	 */
	long m_duration_ms_last = 0; //track down deltas here
	long m_duration_ms_last_sampletime = 0;

	int m_active_objects = 0; //how many objects are currently being processed by this thread:
}
