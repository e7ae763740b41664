package psft.pt8.joa;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for CI API objects whose methods and properties can be invoked by name through the IObject
 * interface. Methods are looked up on the interface the object was created for.
 */
class JOAObject implements IObject, Serializable
{
  /**
   * This object will store the table of methods that can be invoked on this object.
   */
  private transient Map             m_mapMethods;

  /**
   * Map of interface names to maps of methods. This way the method table is only generated once for each
   * interface...
   */
  private static Map                m_mapMethodsForInterface = Collections.synchronizedMap(new HashMap());

  /**
    * Name of the namespace this object belongs to
    */
  private String                    m_sNamespace;

  private String                    m_sClass;
  private Class                     m_interfaceThis;

  /**
    * Indicates whether results of invoked methods are passed through Session.decorateObject() before being
    * returned.
    */
  private boolean                   m_bDecorate;

  /**
   * Creates the object and builds (or reuses) the method table for the given interface
   */
  public JOAObject(boolean bDecorate, String sNamespace, String sClass, Class interfaceThis)
  {
    // Objects are serialized with this interface reference, and readObject() later uses its name
    // to find the method table again.
    m_bDecorate = bDecorate;
    m_sNamespace = sNamespace;
    m_sClass = sClass;
    m_interfaceThis = interfaceThis;
    m_mapMethods = getMethodTable(interfaceThis);
  }

  /**
   * Returns the method table of the interface, building it the first time it is asked for
   */
  private static Map getMethodTable(Class interfaceThis)
  {
    // The table is keyed by interface name, so every object built for the same interface shares
    // one method map.
    Map mapMethods = (Map) m_mapMethodsForInterface.get(interfaceThis.getName());
    if (mapMethods == null)
    {
      synchronized (m_mapMethodsForInterface)
      {
        // The table is checked again under the lock so that only one thread builds the table for a
        // given interface.
        mapMethods = (Map) m_mapMethodsForInterface.get(interfaceThis.getName());
        if (mapMethods == null)
        {
          mapMethods = new HashMap();

          // Retrieve a list of all java methods associated with the signature for this object...
          Method[] methods = interfaceThis.getDeclaredMethods();

          // push all methods from the JAVA interface into the set of methods...
          for (int n=0; n<methods.length; n++)
          {
            Method method = methods[n];

            // we silently upcast the name to upper case -- all internal operations are performed in upper case
            // while external names are converted accordingly
            mapMethods.put(method.getName().toUpperCase(), method);
          }
          m_mapMethodsForInterface.put(interfaceThis.getName(), mapMethods);
        }
      }
    }
    return mapMethods;
  }

  boolean getDecorate() { return m_bDecorate; }

  public String getClassName()
  {
    return m_sClass;
  }

  /**
   * Returns the name of the namespace that makes up this class
   */
  public String getNamespaceName() { return m_sNamespace; }

  /**
   *  Sets a property by invoking its "set" method...
   */
  public void setProperty(String sName, Object newValue) throws JOAException
  {
    // The property name is prefixed and then matched without regard to case, so "Name" finds a
    // method named SETNAME in any casing.
    invokeMethodHelper("set" + sName, new Object[] { newValue }, "property");
  }

  /**
   * getter for property accessor...
   */
  public Object getProperty(String sName)  throws JOAException
  {
    // Getters are expected to take no arguments, so an empty array is passed.
    return invokeMethodHelper("get" + sName, new Object[] { }, "property");
  }

  /**
   * Invokes the named method of this object with the given arguments.
   */
  public Object invokeMethod(String sName, Object[] args)  throws JOAException
  {
     return invokeMethodHelper(sName, args, "method");
  }

  /**
   * Common implementation for setProperty(), getProperty() and invokeMethod()...
   */
  private Object invokeMethodHelper(String sName, Object[] args, String sType) throws JOAException
  {
    try
    {
      // look up the method by its upper-cased name
      Method method = (Method) m_mapMethods.get(sName.toUpperCase());
      if (method == null)
      {
        if (sType.compareToIgnoreCase("property") == 0)
        {
          // Strips the three-character "set"/"get" prefix so that the error reports the property
          // name.
          String[] arg = { sName.substring(3) };
          // The cast assumes that properties are accessed on a CIRow; any other subclass gets a
          // ClassCastException here instead.
          throw new JOAException(((CIRow) this).getSession(), 91, 15, "Unknown property.  {%1}", arg );
        }
        throw new JOAUnknownMethodException("Unknown " + sType + " " + m_interfaceThis.getName() + "." + sName);
      }

      // Check to make sure that the caller appears to have provided the correct number of parameters.
      Class[] argTypes = method.getParameterTypes();
      // args must not be null; getProperty passes an empty array rather than null.
      if (argTypes.length != args.length)
        throw new JOAException("Incorrect number of parameters to method " + m_interfaceThis.getName() + "." + sName);

      // validate that the types are correct before invoking the method
      for (int nArg=0; nArg<args.length; nArg++)
      {
        Class argType = argTypes[nArg];
        Object arg = args[nArg];

        // primitive parameters cannot accept null
        if (argType.isPrimitive())
        {
          if (arg == null)
            throw new JOAException("Incorrect parameter type passed to method " + m_interfaceThis.getName() + "." + sName
               + ": expected '" + argType.getName() + "' received null value for parameter #" + nArg);
        }
        else if (arg != null && !argType.isInstance(arg))
        {
          // a 0 passed for a byte[] parameter is treated as null...
          if (argType == byte[].class && (Long.parseLong(arg.toString()) == 0))
          {
            // This writes into the caller's array, which is then used for the invoke.
            args[nArg] = null;
            continue;
          }

          throw new JOAException("Incorrect parameter type passed to method " + m_interfaceThis.getName() + "." + sName
             + ": expected '" + argType.getName() + "' received " + arg.getClass().getName() + " for parameter #" + nArg);
        }
      }

      // call the method
      Object oResult = method.invoke(this, args);

      // if we are not to decorate, we simply return the result -- other wise we call the decorator
      if (!m_bDecorate)
        return oResult;

      return Session.decorateObject(oResult);
    }
    catch (InvocationTargetException ite)
    {
      // any JOAExceptions are always passed through un-altered.  Since we are using reflection, we potentially could
      // end up with an exception being raised so we convert it to a suitable JOA exception...
      Throwable t = ite.getTargetException();
      // JOAExceptions keep their own type and details; any other cause is reduced to its message.
      if (t instanceof JOAException)
        throw (JOAException) t;
      else
        throw new JOAException(t.getMessage());
    }
    catch (IllegalAccessException ite)
    {
      throw new JOAException("Access denied to method " + m_interfaceThis.getName()  + "." + sName);
    }
  }

  /**
   * Restores the method table after the object has been deserialized
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // The table is static and transient, so it is taken from what this JVM has built for the
    // interface, and built here if it is not there yet.
    m_mapMethods = getMethodTable(m_interfaceThis);
  }
}
