/*
 * Holds an operation's outcome as a success flag plus an array of ErrorItem. The no-argument
 * constructor means success with an empty array; every other constructor and setError mark
 * failure.
 */
package psft.pt8.jb;

public class JBResult implements JBConstants
{
    protected boolean succeeded = true;
    protected ErrorItem[] errorItems = new ErrorItem[0];

    public JBResult()
    {
    }

    public JBResult(String errorText)
    {
        errorItems = new ErrorItem[1];
        errorItems[0] = new ErrorItem(errorText);
        succeeded = false;
    }

    public JBResult(ErrorItem eItem)
    {
        succeeded = false;
        errorItems = new ErrorItem[1];
        errorItems[0] = eItem;
    }

    /**
     * Keeps the caller's array reference without copying, so later changes to that array show
     * through; a null array is stored as is.
     */
    public JBResult(ErrorItem[] errorItems)
    {
        succeeded = false;
        this.errorItems = errorItems;
    }

    public boolean getSucceeded()
    {
        return succeeded;
    }

    /**
     * Returns the stored array itself, which is null only if a null array was passed in.
     */
    public ErrorItem[] getErrorItems()
    {
        return errorItems;
    }

    /**
     * Replaces any earlier items with a single one and marks failure.
     */
    public void setError(String errorText)
    {
        errorItems = new ErrorItem[1];
        errorItems[0] = new ErrorItem(errorText);
        succeeded = false;
    }
};
