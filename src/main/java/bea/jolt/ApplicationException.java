/*
 * Unchecked exception that carries an application error number and an arbitrary object beside its
 * message; only subclasses and same-package code can construct it.
 */
package bea.jolt;

public class ApplicationException extends RuntimeException {
    private Object e_object;
    private int e_errno;
    
    protected ApplicationException(int errno, Object obj, String msg) {
        super(msg);
        e_errno = errno;
        e_object = obj;
    }
    
    public int getApplicationCode() {
        return e_errno;
    }
    
    public Object getObject() {
        return e_object;
    }
}
