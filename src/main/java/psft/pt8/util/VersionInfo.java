/*
 * Parses a dotted version string into up to four integer parts and compares versions part by part,
 * most significant first. A version whose four parts are all zero carries no version information,
 * and each comparison treats such an argument specially: greater-than returns true against it,
 * while equal and less-than return false. isSupported builds on these checks to test a version
 * against a lower and an upper bound, where an all-zero bound leaves that side open.
 */
package psft.pt8.util;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class VersionInfo implements BrowserCheckerConstants
{
	private String versionString = null;
	private int major = 0;
	private int minor = 0;
	private int releaseNum = 0;
	private int buildNum = 0;
	/**
	 * Backs both isProvided and isVersionInfo; it is true when at least one part is non-zero.
	 */
	private boolean bVersionInfo = false;

	public VersionInfo(String version)
	{
		versionString = version;
		// Tokens are read in order, and a fifth or later token is ignored. A non-numeric token
		// makes Integer.valueOf throw NumberFormatException out of the constructor.
		StringTokenizer vt = new StringTokenizer(version, ".");

		// Parsing stops at the first missing token and leaves the remaining parts at 0; for
		// example, "3.0.3" gives build 0.
		try
		{
			setMajor(vt.nextToken());
			setMinor(vt.nextToken());
			setReleaseNum(vt.nextToken());
			setBuildNum(vt.nextToken());
		}
		catch (NoSuchElementException e)
		{}

		// The flag is recomputed from all four parts because the setters can only raise it. For
		// example, "0" yields not provided and "7.0" yields provided.
		if( (getMajor() == 0) && (getMinor() == 0) &&
				(getReleaseNum() == 0) && (getBuildNum() == 0) )
			setProvided(false);
		else
			setProvided(true);
	}

	public boolean isProvided()
	{
		return bVersionInfo;
	}

	public void setProvided(boolean flag)
	{
		bVersionInfo = flag;
	}

	public String getVersion()
	{
		return versionString;
	}

	public void setMajor(String major)
	{
		// Each setter sets the flag on a non-zero value but never clears it, so setting a part
		// back to 0 leaves the flag unchanged.
		this.major = Integer.valueOf(major).intValue();

		if( this.major != 0 )
			setProvided(true);
	}

	public int getMajor()
	{
		return major;
	}

	public void setMinor(String minor)
	{
		this.minor = Integer.valueOf(minor).intValue();

		if( this.minor != 0 )
			setProvided(true);
	}

	public int getMinor()
	{
		return minor;
	}

	public void setReleaseNum(String releaseNum)
	{
		this.releaseNum = Integer.valueOf(releaseNum).intValue();

		if( this.releaseNum != 0 )
			setProvided(true);
	}

	public int getReleaseNum()
	{
		return releaseNum;
	}

	public void setBuildNum(String buildNum)
	{
		this.buildNum = Integer.valueOf(buildNum).intValue();

		if( this.buildNum != 0 )
			setProvided(true);
	}

	public int getBuildNum()
	{
		return buildNum;
	}

	public boolean isVersionInfo()
	{
		return bVersionInfo;
	}

	public boolean isGreaterThen(VersionInfo version)
	{
		// An argument without version information ranks below every version, even an all-zero one.
		if( !version.isVersionInfo() )
			return true;

		boolean bIsGreater = false;

		if( getMajor() > version.getMajor() )
		{
			bIsGreater = true;
		}
		else if( getMajor() == version.getMajor() )
		{
			if( getMinor() > version.getMinor() )
			{
				bIsGreater = true;
			}
			else if( getMinor() ==  version.getMinor() )
			{
				if( getReleaseNum() > version.getReleaseNum() )
				{
					bIsGreater = true;
				}
				else if( getReleaseNum() == version.getReleaseNum() )
				{
					if( getBuildNum() > version.getBuildNum() )
						bIsGreater = true;
					else
						bIsGreater = false;
				}
			}
		}

		return bIsGreater;
	}

	public boolean isEqual(VersionInfo version)
	{
		// So two all-zero versions are never equal.
		if( !version.isVersionInfo() )
			return false;

		boolean bIsEqual = false;

		if( (getMajor() == version.getMajor()) &&
				(getMinor() == version.getMinor()) &&
				(getReleaseNum() == version.getReleaseNum()) &&
				(getBuildNum() == version.getBuildNum()))
			bIsEqual = true;

		return bIsEqual;
	}

	public boolean isLessThen(VersionInfo version)
	{
		if( !version.isVersionInfo() )
			return false;

		boolean bLessThen = false;

		// Only the argument's flag is checked. An all-zero receiver compared with 7.0 is neither
		// greater nor equal, so it counts as less.
		if( !isGreaterThen(version) && !isEqual(version) )
			bLessThen = true;
		else
			bLessThen = false;

		return bLessThen;
	}

	// For a version to be suported then this version
	// must be greater or equal to min or min should has
	// not version information and it must less than
	// max or max should have no version information
	public boolean isSupported(VersionInfo min, VersionInfo max)
	{
		boolean bSupported = false;

		// Traced from main: 6.0 fails against min 7.0. At 7.0 it equals min, and max "0" carries
		// no information, so it passes. Once min and max are both 6.0, 7.0 is neither below nor
		// equal to max, so it fails.
		if( (isGreaterThen(min) || isEqual(min) || !min.isVersionInfo()) &&
				(isLessThen(max) || isEqual(max) || !max.isVersionInfo()))
			bSupported = true;

		return bSupported;
	}

	public static void main(String args[])
	{
		// Prints the parsed parts of sample strings and the results of the comparisons, for
		// checking by eye.
		VersionInfo versionInfo = null;
		versionInfo = new VersionInfo("7.0");
		System.out.println("Version 7.0 = " + versionInfo.getVersion() +
				" major = " + versionInfo.getMajor() +
				" minor = " + versionInfo.getMinor() +
				" release = " + versionInfo.getReleaseNum() +
				" build = " + versionInfo.getBuildNum());

		versionInfo = new VersionInfo("3.0.3");
		System.out.println("Version 3.0.3 = " + versionInfo.getVersion() +
				" major = " + versionInfo.getMajor() +
				" minor = " + versionInfo.getMinor() +
				" release = " + versionInfo.getReleaseNum() +
				" build = " + versionInfo.getBuildNum());

		versionInfo = new VersionInfo("2.0.0.9");
		System.out.println("Version 2.0.0.9 = " + versionInfo.getVersion() +
				" major = " + versionInfo.getMajor() +
				" minor = " + versionInfo.getMinor() +
				" release = " + versionInfo.getReleaseNum() +
				" build = " + versionInfo.getBuildNum());


		// Test supported, less than, equal, greater than
		VersionInfo versionIE = new VersionInfo("6.0");
		VersionInfo versionMinIE = new VersionInfo("7.0");
		VersionInfo versionMaxIE = new VersionInfo("0");
		System.out.println("IE 6.0 [less than IE 7.0] " + versionIE.isLessThen(versionMinIE));
		System.out.println("IE 6.0 [equals IE 7.0] " + versionIE.isEqual(versionMinIE));
		System.out.println("IE 6.0 [greater IE 7.0] " + versionIE.isGreaterThen(versionMinIE));
		System.out.println("IE 6.0 [Not supported] " + versionIE.isSupported(versionMinIE, versionMaxIE));
		versionIE.setMajor("7");
		System.out.println("IE 7.0 [supported] " + versionIE.isSupported(versionMinIE, versionMaxIE));
		versionMinIE.setMajor("6");
		versionMaxIE.setMajor("6");
		System.out.println("IE 7.0 [not supported] " + versionIE.isSupported(versionMinIE, versionMaxIE));

		VersionInfo versionFF = new VersionInfo("3.0.0.9");
		VersionInfo versionMinFF= new VersionInfo("2.0.0.9");
		VersionInfo versionMaxFF = new VersionInfo("0");
		System.out.println("FF 3.0.0.9 [supported] " + versionFF.isSupported(versionMinFF, versionMaxFF));

	}
}
