package psft.pt8.wl;

import psft.pt8.adapter.IPSResponseAdapter;
import psft.pt8.adapter.PSHttpServletRequest;

/**
* The PIAResult responsible for exchanging information between different layer like adapters, response adapter and request.
*/
public class PIAResult
{
    private IPSResponseAdapter response = null;
    private PSHttpServletRequest request = null;
    /**
     * Starts as an empty string rather than null, so callers can read the text response before
     * anything sets it.
     */
    private String HTMLResponse = "";
    /**
     * Package-private, unlike the other fields, so classes in this package can read or set the
     * binary body without the accessors.
     */
    byte[] HTMLResponseBin = null;
    /**
     * Stays null unless the runtime asks for a redirect.
     */
    private String redirectURL = null;
    

    /**
    * Constructs the PIAResult
    * @param request http request
    * @param response http response
    */
    public PIAResult( PSHttpServletRequest request, IPSResponseAdapter response )
    {
        this.response = response;
        this.request = request;
    }

    /**
    * sets html binary
    * @param HTMLResponseBin response in binary format.
    */
    public void setHTMLResponseBin( byte[] HTMLResponseBin )
    {
        this.HTMLResponseBin = HTMLResponseBin;
    }

    /**
    * sets html reponse
    * @param HTMLResponse html response
    */
    public void setHTMLResponse( String HTMLResponse )
    {
        this.HTMLResponse = HTMLResponse;
    }

    /**
    * sets the redirect URL
    * @param redirectURL redirect URL by the runtime
    */
    public void setRedirectURL( String redirectURL )
    {
        this.redirectURL = redirectURL;
    }

    /**
    * gets the redirect URL
    * @return redirect URL
    */
    public String getRedirectURL()
    {
        return this.redirectURL;
    }
    

    /**
    * gets the html response in string format
    * @return html response in string
    */
    public String getHTMLResponse()
    {
        return this.HTMLResponse;
    }

    /**
    * gets the html response in binary format
    * @return html response in binary
    */
    public byte[] getHTMLResponseBin()
    {
        return HTMLResponseBin;
    }

    /**
    * gets the reponse adapter
    * @return gets the reponse adapter
    */
    public IPSResponseAdapter getResponse()
    {
        return response;
    }

    /**
    * gets the http request
    * @return  http request
    */
    public PSHttpServletRequest getRequest()
    {
        return request;
    }
}
