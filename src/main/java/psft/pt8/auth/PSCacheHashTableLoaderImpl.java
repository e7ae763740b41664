package psft.pt8.auth;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.servlet.ServletConfig;

import psft.pt8.logger.Logger;
import psft.pt8.logger.LoggerUtil;

/**
 * The implementation for one type of 'Hashtable' (objects stored in it) to
 * use.
 * 
 */
public class PSCacheHashTableLoaderImpl
{
   private static Logger logger = Logger.getLogger();
   /**
    * Creates a new local Hashtable, used when the shared one isn't available.
    * 
    * @return The Hashtable to use
    */
   public Hashtable getHashtable()
   {
      logger.info(LoggerUtil.msgPrefix(null, null)
                  +"Initializing a new local Hashtable... (instead of the shared one)"
                 ,16);
      return new Hashtable();
   }

   /**
    * Return the Hashtable to use, either from the shared library or a new
    * local one we had to create (and return).
    * 
    * @param config The Servlet Configuration
    * @return The Hashtable to use.
    */
   @SuppressWarnings("unchecked")
   public static Hashtable getHashtable(ServletConfig config)
   {
      // Default shared provider; a non-empty init parameter replaces it.
      String className = "com.drarirex.pt.portlet.container.global.InitCache";
      String param = config.getInitParameter("PSAuthenticator.getHashtable");

      if (param != null && param.length() > 0)
      {
         className = param;
      }
      Hashtable result = null;

      // NOTE: If the servlet context name is not "Portal", there won't be any
      // shared properties, so just get a new one. If it's not going into shared
      // memory, it's not worth trying to use the PortletSupport resources.
      //
      if ("Portal".equalsIgnoreCase(config.getServletContext().getServletContextName()))
      {
         try
         {
            // These methods throw Exceptions if the getHashtable method
            // isn't found properly. If the shared class returns null, a new
            // local Hashtable is created below.
            //
            Class clazz = Class.forName(
                              className, true, Thread.currentThread().getContextClassLoader()
                          );
            Method m = clazz.getMethod("getHashtable", new Class[]{});
            if (m == null
                || ! Hashtable.class.isAssignableFrom(m.getReturnType())
               )
                throw new Exception("PSAuthenticator: class: "+className
                                    +" method: "+m+" isn't usable!");

            // Requires a public no-argument constructor; the returned table may be null, which
            // falls back below.
            result = (Hashtable) m.invoke(clazz.newInstance(),new Object[]{});

         }
         catch (Exception e)
         {
            logger.error(LoggerUtil.msgPrefix(null, null)
                         +"The shared library is inaccessible. Portlet support probably isn't possible." +e
                         ,16);
         }
      }

      // Covers both a failed lookup and a null return from the shared provider.
      if (result == null)
      {
        result = new PSCacheHashTableLoaderImpl().getHashtable();
      }
      return result;
   }

}
