/*
 * Keeps one opened dictionary file as a shared singleton. open reads the header, builds an entry
 * tree, and at once reads and decodes the STYLES, TINFO, BOOKINFO and FRMTBL entries, parsing
 * their text into the style map, the statistic counters, the section flags and the format table.
 * The find and collect methods search a node's direct children by case-insensitive name and return
 * null until open has succeeded. loadEntry and loadAll read word data on demand and cache it in
 * each entry. reset closes the stream and restores every field, and open calls it before loading
 * another file.
 */
package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DictionaryDatabase {
	
	/**
	 * Created eagerly and returned by getInstance, so every caller shares the same open file and
	 * the same parsed fields.
	 */
	private static DictionaryDatabase instance = new DictionaryDatabase();
	
	/**
	 * Set only at the end of open, and true only when the entry tree parsed; the lookup methods
	 * check it before touching table.
	 */
	private boolean loaded = false;
	/**
	 * Stays open after open returns so that loadEntry and getImage can read entry data later;
	 * reset closes it.
	 */
	private SeekableInputStream file = null;
	
	/**
	 * Null until a successful open. Its root, findNode, findChild, readData and value are used to
	 * walk the tree and read and decode entry bytes.
	 */
	private PlaceholderTreeBuilder<TableEntry> table = null;
	private Node<TableEntry> styles = null;
	/**
	 * Maps the class name found between '.' and '{' to the text inside the braces; parseStyles
	 * fills it.
	 */
	private Map<String,String> styleMap = new HashMap<String,String>();

	private Node<TableEntry> imageEntry = null;
	private Node<TableEntry> formatEntry = null;
	private Node<TableEntry> infoEntry = null;
	private Node<TableEntry> bookInfoEntry = null;
	/**
	 * One 32-bit value per four FRMTBL bytes, assembled low byte first in open.
	 */
	private int[] formatTable = null;
	/**
	 * Keyed by the number before ';' in each sentences record; the value is the whole field after
	 * it, still in "word&hex" form.
	 */
	private Map<Integer,String> sentences = new HashMap<Integer,String>();
	/**
	 * Maps each word from the sentences records to the number after '&', read as hexadecimal;
	 * getWordCount reads it.
	 */
	private Map<String,Integer> sentenceIndex = new HashMap<String,Integer>();	
	/**
	 * The counters below are filled by parseStatistics from the TINFO statistics block and stay 0
	 * when a tag is absent.
	 */
	private int geptLevel1 = 0;
	private int geptLevel2 = 0;
	private int geptLevel3 = 0;
	private int geptOthers = 0;
	private int ceecLevel1 = 0;
	private int ceecLevel2 = 0;
	private int ceecLevel3 = 0;
	private int ceecLevel4 = 0;
	private int ceecLevel5 = 0;
	private int ceecLevel6 = 0;
	private int toeicLevel1 = 0;
	private int wfLevel1 = 0;
	private int wfLevel2 = 0;
	private int wfLevel3 = 0;
	private int wfLevel4 = 0;
	private int wfLevel5 = 0;
	private int wfLevel6 = 0;
	private int wfLevel7 = 0;
	private int wfLevel8 = 0;
	/**
	 * Set from BOOKINFO by parseFlags. They default to true, and only a tag body of exactly "0"
	 * clears one.
	 */
	private boolean spellEnabled = true;
	private boolean commentEnabled = true;
	private boolean exampleEnabled = true;
	private boolean explainEnabled = true;

	public static DictionaryDatabase getInstance() {
		return instance;
	}
	// parses ".name{value}" pairs into styleMap
	private void parseStyles(String styles) {	
		// A null input returns before the clear, so the previous map is kept. Example:
		// ".a{x}.b{y}" finds '.' at 0, key "a" from 1 to the '{' at 2, value "x" up to the '}' at
		// 4, then resumes at 5 and stores "b" to "y".
		if (styles == null) return;
		int offset = 0;
		int start = 0, end = 0;
		styleMap.clear();
		while ((offset = styles.indexOf(".", offset)) >= 0) {
			offset++;
			start = styles.indexOf("{", offset);
			// A missing '{' (-1) or one right after the dot (empty name) skips this dot; offset is
			// already past it, so the search moves on.
			if (start <= offset)
				continue;
			String key = styles.substring(offset, start);
			start++;
			end = styles.indexOf("}", start);
			// With no closing brace, the search restarts just after this dot rather than after the
			// value.
			if (end < start) continue;
			String value = styles.substring(start, end);
			styleMap.put(key, value);
			offset = end + 1;
		}
	}
	
	public boolean isExplainEnabled() {
		return explainEnabled;
	}
	
	public boolean isSpellEnabled() {
		return spellEnabled;
	}
	
	/**
	 * Lists the names of the non-directory children of linkNode, leaving out TINFO. The search is
	 * one level deep, and nested children are not visited.
	 */
	public ArrayList<String> collectWords(Node<TableEntry> linkNode) {
		if (!loaded) return null;
		if (linkNode == null) return null;
		ArrayList<String> wordList = new ArrayList<String>();
		ArrayList<Node<TableEntry>> result = linkNode.getChildren();
		for (Node<TableEntry> item : result) {
			TableEntry entry = item.getValue();
			if (TableEntry.isDirectory(entry)) continue;
			if (entry.name.compareToIgnoreCase("TINFO") == 0) continue;
			wordList.add(entry.name);
		}
		// An empty result is turned into null, so callers must test for null rather than for an
		// empty list.
		if (wordList.size() == 0) wordList = null;	
		return wordList;
	}
	
	/**
	 * Searches only the direct children of the tree root and skips directories; the first
	 * case-insensitive match is returned.
	 */
	public Node<TableEntry> findEntry(String word) {		
		if (!loaded) return null;	    
	    Node<TableEntry> dir = table.getRoot();
	    if (dir == null) return null;
		ArrayList<Node<TableEntry>> result = dir.getChildren();
	    for (Node<TableEntry> item : result) {
	    	TableEntry entry = item.getValue();
	    	if (TableEntry.isDirectory(entry)) continue;
	    	if (entry.name.compareToIgnoreCase(word) == 0) {
	    		return item;
	    	}	    	
	    }
		return null;
	}

	/**
	 * Same search as findEntry, but under the given parent, so callers can look inside a directory
	 * such as one returned by findDataEntry.
	 */
	public Node<TableEntry> findEntryIn(String word, Node<TableEntry> parentNode) {		
		if (!loaded) return null;	    
		if (parentNode == null) return null;
		ArrayList<Node<TableEntry>> result = parentNode.getChildren();
		for (Node<TableEntry> item : result) {
			TableEntry entry = item.getValue();
			if (TableEntry.isDirectory(entry)) continue;
			if (entry.name.compareToIgnoreCase(word) == 0) {
				return item;
			}	    	
		}
		return null;
	}
	
	/**
	 * Returns the object to its starting state. A failed close is printed and ignored, and file is
	 * cleared either way. The flags go back to true, so a file without BOOKINFO shows every
	 * section.
	 */
	public void reset() {
		loaded = false;
		table = null;
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			file = null;
		}
		styles = null;
		imageEntry = null;
		formatEntry = null;
		infoEntry = null;
		bookInfoEntry = null;
		formatTable = null;
		styleMap.clear();
		sentences.clear();
		sentenceIndex.clear();
		geptLevel1 = geptLevel2 = geptLevel3 = geptOthers = 0;
		ceecLevel1 = ceecLevel2 = ceecLevel3 = ceecLevel4 = ceecLevel5 = ceecLevel6 = 0;
		toeicLevel1 = 0;
		wfLevel1 = wfLevel2 = wfLevel3 = wfLevel4 = wfLevel5 = wfLevel6 = wfLevel7 = wfLevel8 = 0;
		spellEnabled = commentEnabled = exampleEnabled = explainEnabled = true;
	}
	
	/**
	 * Needs a successful open, since table is used without a loaded check. Each entry under the
	 * root becomes an item except the special entries; enabled is true only for directories.
	 */
	public ArrayList<ContentItem> listEntries() {
		Node<TableEntry> dir = table.getRoot();
		if (dir == null) return null;	    
		ArrayList<ContentItem> entryList = new ArrayList<ContentItem>();
	
		ArrayList<Node<TableEntry>> result = dir.getChildren();
	    for (Node<TableEntry> item : result) {
	    	TableEntry entry = item.getValue();
	    	if (entry.name.compareToIgnoreCase("STYLES") == 0
	    		|| entry.name.compareToIgnoreCase("FRMTBL") == 0
	    		|| entry.name.compareToIgnoreCase("NDIMG") == 0
	    		|| entry.name.compareToIgnoreCase("TINFO") == 0
	    		|| entry.name.compareToIgnoreCase("BOOKINFO") == 0
	    		) continue;
	    	ContentItem contentItem = new ContentItem();
	    	contentItem.title = entry.name;
	    	contentItem.enabled = TableEntry.isDirectory(entry);
	    	entryList.add(contentItem);
	    }
		if (entryList.size() == 0) entryList = null;	
		return entryList;
	}
	
	
	/**
	 * The reverse filter of findEntry: only directory children of the root match,
	 * case-insensitively.
	 */
	public Node<TableEntry> findDataEntry(String name) {
		if (!loaded) return null;	    
	    Node<TableEntry> dir = table.getRoot();
	    if (dir == null) return null;
		ArrayList<Node<TableEntry>> result = dir.getChildren();
	    for (Node<TableEntry> item : result) {
	    	TableEntry entry = item.getValue();
	    	if (!TableEntry.isDirectory(entry)) continue;
	    	if (entry.name.compareToIgnoreCase(name) == 0) {
	    		return item;
	    	}	    	
	    }
		return null;
	}

	/**
	 * Returns only bytes already cached by open, loadEntry or loadAll. It gives null for
	 * directories and for entries not yet loaded.
	 */
	public byte[] getData(Node<TableEntry> item) {
		if (item == null) return null;
    	TableEntry entry = item.getValue();
    	if (TableEntry.isDirectory(entry)) return null;
    	return entry.data;
	}
	
	public int getCeecLevel1() {
		return ceecLevel1;
	}
	
	/**
	 * Looks the name up under the NDIMG node, which open located but did not read. The bytes are
	 * decoded into a bitmap and are not stored back into entry.data, so each call reads the file
	 * again.
	 */
	public Bitmap getImage(String name) {		
		Node<TableEntry> node = imageEntry;
		if (node == null) return null;
		Node<TableEntry> n = table.findChild(node, name, 2);
		if (n != null) {
			TableEntry entry = n.getValue();
			byte[] data = null;
			// only image data not yet cached in the entry is read and decoded
			if (entry.data == null)	{		   					
				data = table.readData(entry, file);
			}
			if (data != null) {
				// The same XorCipher.xorBytes step with table.value that every other entry goes
				// through. Only the first entry.dataSize bytes are passed to the decoder.
				XorCipher.xorBytes(table.value, data);
				return BitmapFactory.decodeByteArray(data, 0, entry.dataSize);			    	
			}
		}
	    return null;
	}
	
	/**
	 * Finds a TINFO child of the given parent, loads it if needed, and decodes its bytes as
	 * UTF-16LE. Returns null when there is no such child.
	 */
	public String readInfoText(Node<TableEntry> parent) {
		if (!loaded) return null;	    
		if (parent == null) return null;
	    
		Node<TableEntry> dir = findEntryIn("TINFO", parent);
		if (dir == null) return null;	
		if (!loadEntry(dir))
			return null;
		byte[] buf = getData(dir);
	    String text = null;
		try {
			// UTF-16LE is one of the charsets every Java platform must support, so the catch below
			// is not expected to run.
			text = new String(buf, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			text = null;
			e.printStackTrace();
		}
		return text;
	}

	public int getCeecLevel2() {
		return ceecLevel2;
	}

	/**
	 * Exact, case-sensitive lookup in sentenceIndex; 0 for a null or unknown word. Example: a
	 * record "3;apple&1F" makes getWordCount("apple") return 31.
	 */
	public int getWordCount(String word) {
		if (word == null) return 0;
		Integer wordCount = sentenceIndex.get(word);
		if (wordCount == null) return 0;
		return wordCount;
	}


	public String getEntryName(Node<TableEntry> item) {		
		if (!loaded) return null;	    
		if (item == null) return null;
	    
    	TableEntry entry = item.getValue();
	    return entry.name;
	}
	
	public int getCeecLevel3() {
		return ceecLevel3;
	}
	
	
	public boolean open(String filename) {
		if (filename == null) return false;
		// Reopening first closes the previous stream and clears every parsed field, so nothing
		// from the last file survives.
		if (loaded) reset();
		boolean hasFile = false;
		try {
			file = new SeekableInputStream(filename);
			RenberioHeader header = new RenberioHeader();
			hasFile = false;
			header.readHeader(file, 0);
			// The builder is built with the header's version, and readEntry supplies a blank
			// TableEntry for each record it parses.
			PlaceholderTreeBuilder<TableEntry> builder = new PlaceholderTreeBuilder<TableEntry>(header.version) {
				@Override
				public TableEntry readEntry() {
					return new TableEntry();
				}
			};			
			// Parsing starts at the data offset taken from the header; the tree is kept only when
			// this returns true.
			hasFile = builder.parseFile(file, header.dataOffset, 0);

			if (hasFile) {	
				table = builder;
				// STYLES is read, decoded and cached now, so getStyleText can turn its bytes into
				// text and parseStyles can fill styleMap.
				styles = table.findNode("STYLES", 2);
	   			if (styles != null) {
	       			TableEntry entry = styles.getValue();
	       			byte[] data = table.readData(entry, file);
	   				XorCipher.xorBytes(table.value, data);
	   				//replace zero ending character to space
	   				if (data[data.length-1] == 0)
	   					data[data.length-1] = 0x20;
	       			entry.data = data;
		   			String txt = getStyleText();
		   			if(txt != null)
		   				parseStyles(txt);
	   			}
	   			// TINFO is handled the same way, and its text feeds parseStatistics, which sets
	   			// the counters and the sentence maps.
	   			infoEntry = table.findNode("TINFO", 2);
	   			if (infoEntry != null) {
	       			TableEntry entry = infoEntry.getValue();
	       			byte[] data = table.readData(entry, file);
	   				XorCipher.xorBytes(table.value, data);
	   				//replace zero ending character to space
	   				if (data[data.length-1] == 0)
	   					data[data.length-1] = 0x20;
	       			entry.data = data;
		   			String txt = getTinfoText();
		   			if(txt != null)
		   				parseStatistics(txt);
	   			}
	   			//BOOKINFO
	   			bookInfoEntry = table.findNode("BOOKINFO", 2);
	   			if (bookInfoEntry != null) {
	       			TableEntry entry = bookInfoEntry.getValue();
	       			byte[] data = table.readData(entry, file);
	   				XorCipher.xorBytes(table.value, data);
	   				//replace zero ending character to space
	   				if (data[data.length-1] == 0)
	   					data[data.length-1] = 0x20;
	       			entry.data = data;
		   			String txt = getBookInfoText();
		   			if(txt != null)
		   				parseFlags(txt);
	   			}
	   			
				// Only located here; its images are read one at a time by getImage.
				imageEntry = table.findNode("NDIMG", 1);
	   			formatEntry = table.findNode("FRMTBL", 2);
	   			if (formatEntry != null) {
	       			TableEntry entry = formatEntry.getValue();
	       			byte[] data = table.readData(entry, file);
	       			XorCipher.xorBytes(table.value, data);
	       			entry.data = data;
	       			// The count is bounded by both childCount/4 and the data length/4, so the loop
	       			// never reads past the array. Example: childCount 12 and 16 bytes give min(3,
	       			// 4) = 3 values.
	       			int fmtNum = Math.min(entry.childCount >> 2, data.length >> 2);
	       			if (fmtNum < 0)
	       				fmtNum = 0;
	       			formatTable = new int[fmtNum];
	       			for (int i=0; i<fmtNum; i++) {
	       				int a = data[i<<2] & 0xff;
	       				int b = data[(i<<2) + 1] & 0xff;
	       				int c = data[(i<<2) + 2] & 0xff;
	       				int d = data[(i<<2) + 3] & 0xff;
	       				// Little-endian assembly: bytes 01 02 03 04 give 0x04030201.
	       				formatTable[i] = d << 24 | c << 16 | b << 8 | a;
	       			}			   			
	   			}
			}
		} catch (FileNotFoundException e) {
			// A missing file or a bad format is printed, and the open reports failure through
			// loaded.
			hasFile = false;
			e.printStackTrace();
		} catch (RenberioFormatException e) {
			hasFile = false;
			e.printStackTrace();
		}
		
		// The only place loaded becomes true. Every lookup depends on it.
		loaded = hasFile;
		if (hasFile) {
			String s = new String(filename);
		}
		return loaded;
	}

	/**
	 * Walks the tree depth-first, recursing into directories and loading every leaf into its
	 * cache. It returns true for any non-null parent, and loadEntry results are ignored.
	 */
	public boolean loadAll(Node<TableEntry> parent) {
		if (parent == null) return false;
		ArrayList<Node<TableEntry>> children = parent.getChildren();
		for (Node<TableEntry> item: children) {
			TableEntry entry = item.getValue();
			if (TableEntry.isDirectory(entry)) {
				loadAll(item);
			}
			else {
				loadEntry(item);
			}
		}
		return true;
	}		

	
	public int getCeecLevel4() {
		return ceecLevel4;
	}
	/**
	 * Scans for '<'. Each recognised tag sets its flag from the text before the matching closing
	 * tag. Example: "<spell>0</spell>" turns spelling off, while "<spell>1</spell>" or an empty
	 * body turns it on.
	 */
	private void parseFlags(String flags) {
		if (flags == null) return;
		int offset = 0;
		while ((offset = flags.indexOf("<", offset)) >= 0) {
			//<spell>
			if (flags.startsWith("<spell>", offset)) {
				offset += 7;
				int end = flags.indexOf("</spell>", offset);
				// Without a closing tag the flag stays unchanged, and offset is already past the
				// opening tag, so the scan continues.
				if (end > 0) {
					String value = flags.substring(offset, end);
					if (value != null && value.compareTo("0")==0)
						spellEnabled = false;
					else 
						spellEnabled = true;
				}
			}
			//<comment>
			else if (flags.startsWith("<comment>", offset)) {
				offset += 9;
				int end = flags.indexOf("</comment>", offset);
				if (end > 0) {
					String value = flags.substring(offset, end);
					if (value != null && value.compareTo("0")==0)
						commentEnabled = false;
					else 
						commentEnabled = true;
				}
			}			
			//<example>
			else if (flags.startsWith("<example>", offset)) {
				offset += 9;
				int end = flags.indexOf("</example>", offset);
				if (end > 0) {
					String value = flags.substring(offset, end);
					if (value != null && value.compareTo("0")==0)
						exampleEnabled = false;
					else 
						exampleEnabled = true;
				}
			}
			//<explain>
			else if (flags.startsWith("<explain>", offset)) {
				offset += 9;
				int end = flags.indexOf("</explain>", offset);
				if (end > 0) {
					String value = flags.substring(offset, end);
					if (value != null && value.compareTo("0")==0)
						explainEnabled = false;
					else 
						explainEnabled = true;
				}
			}
			else {
				offset += 1;
				int end = flags.indexOf(">", offset);
				// Unknown tags are skipped to just past their '>'. If there is none, offset still
				// moved one past '<', so the loop always advances.
				if (end > 0) offset = end + 1;
			}
		}
	}
		
	/**
	 * Reads and decodes an entry only the first time; later calls reuse entry.data. Returns false
	 * for null or directory nodes.
	 */
	public boolean loadEntry(Node<TableEntry> item) {		
		if (item == null) return false;
    	TableEntry entry = item.getValue();
    	if (TableEntry.isDirectory(entry)) return false;
		if (entry.data == null) {
			byte[] data = table.readData(entry, file);
			XorCipher.xorBytes(table.value, data);
			entry.data = data;
		}
		return true;
	}
	
	public int getCeecLevel5() {
		return ceecLevel5;
	}
	//<sentences>id;word&hexValue#...</sentences>
	//<statistics><GEPT><level1>n</level1>...<others>n</others></GEPT>
	//<CEEC>...</CEEC><TOEIC>...</TOEIC><WF>...</WF></statistics>
	private void parseStatistics(String statics) {
		// Walks the text tag by tag: sentences records fill the two maps, a statistics block sets
		// the counters, and any other tag is skipped.
		if (statics == null) return;
		int offset = 0;
		while ((offset = statics.indexOf("<", offset)) >= 0) {
			//<sentences>
			if (statics.startsWith("<sentences>", offset)) {
				offset += 11;
				int end = statics.indexOf("</sentences>", offset);
				if (end > 0) {
					sentences.clear();
					String sentencesArray = statics.substring(offset, end);
					if (sentencesArray != null) {
						if (sentencesArray.length() > 0) {
							// Records are separated by '#' and fields by ';'. Only the first two
							// fields are used, so extra ';' parts are ignored.
							String[] entries = sentencesArray.trim().split("#");
							for (int i=0; i< entries.length; i++) {
								String item = entries[i].trim();
								if (item.length() == 0) continue;
								String[] fields = item.split(";");
								if (fields == null) continue;
								if (fields.length >= 2){
									try  {
										int pos = Integer.parseInt(fields[0]);
										sentences.put (pos, fields[1]);
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
									String[] values = fields[1].split("&");
								    if (2 == values.length) {
								    	int position = 0;
								    	String word = values[0];
								        try {
								        	// Bad hex leaves position at 0, and the word is still
								        	// recorded with that value.
								        	position = Integer.parseInt(values[1], 16);
								        }
								        catch (NumberFormatException e){	    	
								        }
								        sentenceIndex.put(word, position);
								    }
								}
							}
						}
					}
					// 12 is the length of "</sentences>", so the scan resumes just after it.
					offset = end + 12;
				}
			}//<statistics>
			else if (statics.startsWith("<statistics>", offset)) {
				// 12 is the length of "<statistics>", and the block's level tags are read below.
				offset += 12;
				int end = statics.indexOf("</statistics>", offset);
				if (end > 0) {
					
					int start = statics.indexOf("<GEPT>", offset);
					if (start > 0) {
						start += 6;
						int endGEPT = statics.indexOf("</GEPT>", start);
						if (endGEPT > 0) {
							int s = statics.indexOf("<level1>", start);
							// Each level is read as consecutive decimal digits after its tag until
							// the first non-digit, such as the '<' of the closing tag. Example:
							// "<level1>357<" builds 3, 35, then 357.
							if (s < endGEPT) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								geptLevel1 = value;
							}	
							s = statics.indexOf("<level2>", start);
							if (s < endGEPT) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								geptLevel2 = value;
							}	
							s = statics.indexOf("<level3>", start);
							if (s < endGEPT) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								geptLevel3 = value;
							}	
							s = statics.indexOf("<others>", start);
							if (s < endGEPT) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								geptOthers = value;
							}
						}
					}					
					start = statics.indexOf("<CEEC>", offset);
					if (start > 0) {
						start += 6;
						int endCEEC = statics.indexOf("</CEEC>", start);
						if (endCEEC > 0) {
							int s = statics.indexOf("<level1>", start);
							if (s < endCEEC) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								ceecLevel1 = value;
							}	
							s = statics.indexOf("<level2>", start);
							if (s < endCEEC) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								ceecLevel2 = value;
							}	
							s = statics.indexOf("<level3>", start);
							if (s < endCEEC) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								ceecLevel3 = value;
							}	
							s = statics.indexOf("<level4>", start);
							if (s < endCEEC) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								ceecLevel4 = value;
							}
							s = statics.indexOf("<level5>", start);
							if (s < endCEEC) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								ceecLevel5 = value;
							}
							s = statics.indexOf("<level6>", start);
							if (s < endCEEC) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								ceecLevel6 = value;
							}
							// The CEEC others count is only skipped over, not stored; TOEIC and WF
							// below do the same.
							s = statics.indexOf("<others>", start);
							if (s < endCEEC) {
								s += 8;
								char c = statics.charAt(s);
								while (c >= '0' && c <= '9') {
									c = statics.charAt(++s);					
								}
							}
						}
					}
					start = statics.indexOf("<TOEIC>", offset);
					if (start > 0) {
						start += 7;
						int endTOEIC = statics.indexOf("</TOEIC>", start);
						if (endTOEIC > 0) {
							int s = statics.indexOf("<level1>", start);
							if (s < endTOEIC) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								toeicLevel1 = value;
							}
							s = statics.indexOf("<others>", start);
							if (s < endTOEIC) {
								s += 8;
								char c = statics.charAt(s);
								while (c >= '0' && c <= '9') {
									c = statics.charAt(++s);					
								}
							}
						}
					}
					//<WF><level1>n</level1>...<level8>n</level8></WF>
					start = statics.indexOf("<WF>", offset);
					if (start > 0) {
						start += 4;
						int endWF = statics.indexOf("</WF>", start);
						if (endWF > 0) {
							int s = statics.indexOf("<level1>", start);
							if (s < endWF) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								wfLevel1 = value;
							}	
							s = statics.indexOf("<level2>", start);
							if (s < endWF) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								wfLevel2 = value;
							}	
							s = statics.indexOf("<level3>", start);
							if (s < endWF) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								wfLevel3 = value;
							}	
							s = statics.indexOf("<level4>", start);
							if (s < endWF) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								wfLevel4 = value;
							}
							s = statics.indexOf("<level5>", start);
							if (s < endWF) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								wfLevel5 = value;
							}
							s = statics.indexOf("<level6>", start);
							if (s < endWF) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								wfLevel6 = value;
							}
							s = statics.indexOf("<level7>", start);
							if (s < endWF) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								wfLevel7 = value;
							}
							s = statics.indexOf("<level8>", start);
							if (s < endWF) {
								s += 8;
								char c = statics.charAt(s);
								int value = 0;
								while (c >= '0' && c <= '9') {
									value = value * 10 + c - 0x30;
									c = statics.charAt(++s);					
								}
								wfLevel8 = value;
							}							
							s = statics.indexOf("<others>", start);
							if (s < endWF) {
								s += 8;
								char c = statics.charAt(s);
								while (c >= '0' && c <= '9') {
									c = statics.charAt(++s);
								}
							}
						}
					}

					// 13 is the length of "</statistics>".
					offset = end + 13;
				}
			}
			else {
				// An unrecognised tag is skipped to just past its '>', so the loop always
				// advances.
				offset += 1;
				int end = statics.indexOf(">", offset);
				if (end > 0) offset = end + 1;
			}
		}
	}
	
	public int getCeecLevel6() {
		return ceecLevel6;
	}
	
	/**
	 * Decodes the STYLES bytes cached by open as UTF-16LE. Returns null when the file had no
	 * STYLES entry, and any error is printed and also yields null.
	 */
	public String getStyleText() {
		TableEntry entry;
		if (styles == null) return null;
		
		String txt = null;
		try {
			entry = styles.getValue();
			txt = new String(entry.data, "UTF-16LE");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return txt;
	}
	
	public int getGeptLevel1() {
		return geptLevel1;
	}
	
	public int getGeptLevel2() {
		return geptLevel2;
	}
	
	public int getGeptLevel3() {
		return geptLevel3;
	}
	
	
	public int getGeptOthers() {
		return geptOthers;
	}
	/**
	 * Same decoding as getStyleText, applied to the BOOKINFO bytes that open cached before calling
	 * parseFlags.
	 */
	public String getBookInfoText() {
		TableEntry entry;
		if (bookInfoEntry == null) return null;
		
		String txt = null;
		try {
			entry = bookInfoEntry.getValue();
			txt = new String(entry.data, "UTF-16LE");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return txt;
	}

	/**
	 * Same decoding for the root TINFO entry; open passes its result to parseStatistics.
	 */
	public String getTinfoText() {
		TableEntry entry;
		if (infoEntry == null) return null;
		
		String txt = null;
		try {
			entry = infoEntry.getValue();
			txt = new String(entry.data, "UTF-16LE");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return txt;
	}
	
	
	/**
	 * Stays 0 unless the statistics block has a TOEIC level1 tag.
	 */
	public int getToeicLevel1() {
		return toeicLevel1;
	}
	
	public int getWfLevel1() {
		return wfLevel1;
	}
	
	public int getWfLevel2() {
		return wfLevel2;
	}
	
	public int getWfLevel3() {
		return wfLevel3;
	}
	
	public int getWfLevel4() {
		return wfLevel4;
	}
	
	public int getWfLevel5() {
		return wfLevel5;
	}
	
	public int getWfLevel6() {
		return wfLevel6;
	}
	
	public int getWfLevel7() {
		return wfLevel7;
	}
	
	public int getWfLevel8() {
		return wfLevel8;
	}
	
	
	/**
	 * False only when BOOKINFO had a comment tag whose body is exactly "0".
	 */
	public boolean isCommentEnabled() {
		return commentEnabled;
	}

	public boolean isExampleEnabled() {
		return exampleEnabled;
	}	

}
