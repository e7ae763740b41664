package psft.pt8.jb;

/**
 * The outcome of a performance-monitor session call; failed results carry the reason.
 */
public class PPMResult extends JBResult
{
    public PPMResult()
    {
    }

    public PPMResult(String errorText)
    {
        super(errorText);
    }

    public String getMessage()
    {
        // A result without errors gives an empty string; otherwise only the first error's text.
        return (errorItems.length == 0) ? "" : errorItems[0].getText();
    }
}
