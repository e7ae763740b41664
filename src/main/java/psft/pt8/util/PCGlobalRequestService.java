/*
 * Turns an incoming HTTP request into a sequence of named write streams for a request/reply
 * service, and moves global state blobs between this service's streams and a JBStatusBlockList.
 * serializeRequestObject writes scalar request fields, then cookies, headers, parameters and an
 * optional posted body, each in its own stream committed to the parent. serializePCGlobals copies
 * the non-empty PcmGlobals and PcmObjects blobs out; deserializePCGlobals fills them back from the
 * reply, along with an optional language code and optional user context. overWriteStateNum is a
 * one-shot value consumed during parameter serialization, and bUserSwitched records what
 * deserialization found.
 */
package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;

import psft.pt8.adapter.IPSReadCookieAdapter;
import psft.pt8.adapter.IPSRequestAdapter;
import psft.pt8.gen.BuildConstants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public abstract class PCGlobalRequestService extends NetReqRepSvc implements
		BuildConstants {

	protected NetSession session;
	/**
	 * Source and target of the PcmGlobals, PcmObjects and LangCd blocks; serializePCGlobals and
	 * deserializePCGlobals dereference it, so they need the first constructor.
	 */
	protected JBStatusBlockList m_listGlobalBlocks = null;
	/**
	 * Supplies the request that serializeRequestObject reads and the user id compared after
	 * context deserialization.
	 */
	protected ICRequestInfo jbRequest = null;

	protected String charSet = "UTF-8";
	protected String redirectURL = "";
	protected String contentType = "text/html"; // default content type
	/**
	 * Set true only when deserialized user context leaves the session with an operator id
	 * different from the request's user id.
	 */
	protected boolean bUserSwitched = false;
	/**
	 * -1 means no override pending; any other value replaces a 9000000 ICStateNum once, then
	 * reverts to -1.
	 */
	protected int overWriteStateNum = -1;
	private Logger logger = Logger.getLogger();

	/**
	 * Constructor
	 * 
	 * @param sess
	 *            the session object
	 * @param jbRequest
	 *            the request context
	 * @param listGlobalBlocks
	 *            the global status block list
	 * @param handlerFunction
	 *            the function to be called
	 * @param perf
	 *            the IPSPerf obj
	 * @param perfenv
	 *            the useful environment info for perf
	 * @throws IOException
	 */
	public PCGlobalRequestService(NetSession sess, ICRequestInfo jbRequest,
			JBStatusBlockList listGlobalBlocks, String handlerFunction,
			IPSPerf perf, PIAPerfEnv perfenv) throws IOException {
		super(sess, handlerFunction);

		this.session = sess;
		m_listGlobalBlocks = listGlobalBlocks;
		this.jbRequest = jbRequest;
		this.setPSPerf(perf);
		this.setPSPerfEnv(perfenv);
	}

	/**
	 * This form leaves session, m_listGlobalBlocks and jbRequest null, so serializeRequestObject
	 * and both global-block methods throw NullPointerException on an instance built this way.
	 */
	public PCGlobalRequestService(NetSession sess, String handlerFunction,
			IPSPerf perf, PIAPerfEnv perfenv) throws IOException {
		super(sess, handlerFunction);
		this.setPSPerf(perf);
		this.setPSPerfEnv(perfenv);
	}

	/**
	 * Takes effect on the next serializeParameters that sees ICStateNum equal to 9000000, and only
	 * once.
	 */
	public void setOverWriteStateNum(int stateNum) {
		overWriteStateNum = stateNum;
	}

	protected void serializeRequestObject() throws IOException {

		WriteStream str = null;

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Entering serializeRequestObject", 1);
		}

		// Every stream below is built from this adapter; string fields pass through ConvertNull so
		// a missing value is written as "" and the reader always finds a string.
		IPSRequestAdapter request = jbRequest.getRequestObj();

		if (Logger.isLoggable(PSLevel.FINER)) {
			StringBuffer msg = new StringBuffer("got request - ");
			msg.append("method: ").append(request.getMethod());
			msg.append(", protocol: ").append(request.getProtocol());
			msg.append(", query string:").append(request.getQueryString());
			msg.append(", requestURI: ").append(request.getRequestURI());
			logger.finer(msg.toString(), 1);
		}

		str = createWriteStream("HTTPMethod", 32);
		str.putString(ConvertNull(request.getMethod()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized Http method", 1);
		}

		str = createWriteStream("Protocol", 32);
		str.putString(ConvertNull(request.getProtocol()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized protocol", 1);
		}

		str = createWriteStream("Scheme", 32);
		str.putString(ConvertNull(request.getScheme()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized scheme", 1);
		}

		str = createWriteStream("ServerName", 128);
		str.putString(ConvertNull(request.getServerName()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized ServerName", 1);
		}

		str = createWriteStream("ServerPort", 32);
		// The port is written with putInt, not as text, unlike the other scalar fields.
		str.putInt(request.getServerPort());
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized Port", 1);
		}

		str = createWriteStream("RequestURI", 128);
		str.putString(ConvertNull(request.getRequestURI()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized RequestURI", 1);
		}

		str = createWriteStream("PathInfo", 128);
		str.putString(ConvertNull(request.getPathInfo()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized PathInfo", 1);
		}

		str = createWriteStream("QueryString", 1024);
		str.putString(ConvertNull(request.getQueryString()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized QueryString", 1);
		}

		str = createWriteStream("FullURI", 256);
		str.putString(ConvertNull(request.getFullURI()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized FullURI", 1);
		}

		str = createWriteStream("PortalURI", 256);
		str.putString(ConvertNull(request.getPortalURI()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized PortalURI", 1);
		}

		str = createWriteStream("ContentURI", 256);
		str.putString(ConvertNull(request.getContentURI()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized ContentURI", 1);
		}

		str = createWriteStream("CharSet", 64);
		str.putString(ConvertNull(request.getCharSet()));
		str.commitToParent();

		str = createWriteStream("DefaultContentType", 64);
		str.putString(ConvertNull(ConvertNull(request.getDefaultContentType())));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized DefaultContentType", 1);
		}

		str = createWriteStream("RemoteHost", 128);
		str.putString(ConvertNull(request.getRemoteHost()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized RemoeHost", 1);
		}

		str = createWriteStream("RemoteAddr", 64);
		str.putString(ConvertNull(request.getRemoteAddr()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized RemoteAddr", 1);
		}

		str = createWriteStream("AUTH_TYPE", 64);
		str.putString(ConvertNull(request.getAuthType()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized AUTH_TYPE", 1);
		}

		str = createWriteStream("REMOTE_USER", 64);
		str.putString(ConvertNull(request.getRemoteUser()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized REMOTE_USER", 1);
		}

		str = createWriteStream("SCRIPT_NAME", 64);
		str.putString(ConvertNull(request.getServletPath()));
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized SCRIPT_NAME", 1);
		}

		// Cookies, headers and parameters each use a count-prefixed layout written by the helpers
		// below.
		str = createWriteStream("Cookies", 2048);
		serializeCookies(str, request);
		str.commitToParent();

		str = createWriteStream("Headers", 4096);
		serializeHeaders(str, request);
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized Headers", 1);
		}

		str = createWriteStream("Parameters", 4096);
		serializeParameters(str, request);
		str.commitToParent();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Serialized Parameters", 1);
		}

		// A length of -1 marks no posted body; then no PostedDataBin stream is written at all, so
		// a reader must treat it as optional.
		if (request.getPostDataLen() != -1) {
			str = createWriteStream("PostedDataBin",
					request.getPostDataLen() + 32);
			str.putBin(request.getPostDataBin());
			str.commitToParent();

			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("PostedDataBin", 1);
			}
		}

	}

	/**
	 * Layout is an int count followed by name/value string pairs, standard headers first and extra
	 * headers after them; the count is the enumerated header names plus extraHeaderCount.
	 */
	private void serializeHeaders(WriteStream str, IPSRequestAdapter request)
			throws IOException {

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Entering serializeHeaders", 1);
		}

		Enumeration eNames;
		String sName = "";
		String sValue = "";
		int nNames = 0;

		// This first pass only counts, because the count has to be written before any pair; the
		// enumeration is consumed, hence the fresh getHeaderNames call below.
		for (eNames = request.getHeaderNames(); eNames.hasMoreElements(); eNames
				.nextElement())
			nNames++;

		nNames += request.extraHeaderCount();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer(new StringBuffer().append("Header count: ").append(
					nNames).toString(), 1);
		}

		str.putInt(nNames);
		int nTemp = 0;
		for (eNames = request.getHeaderNames(); eNames.hasMoreElements();) {
			nTemp++;
			sName = (String) eNames.nextElement();

			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer(new StringBuffer().append("adding header: ")
						.append(sName).toString(), 1);
			}

			str.putString(sName);
			str.putString(ConvertNull(request.getHeader(sName)));
		}

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer(new StringBuffer().append("Headers serialized: ")
					.append(nTemp).toString(), 1);
		}

		// nNames is reused here for the extra-header count alone; extra pairs are read by index.
		nNames = request.extraHeaderCount();

		if (nNames > 0) {
			for (int i = 0; i < nNames; i++) {
				sName = request.getExtraHeaderName(i);
				sValue = request.getExtraHeader(i);

				if (Logger.isLoggable(PSLevel.FINER)) {
					logger
							.finer(new StringBuffer().append("Adding header: ")
									.append(sName).append(sValue).toString(), 1);
				}

				if (sName != null) {
					str.putString(sName);
					str.putString(ConvertNull(sValue));
				}
			}
		}
	}

	/**
	 * Layout is an int parameter count, then per parameter its name, an int value count and that
	 * many value strings.
	 */
	private void serializeParameters(WriteStream str, IPSRequestAdapter request)
			throws IOException {

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Entering serializeParameters", 1);
		}

		Enumeration eParams;
		String sName = "";
		int nParams = 0;

		for (eParams = request.getParameterNames(); eParams.hasMoreElements(); eParams
				.nextElement())
			nParams++;

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer(new StringBuffer().append("Parameter count: ").append(
					nParams).toString(), 1);
		}

		str.putInt(nParams);
		// The counting pass consumed the first enumeration, so a fresh one is fetched.
		for (eParams = request.getParameterNames(); eParams.hasMoreElements();) {
			sName = (String) eParams.nextElement();

			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer(new StringBuffer().append("adding parameter: ")
						.append(sName).toString(), 1);
			}

			str.putString(sName);
			String[] sarValues = request.getParameterValues(sName);
			int nValueCount = sarValues.length;

			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer(new StringBuffer().append(
						"parameter value count: ").append(nValueCount)
						.toString(), 1);
			}

			// Example: with overWriteStateNum 5 and ICStateNum=9000000 the stream gets
			// "ICStateNum", 1, "5" and the override resets; a non-numeric or empty value throws,
			// is caught and logged at FINE, and the original values are written unchanged.
			try {
				// Replace the placeholder state number with the overriding one
				if ("ICStateNum".equals(sName)) {
					String icStateNum = sarValues[0];
					int nStateNum = Integer.parseInt(icStateNum);
					if (nStateNum == 9000000 && overWriteStateNum != -1) {

						nValueCount = 1;
						sarValues = new String[1];
						sarValues[0] = new Integer(overWriteStateNum)
								.toString();
						overWriteStateNum = -1;
					}
				}
			} catch (Exception e) {
				if (Logger.isLoggable(PSLevel.FINE)) {
					logger.fine(e.getMessage(), 1);
				}
			}

			// Written after the possible replacement so the count always matches the values that
			// follow.
			str.putInt(nValueCount);
			for (int i = 0; i < nValueCount; i++) {
				str.putString(ConvertNull(sarValues[i]));
			}

		}

	}

	/**
	 * Layout is an int cookie count, then name/value pairs; getCookies is called twice because the
	 * counting pass consumes the first enumeration, and every element must be an
	 * IPSReadCookieAdapter.
	 */
	private void serializeCookies(WriteStream str, IPSRequestAdapter request)
			throws IOException {

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("Entering serializeCookies", 1);
		}

		Enumeration eCookies = request.getCookies();

		String sName = "";
		int nNames = 0;
		int nCookies = 0;
		for (; eCookies.hasMoreElements(); eCookies.nextElement())
			nCookies++;

		str.putInt(nCookies);
		eCookies = request.getCookies();

		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer(new StringBuffer().append("Cookie count:").append(
					nCookies).toString(), 1);
		}

		for (; eCookies.hasMoreElements();) {
			IPSReadCookieAdapter cookie = (IPSReadCookieAdapter) eCookies
					.nextElement();

			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer(new StringBuffer().append("adding cookie: ")
						.append(cookie.getName()).toString(), 1);
			}

			str.putString(ConvertNull(cookie.getName()));
			str.putString(ConvertNull(cookie.getValue()));

			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer(new StringBuffer().append("cookie value length: ").append(
						ConvertNull(cookie.getValue()).length()).toString(), 1);
			}

		}

	}

	public void serializePCGlobals() throws IOException {

		// Both blocks must exist in the list; blob 1 of each is the one deserializePCGlobals later
		// fills, and an empty blob produces no stream.
		JBStatusBlock sbkGlobals = m_listGlobalBlocks
				.getStatusBlock("PcmGlobals");
		JBStatusBlock sbkObjects = m_listGlobalBlocks
				.getStatusBlock("PcmObjects");
		JBStateBlob sbGlobals = sbkGlobals.getStateBlob(1);
		JBStateBlob sbObjects = sbkObjects.getStateBlob(1);
		if (!sbGlobals.isEmpty()) {
			WriteStream streamPCGlobals = createWriteStream("PcmGlobals", 0);
			streamPCGlobals.appendFragment(sbGlobals.getData(), false);
			streamPCGlobals.commitToParent();
		}

		if (!sbObjects.isEmpty()) {
			WriteStream streamPCObjects = createWriteStream("PcmObjects", 0);
			streamPCObjects.appendFragment(sbObjects.getData(), false);
			streamPCObjects.commitToParent();
		}

	}

	/*
	 * Description: Deserializes the contents of the pcm global, pcm object
	 * and language blocks and the user context delta @param none
	 * 
	 * @throws IOException
	 */
	public void deserializePCGlobals() throws IOException {

		// PcmGlobals and PcmObjects are required: a failure from getFirstStream for either is not
		// caught, so it leaves the method before the language and user-context steps run.
		JBStatusBlock sbkGlobals = m_listGlobalBlocks
				.getStatusBlock("PcmGlobals");
		JBStatusBlock sbkObjects = m_listGlobalBlocks
				.getStatusBlock("PcmObjects");
		JBStatusBlock sbkLangCd = m_listGlobalBlocks.getStatusBlock("LangCd");

		JBStateBlob sbGlobals = sbkGlobals.getStateBlob(1);
		JBStateBlob sbObjects = sbkObjects.getStateBlob(1);
		JBStateBlob sbLangCd = sbkLangCd.getStateBlob(1);

		ReadStream streamPCGlobals = getFirstStream("PcmGlobals");
		sbGlobals.setData(streamPCGlobals.getStream());

		ReadStream streamPCObjects = getFirstStream("PcmObjects");
		sbObjects.setData(streamPCObjects.getStream());

		// The language stream is optional
		try {
			// An EOFException means the reply carried no language code, and sbLangCd keeps its
			// previous data.
			ReadStream streamLangCd = getFirstStream("LangCd");
			sbLangCd.setLangData(streamLangCd.getString());
		} catch (EOFException eof) {
		}

		/*
		 * Push the context of the original request into the session so that
		 * deserializing user context has the proper authentication request
		 * info. Restore the original request info after deserializing user
		 * context.
		 */
		ICRequestInfo origNetSessionRequestInfo = null;
		boolean bRequestInfoSwapped = false;
		// The request info is swapped in only after the CTX stream is found. When CTX is missing,
		// nothing was swapped, so the session's current request info is left as it is.
		try {
			ReadStream userCtxStream = getFirstStream("CTX");

			// setCurrentRequestInfo returns the previous request info, kept so the finally block
			// can put it back.
			origNetSessionRequestInfo = getSession().setCurrentRequestInfo(
					jbRequest);
			bRequestInfoSwapped = true;

			// Deserialize user context info
			getSession().deserializeUserContextDelta(userCtxStream);

			// A different operator id after the context update means the reply switched the user.
			// The comparison ignores case. A direct connect has no request, so no request user.
			if (jbRequest != null && !session.getOprId().equalsIgnoreCase(jbRequest.getUserId())) {
				bUserSwitched = true;
			}
		} catch (EOFException e) {
			// A reply without user context cannot switch the user, so the flag is cleared.
			bUserSwitched = false;
		} finally {
			// Restore the original NetSessionRequestInfo
			if (bRequestInfoSwapped) {
				// Runs on success, on a missing CTX after the swap, and on any other IOException
				// from deserialization, so the session never keeps this request's info.
				getSession().setCurrentRequestInfo(origNetSessionRequestInfo);
			}
		}
	} // End-deserializePCGlobals

	/**
	 * Maps null to "" and returns any other string unchanged, e.g. a null query string is written
	 * as "".
	 */
	protected String ConvertNull(String s) {
		return (s != null) ? s : "";
	}

}
