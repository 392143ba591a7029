/*
 * SAX handler that collects book entries and a finished count from an XML list. Each eBook element
 * yields one NamedFlag: its label comes from a bid child, and its enabled flag is set when a
 * hastrial child holds a positive integer. A top-level finished element sets the count.
 * startElement resets the text buffer, characters appends to it, and endElement reads it, so text
 * is captured only for elements the start handler chose.
 */
package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BookListParser extends DefaultHandler {
    private String currentText;

    /**
     * Cleared at each document start, so a reused parser returns only the last document's books.
     */
    private ArrayList<NamedFlag> books = new ArrayList<NamedFlag>();
    private boolean inBook = false;
    private NamedFlag currentBook = null; 

    private int finishedCount;
    
   	public ArrayList<NamedFlag> getBooks() {
	   	return books;
   	}

	public int getFinishedCount() {
		return finishedCount;
	}
   
    @Override
    public void characters (char[] ch, int start, int length)
    {
    	if (ch == null) {
    		currentText = currentText + "";
    		return;
    	}
    	    	
    	currentText = currentText + new String (ch, start, length);
    }
    
    @Override
    public void endDocument ()
    {
        // Nothing to do
    }
    
    @Override
    public void endElement (String uri, String localName, String qName)
    {		
    	// eBook and finished must match exactly, while bid, hastrial and currentDate_GMT8 are
    	// matched ignoring case.
    	if (localName.equals("eBook")) {
    		inBook = false;
    		
    		if (currentBook != null) {
   	    		books.add(currentBook);
   	    		currentBook = null;
    		}
    	} else if (inBook) {
    		if (localName.equalsIgnoreCase("bid"))
    			currentBook.label = currentText;
    		else if (localName.equalsIgnoreCase("hastrial")) {
    			currentBook.enabled = Integer.parseInt(currentText) > 0;
    		}
    	} else {
    		if (localName.equalsIgnoreCase("currentDate_GMT8")) {
    			
    		} else if (localName.equals("finished")) {				
    			try {
    				finishedCount = Integer.parseInt(currentText);
    			} catch (NumberFormatException e) {
    				e.printStackTrace();
    			}

    		}
    	}
    }
    
    @Override
    public void startDocument ()
    {
    	books.clear();
    }
    
    @Override
    public void startElement (String uri, String localName,
                              String qName, Attributes attributes)
    {
    	if (localName.equals("eBook")) {
    		inBook = true;
    		currentBook = new NamedFlag();
    	} else {
    		if (inBook
    				|| localName.equals("currentDate_GMT8")
    				|| localName.equals("finished"))
    			currentText = "";
    	}
    }

}
