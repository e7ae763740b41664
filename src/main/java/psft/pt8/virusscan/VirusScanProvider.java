/*
 * Scan engine contract: the manager calls init, then scanFile or scanStream, then reads getResult.
 */
package psft.pt8.virusscan;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public   interface VirusScanProvider
{
	void init(ProviderConfiguration config);
	void scanFile(File file);
	void scanStream(InputStream in, String inputFileName, OutputStream out, String outFile);
	VirusScanResult getResult();
}
