package psft.pt8.virusscan.provider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import psft.pt8.virusscan.ICAPClient;
import psft.pt8.virusscan.ProviderConfiguration;
import psft.pt8.virusscan.VirusScanProviderManager;
import psft.pt8.virusscan.VirusScanResult;

/**
 * Class GenericVirusScanProviderImpl provides Connection utilities to ICAP based
 * scan servers.
 * 
 * 
 */
public class GenericVirusScanProviderImpl extends ICAPClient {

	/**
	 * Method in VirusScanProvider
	 * @param pConfig
	 * 
	 */
	@Override
	public void init(ProviderConfiguration pConfig) {
		// Every override only delegates to ICAPClient, so the scan behaviour is the same as the
		// parent's.
		super.init(pConfig);
	}

	/**
	 * Method in VirusScanProvicer
	 * @param file
	 * 
	 */
	@Override
	public void scanFile(File file) {
		super.scanFile ( file );
	}

	/**
	 * Method in VirusScanProvicer
	 * @param in
	 * @param out
	 * 
	 */
	@Override
	public void scanStream(InputStream in, String inputFileName,
			OutputStream out, String outputFileName) {
		super.scanStream ( in , inputFileName , out , outputFileName );
	}

	/**
	 * Method in VirusScanProicer
	 * @return Result of the Virus result
	 * 
	 */
	@Override
	public VirusScanResult getResult() {
		return super.getResult();
	}

	/**
	 * Scans one fixed local file through the provider manager and prints the result, as a quick
	 * connection check.
	 */
	public static void main(String[] args) {
		VirusScanProviderManager aProviderManager = VirusScanProviderManager
				.getProviderManager();
		aProviderManager.initialize();
		System.out.println("Can connect = "
				+ aProviderManager.scanFile(
						new File("c:\\scan-test.log")).getResult().toString());
	
	}

}
