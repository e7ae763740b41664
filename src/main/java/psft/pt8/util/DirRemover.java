/*
 * All removal happens inside the constructor; the object keeps no state afterwards.
 */
package psft.pt8.util;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class DirRemover {
	/**
	 * Deletes the entries of the given directory that were last modified
	 * more than a day ago, together with the files directly inside them.
	 */
	public DirRemover (String dir) throws IOException {
        File f;
        File base = new File(dir);
        String[] dirlist = base.list();
        // list returns null when the path does not exist or is not a directory, and nothing is
        // deleted then.
        if (dirlist == null) {
        	return;
        }
        int dircount = dirlist.length;
        long checktime;
        Date rightnow = new Date();
        Date olddate;
        Calendar rightNow = Calendar.getInstance();
        Calendar fileTime = Calendar.getInstance();

        for (int i = 0 ; i < dircount ; i++) {
        	f =  new File(dir + File.separator + dirlist[i]);
        	if (f != null) {
                checktime = f.lastModified();
                olddate = new Date(checktime);
                fileTime.setTime(olddate);
                // An entry last modified at 10:00 on one day becomes eligible once the current
                // time passes 10:00 the next day. rightNow is captured once, before the loop.
                fileTime.add(Calendar.DAY_OF_YEAR, 1);
                if (rightNow.after(fileTime)) {
                	String[] subdirlist = f.list();
                	if (subdirlist == null||subdirlist.length == 0) {
                		// fall down and delete dir
                	} else {
                		// Only direct children are deleted. A child directory that still has
                		// contents is not removed, so f stays as well. The results of delete are
                		// not checked. For a plain file, list returns null and the code goes
                		// straight to f.delete.
                		for (int j = 0 ; j < subdirlist.length ; j++) {
                        	File dead = new File(dir + File.separator+ dirlist[i] + File.separator + subdirlist[j]);
                        	if (dead != null) dead.delete();
                        }
                	}
                	f.delete();
                }
        	}
        }
	}
}
