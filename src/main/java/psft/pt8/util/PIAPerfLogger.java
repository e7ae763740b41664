/*
 * Implements IPSPerfLogger by writing to the servlet context's log. log always writes, while trace
 * writes only while the tracing flag is on. The flag is false unless set through the two-argument
 * constructor or setTracing.
 */
package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerfLogger;

import javax.servlet.ServletContext;

public class PIAPerfLogger implements IPSPerfLogger {
	private boolean m_bTracing = false;
	ServletContext m_ctx = null;
	
	public PIAPerfLogger(ServletContext ctx) {
		m_ctx = ctx;
	}

	public PIAPerfLogger(ServletContext ctx, boolean bTracing) {
		this(ctx);
		m_bTracing = bTracing;
	}
	
	public void log(String msg) {
		m_ctx.log(msg);
	}
	public void log(String msg, Exception e) {
		m_ctx.log(msg,e);
	}
	
	public void trace(String msg) {
		if(isTracing()) {
			m_ctx.log(msg);
		}
	}
	public boolean isTracing() {
		return m_bTracing;
	}
	
	public void setTracing(boolean bTracing) {
		m_bTracing = bTracing;
	}
}
