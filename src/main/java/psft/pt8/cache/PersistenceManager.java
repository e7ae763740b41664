package psft.pt8.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import psft.pt8.logger.Logger;

public final class PersistenceManager
{
    public final static String      SER_FILE_EXT="ser";
    private static Logger           logger = Logger.getLogger();

    /**
    * Writes down the c (key, value) pair on disk in serilized form
    */
    public static void writeToDisk(String file, Object key, Object c) throws IOException
    {
        //Persisting the Element to disk       
        ObjectOutputStream out =null;                 

        // Holding the value's lock stops other code that locks the same object from changing it
        // while it is being serialized.
        synchronized (c) {

            try {
              File f = new File(file);

              out = new ObjectOutputStream(new FileOutputStream(f));             
              logger.info("PersistenceManager.writeToDisk(). Writing KEY= "+key.toString(), 
                16);              
              // The key is written before the value; readFromDisk relies on this order and checks
              // the first object.
              out.writeObject(key);                  //Key
              logger.info("PersistenceManager.writeToDisk(). Writing VALUE"+c.toString(), 
                16);              
              out.writeObject(c);              //Value      
            } finally {                
               if(out != null) 
               {            
                 out.flush();
                 out.close();
               }
            }
        }
    }

    /**
    Reads the value object stored in fileName for key; another key with the same hash code may
    have written the file, and then an IOException is thrown
    */
    public static Object readFromDisk( String fileName, Object key ) throws IOException, ClassNotFoundException
    {
        ObjectInputStream in=null;
        Object obj = null;
        try
        {             
            in = new ObjectInputStream(new FileInputStream(fileName));
            if (!key.equals(in.readObject()))//key
                throw new IOException(fileName + " holds another key's entry");
            obj         = in.readObject();            
        } finally {
            if (in != null) in.close();
        }        
        return obj;
    }    
    
    public static void deleteFromDisk( String fileName ) throws IOException
    {
        File f = new File(fileName);
        f.delete();             
    }    
        
    /**
    Generates and returns a file name based on "key" and "dirPath" 
    */
    public static String getFileName( Object key, String dirPath )
    {
        String separator = File.separator;                
      
        // A trailing "/" means no separator is added; a trailing platform separator other than "/"
        // still gets a second one.
        if (dirPath == null || dirPath.equals("") || dirPath.endsWith("/")) 
            separator = "";
        
        return new StringBuffer(dirPath == null ? "" : dirPath).append(separator).
        append(key.hashCode()).append(".").
        append(SER_FILE_EXT).toString();               
    } 
    
}
