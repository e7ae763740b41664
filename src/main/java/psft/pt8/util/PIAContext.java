/*
 * Keeps one shared PIA context for the process, handed out by getPIAContext, and sets it up in
 * stages. init0 stores the servlet context from a ServletConfig, and init1 runs init0 before
 * marking itself done. init2 turns a keystore's root certificates into X509 objects. It then
 * builds an SSLContext that trusts them through RootCaChainVerifier, and a
 * DisconnectedKeyStoreImpl over the same list. The getters return null until the matching stage
 * has run, and every log overload ends in doLog, which reuses one Logger per source class.
 */
package psft.pt8.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import psft.pt8.keystore.KeyStore;
import psft.pt8.keystore.X509CertificateCollection;
import psft.pt8.pshttp.DisconnectedKeyStoreImpl;
import psft.pt8.pshttp.PSKeyStore;
import psft.pt8.pshttp.RootCaChainVerifier;

public class PIAContext {
	private static PIAContext onlyOneContext = null;
	/**
	 * Each flag makes its stage run at most once, so later calls with other arguments are ignored.
	 */
	private boolean initialized0 = false, initialized1 = false,
			initialized2 = false;

	protected ServletContext servletContext = null;
	/**
	 * Static cache from source class name to Logger, read and filled only inside
	 * synchronized(this) in doLog.
	 */
	protected static Map loggers = new HashMap();
	protected SSLContext sslContext = null;
	private PSKeyStore pskeystore = null;

	private PIAContext() {
	}

	/**
	 * Synchronized on the class so that two threads racing here cannot create two instances.
	 */
	public synchronized static PIAContext getPIAContext() {
		if (onlyOneContext != null) {
			return onlyOneContext;
		}
		onlyOneContext = new PIAContext();
		return onlyOneContext;
	}

	public synchronized void init0(ServletConfig config) {
		if (initialized0)
			return;
		initialized0 = true;
		this.servletContext = config.getServletContext();
	}

	public synchronized void init1(ServletConfig config) {
		// Runs init0 first, so the servlet context is stored even when a caller only ever invokes
		// init1.
		init0(config);
		if (initialized1)
			return;

		initialized1 = true;
	}

	public synchronized void init2(KeyStore ks) {
		// A null keystore returns without setting initialized2, so a later call with a real
		// keystore still does the work.
		if (initialized2 || ks == null)
			return;

		// certificate
		Vector a_certs = new Vector();
		if (ks != null) {
			X509CertificateCollection certs = null;
			certs = ks.getRootCertificates();

			if (certs == null) {
				log("GetRootCertificates returned NULL");
			} else {
				CertificateFactory cf = null;
				try {
					cf = CertificateFactory.getInstance("X509");

					// A certificate that fails to parse is logged and skipped, so a_certs can hold
					// fewer entries than certs.getCount().
					for (int i = 0; i < certs.getCount(); i++) {
						try {
							X509Certificate c = (X509Certificate) cf
									.generateCertificate(new ByteArrayInputStream(certs
											.getCertificates()[i].getRaw()));

							a_certs.add(c);
						} catch (CertificateException e) {
							log(e, "Failed to read certs");
						}
					}
				} catch (CertificateException e) {
					log(e, "Failed to load certificate factory");
				}
			}
		}

		// Runs even when no certificate was loaded, in which case the verifier and the key store
		// get an empty list.
		try {
			this.sslContext = SSLContext.getInstance("SSL");
			TrustManager[] trustManager = new TrustManager[1];
			trustManager[0] = new RootCaChainVerifier(a_certs);
			// Null key managers mean no client certificate is offered, and a null SecureRandom
			// lets the provider pick its default.
			this.sslContext.init(null, trustManager, null);
			this.pskeystore = new DisconnectedKeyStoreImpl(a_certs);
		} catch (Exception e) {
			log(e, "Failed to initialize SSL context");
		}

		// Set even when the try above failed. sslContext may then hold a context whose init threw,
		// and pskeystore may still be null.
		initialized2 = true;

	}

	public SSLContext getSSLContext() {
		return sslContext;
	}

	public PSKeyStore getKeyStore() {
		return pskeystore;
	}

	/**
	 * This overload and the Exception and Throwable ones log at SEVERE through doLog(String,
	 * Throwable).
	 */
	public void log(String msg){
		doLog(msg, null);
	}
	
	public void log(String msg, Level level){
		doLog(level, msg, null);
	}	
	
	public void log(Exception e, String msg){
		doLog(msg, e);
	}
	public void log(String msg, Throwable t){
		doLog(msg, t);		
	}

	// logs through java.util.logging, attributing the record to the caller
	protected void doLog(String msg, Throwable t){
		doLog(Level.SEVERE, msg, t);
	}
	protected void doLog(Level level, String msg, Throwable t){
		String sourceClass = "psft.pt8.util.PIAContext";
		String sourceMethod = "log";
		// Index 2 is the frame two calls above this method. If the stack is shorter or
		// unavailable, the defaults above stay.
		StackTraceElement[] elements =  new Throwable().getStackTrace();
		if(elements != null && (elements.length > 2)){
			sourceClass = elements[2].getClassName();
			sourceMethod = elements[2].getMethodName();
		}
		
		Logger logger;
		// The lock makes the get-then-put on the shared HashMap atomic, so concurrent callers
		// don't corrupt it.
		synchronized(this){
			logger = (Logger)(loggers.get(sourceClass));
			if(logger == null){
				logger = Logger.getLogger(sourceClass);
				loggers.put(sourceClass, logger);
			}
		}
		
		// The source class and method are set explicitly, so handlers show these values rather
		// than inferring their own.
		LogRecord lr = new LogRecord(level, msg);
		lr.setSourceClassName(sourceClass);
		lr.setSourceMethodName(sourceMethod);
		if(t != null){
			lr.setThrown(t);
		}
		logger.log(lr);
	}
	public ServletContext getServletContext() {
		return this.servletContext;
	}

} // END PIAContext class
