package psft.pt8.util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TheCleaner extends Thread{

	private static int dirCount = 0;
	private static int fileCount = 0;

	public TheCleaner(){}

	public void freeResources(String absoluteDirPath) {
		// The == tests compare references, so only the interned empty literal or null returns
		// early here.
		if (absoluteDirPath == ""||absoluteDirPath == null)
			return;
		else{
			File delDir = new File(absoluteDirPath);
			// Deletes depth-first: a subdirectory's contents are removed before the directory
			// itself, since File.delete() fails on a non-empty directory.
			String dirContents[] =  delDir.list();
				for(int i=0;i<dirContents.length;i++){
					File tmpDirectory = new File(absoluteDirPath+File.separator+dirContents[i]);
					if(tmpDirectory.isDirectory()){
						freeResources(tmpDirectory.getAbsolutePath());
						tmpDirectory.delete();
						// The counts are static and never reset, so they add up across every run
						// in the process.
						dirCount = dirCount + 1;
					}
					else if(tmpDirectory.isFile()){
						tmpDirectory.delete();
						fileCount = fileCount + 1;
					}
				}
		}
	}

	/*
	 * To fix the mixed slashes for UNIX / WINDOWS compatibility
	 */
	private String normalizePath(String origPath){
		String p_backSlsh = "\\",p_forwardSlsh = "/";
		StringBuilder sb = new StringBuilder(origPath);
		Pattern p = null;
		Matcher mat = null;
		boolean b = false;
		// Replace all Back Slashes with OS Specific Separators
        p =  Pattern.compile(p_backSlsh, Pattern.LITERAL);
        mat = p.matcher(origPath);
        b = false;
        // Each match replaces exactly one character, so the offsets found in origPath stay valid
        // inside sb.
        while (b = mat.find()) {
            sb.replace(mat.start(), mat.start() + 1, File.separator);
        }
        // Replace all Forward Slashes with OS Specific Separators
        mat.reset();
        p = Pattern.compile(p_forwardSlsh, Pattern.LITERAL);
        mat = p.matcher(sb.toString());
        b = false;
        while (b = mat.find()) {
            sb.replace(mat.start(), mat.start() + 1, File.separator);
        }
        return sb.toString();
	}

	public void run() {
		System.out.println("**** Cleaner thread started Removing Temp Files From Webserver *****");

		HashSet installedSites = (HashSet)FileRemover.getInstalledSites();
                HashMap siteCleanUpMap = (HashMap)FileRemover.getSiteCleanUpMap();

                // Iterate through all the installed sites and clean up
                Iterator iter = installedSites.iterator();
		while (iter.hasNext()){
                    String site = (String)iter.next();
                    String siteCleanupDir =  (String)siteCleanUpMap.get(site);
                    try{

			/*
			 * Build the expected temp directory from the part of the
			 * config dir before WEB-INF: <root><site>psft/tmp/
			 */
                        String configDir = FileRemover.getConfigDir();
			// The expected temp directory is the part of the config dir before the last "WEB-INF"
			// (minus one separator character) plus the site name and psft/tmp/.
			int pos = FileRemover.getConfigDir().lastIndexOf("WEB-INF");
			String configDir_v1 = configDir.substring(0,pos-1);
			StringBuilder sb = new StringBuilder(configDir_v1);
			// Append site info
			sb.append(site);
			sb.append("psft").append(File.separator).append("tmp").append(File.separator);

			System.out.println("configDir " + sb.toString());

					// If the path is valid one else bail out
					if(normalizePath(siteCleanupDir).compareTo(normalizePath(sb.toString())) == 0){
						File delDir = new File( normalizePath(siteCleanupDir));
						delDir.mkdir();
						delDir.deleteOnExit();
						if(delDir.isDirectory()){
							if(delDir.list().length !=0){
								System.out.println("Directory Cleaning in progress...Please wait...");
								freeResources( normalizePath(sb.toString()));
								System.out.println("Total Directories Deleted :" + dirCount);
								System.out.println("Total Files Deleted :      " + fileCount);
				}
			}

					}
						else{
							// The cleanup directory doesn't match the expected temp directory
							System.out.println("*** Cleanup Directory may be invalid, Please check for orphaned temp file ***");
							}

			}catch(Exception ee){ee.printStackTrace();}
		} // while

 	}

 }
