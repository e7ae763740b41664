/*
 * Creates empty DOM documents from a Xerces DOM implementation that is fetched on first use and
 * then reused, and serializes a document as XML to a Writer.
 */
package psft.pt8.util;

import java.io.IOException;
import java.io.Writer;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class Xml {
  private static DOMImplementation m_dom=null;

  public static Document createDocument(String name) {
     if (m_dom==null)
        m_dom = DOMImplementationImpl.getDOMImplementation ();   
     // Qualifies the root element name with the XML namespace URI and creates no document type.
     return m_dom.createDocument ("http://www.w3.org/XML/1998/namespace", name, null);   
  }

  public static void writeDocument(Document doc, Writer writer) throws IOException {
     XMLSerializer out = new XMLSerializer(writer, null);   
     out.serialize(doc);
  }
}
