/*
 * Opens a book file, parses its entry tree and keeps one shared loader reachable through
 * getInstance. open reads the header and builds the tree with PlaceholderTreeBuilder. It then
 * reads and XOR-decodes three reserved entries right away: STYLES becomes a name-to-style map,
 * TINFO becomes sentences, vocabularies and level counts, and FRMTBL becomes an int table; the
 * NDIMG node is kept for images. Later calls to loadEntry, loadAll and loadImage read more entries
 * on demand from the same open stream, using the tree's value field as the XOR key. The find
 * methods return null until open has succeeded, and reset closes the stream and replaces the
 * shared instance.
 */
package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Single shared loader: the static instance is handed out by getInstance and swapped by reset and
 * open.
 */
public class DictionaryLoader {
	/**
	 * Opened by open and left open so entry bytes can be read lazily later; reset closes it and
	 * sets it to null.
	 */
	private SeekableInputStream source = null;
	/**
	 * Set to true only when open finishes with a parsed tree; findDirectory, findEntry and
	 * findEntryIn return null while it is false.
	 */
	private boolean loaded = false;
	/**
	 * Parsed entry tree of the open file; its value field is the XOR key applied to each entry's
	 * bytes after they are read.
	 */
	private PlaceholderTreeBuilder<TableEntry> table = null;
	/**
	 * Cached STYLES node, whose decoded bytes getStylesText turns into text.
	 */
	private Node<TableEntry> stylesNode = null;
	/**
	 * Maps the name after a '.' to the text inside the following braces, filled by parseStyles.
	 */
	private Map<String, String> styles = new HashMap<String, String>();
	/**
	 * Directory node found under the name NDIMG; loadImage searches its children and getNdimgSize
	 * reports its childCount.
	 */
	private Node<TableEntry> imagesNode = null;
	private Node<TableEntry> formatNode = null;
	/**
	 * Cached TINFO node, whose decoded bytes getInfoText turns into text for parseInfo.
	 */
	private Node<TableEntry> infoNode = null;
	/**
	 * Little-endian 32-bit values decoded from FRMTBL; stays null when the file has no such entry.
	 */
	private int[] formatTable = null;
	/**
	 * Sentence index to text, filled from the sentences block of TINFO; a repeated index keeps the
	 * last text.
	 */
	private Map<Integer, String> sentences = new HashMap<Integer, String>();

	/**
	 * Set from the comma-separated vocs block of TINFO; null while no non-empty block has been
	 * parsed.
	 */
	private String[] vocabularies = null;
	/**
	 * These counters stay 0 unless the matching level tag is found inside a statistics block of
	 * TINFO.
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

	// singleton class
	private static DictionaryLoader instance = new DictionaryLoader();

	// --------------------------------------------------
	// Function : parseStyles
	// Parameter : text
	// Return : null
	// Description : parse styles from text
	// -------------------------------------------------
	private void parseStyles(String text) {
		// Scans for '.', takes the text up to the next '{' as key and up to the next '}' as value;
		// e.g. ".title{color:red}" stores title mapped to color:red.
		if (text == null)
			return;

		int pos = 0;
		// Clearing first means the map reflects only the text given to this call.
		styles.clear();

		while (true) {
			pos = text.indexOf(".", pos);
			if (pos < 0)
				break;
			pos++;

			int pos2 = text.indexOf("{", pos);
			// A missing '{' or an empty name (a '{' right after the '.') skips this dot; pos is
			// already past it, so the search moves on to the next '.'.
			if (pos2 <= pos)
				continue;

			// The key is everything between the dot and the next '{', spaces and further dots
			// included, so ".a .b{x}" yields the key "a .b".
			String key = text.substring(pos, pos2);
			pos2++;

			int pos3 = text.indexOf("}", pos2);
			// Without a closing '}' this entry is dropped and the scan continues from just after
			// the dot.
			if (pos3 < pos2)
				continue;

			String value = text.substring(pos2, pos3);
			styles.put(key, value);
			// Resuming after the '}' keeps dots inside the value from being read as new keys.
			pos = pos3 + 1;
		}
	}

	/**
	 * Returns the current shared object; after reset it is a new, unopened loader, while older
	 * references still point at the previous object.
	 */
	public static DictionaryLoader getInstance() {
		return instance;
	}

	// --------------------------------------------------
	// Function : loadEntry
	// Parameter : entryNode
	// Return : true on OK, false otherwise
	// Description : load entry data
	// -------------------------------------------------
	public boolean loadEntry(Node<TableEntry> entryNode) {
		// Null nodes and directories give false; a file entry is read from the stream only once,
		// because entry.data set here short-circuits later calls.
		if (entryNode == null)
			return false;

		TableEntry entry = entryNode.getValue();
		if (TableEntry.isDirectory(entry))
			return false;

		if (entry.data == null) {
			// Needs a prior successful open, since table and source are used here without checks.
			byte[] data = table.readData(entry, source);
			int globalKey = table.value;
			// The bytes are XOR-decoded with the tree-wide key before being cached, so later
			// readers of entry.data see decoded bytes.
			XorCipher.xorBytes(globalKey, data);
			entry.data = data;
		}

		return true;
	}

	public String getSentence(int sentenceIdx) {
		// Negative indexes and an empty map give null; otherwise the map lookup also gives null
		// for an index not listed in TINFO.
		if (sentenceIdx < 0)
			return null;

		if (sentences.size() == 0)
			return null;

		return sentences.get(sentenceIdx);
	}

	// --------------------------------------------------
	// Function : getEntryData
	// Parameter : entryNode
	// Return : data
	// Description : get content of an entry
	// -------------------------------------------------
	public byte[] getEntryData(Node<TableEntry> node) {
		// Never reads from the stream; it returns only what loadEntry, loadAll or open has already
		// cached on the entry.
		if (node == null)
			return null;

		TableEntry entry = node.getValue();
		if (TableEntry.isDirectory(entry))
			return null;

		return entry.data;
	}

	// --------------------------------------------------
	// Function : getStyle
	// Parameter : name
	// Return : style text, null if not found
	// Description : get a parsed style by name
	// -------------------------------------------------
	public String getStyle(String name) {
		// Looks up a name stored by parseStyles, without the leading '.' and with case mattering;
		// null when no styles were parsed or the name is absent.
		if (styles.size() == 0)
			return null;

		return styles.get(name);
	}

	// --------------------------------------------------
	// Function : findDirectory
	// Parameter : entryName
	// Return : nodeFound
	// Description : find directory by name
	// -------------------------------------------------
	public Node<TableEntry> findDirectory(String name) {
		// Searches only the root's direct children, comparing directory names without regard to
		// case and returning the first match.
		if (!loaded)
			return null;

		Node<TableEntry> rootNode = table.getRoot();
		if (rootNode == null)
			return null;

		for (Node<TableEntry> node : rootNode.getChildren()) {
			TableEntry entry = node.getValue();
			if (!TableEntry.isDirectory(entry))
				continue;
			if (entry.name.compareToIgnoreCase(name) == 0)
				return node;
		}

		return null;
	}

	// --------------------------------------------------
	// Function : loadAll
	// Parameter : root
	// Return : true on OK, false if root is null
	// Description : load all entries under a directory
	// -------------------------------------------------
	public boolean loadAll(Node<TableEntry> root) {
		// Walks the subtree depth-first, loading every file entry; each loadEntry result is
		// ignored, so true only means root was not null.
		if (root == null)
			return false;

		for (Node<TableEntry> node : root.getChildren()) {
			TableEntry entry = node.getValue();
			if (TableEntry.isDirectory(entry)) {
				loadAll(node);
			} else {
				loadEntry(node);
			}
		}

		return true;
	}

	// --------------------------------------------------
	// Function : listEntries
	// Parameter : none
	// Return : entries found
	// Description : list root entries
	// -------------------------------------------------
	public ArrayList<ContentItem> listEntries() {
		// Builds the top-level listing; unlike the find methods it does not check loaded, so table
		// must already be set by open.
		Node<TableEntry> rootNode = table.getRoot();
		if (rootNode == null)
			return null;

		ArrayList<ContentItem> entries = new ArrayList<ContentItem>();

		for (Node<TableEntry> node : rootNode.getChildren()) {
			TableEntry entry = node.getValue();
			// The reserved names hold styles, the format table, the image directory, an unused
			// entry and the info text, so they are left out of the listing.
			if ((entry.name.compareToIgnoreCase("STYLES") == 0) || (entry.name.compareToIgnoreCase("FRMTBL") == 0)
					|| (entry.name.compareToIgnoreCase("NDIMG") == 0) || (entry.name.compareToIgnoreCase("$$$WARM") == 0)
					|| (entry.name.compareToIgnoreCase("TINFO") == 0)) {
				continue;
			}

			ContentItem item = new ContentItem();
			item.title = entry.name;
			// Only directories are marked enabled; top-level files still appear but disabled.
			item.enabled = TableEntry.isDirectory(entry);

			entries.add(item);
		}

		// An empty result is reported as null, not as an empty list.
		if (entries.size() != 0)
			return entries;

		return null;
	}

	// --------------------------------------------------
	// Function : findEntry
	// Parameter : entryName
	// Return : nodeFound
	// Description : find entry by name
	// -------------------------------------------------
	public Node<TableEntry> findEntry(String name) {
		// Same root-level, case-insensitive search as findDirectory, but only file entries match,
		// so a directory and a file sharing a name are told apart.
		if (!loaded)
			return null;

		Node<TableEntry> rootNode = table.getRoot();
		if (rootNode == null)
			return null;

		for (Node<TableEntry> node : rootNode.getChildren()) {
			TableEntry entry = node.getValue();
			if (TableEntry.isDirectory(entry))
				continue;
			if (entry.name.compareToIgnoreCase(name) == 0)
				return node;
		}

		return null;
	}

	// --------------------------------------------------
	// Function : findEntryIn
	// Parameter : entryName, parentNode
	// Return : nodeFound
	// Description : find entry by name in parent node
	// -------------------------------------------------
	public Node<TableEntry> findEntryIn(String name, Node<TableEntry> parentNode) {
		// Searches only the direct children of parentNode, such as a node from findDirectory;
		// nested subdirectories are not descended into.
		if (!loaded)
			return null;

		if (parentNode == null)
			return null;

		for (Node<TableEntry> node : parentNode.getChildren()) {
			TableEntry entry = node.getValue();
			if (TableEntry.isDirectory(entry))
				continue;
			if (entry.name.compareToIgnoreCase(name) == 0)
				return node;
		}

		return null;
	}

	// --------------------------------------------------
	// Function : open
	// Parameter : path
	// Return : true on OK, false otherwise
	// Description : open and parse a book file
	// -------------------------------------------------
	public boolean open(String path) {
		// Returns false for a null path, a missing file, a format error while reading the header
		// or tree, or a parse that reports failure.
		if (path == null)
			return false;

		// Reopening first closes the previous stream via reset; reset installs a new shared
		// instance, so this object is put back to keep getInstance returning the loader being
		// opened.
		if (loaded) {
			reset();
			instance = this;
		}

		RenberioHeader header;
		PlaceholderTreeBuilder<TableEntry> builder;

		boolean aok = false;
		try {
			// The stream stays open after open returns, because later lazy reads go through it.
			source = new SeekableInputStream(path);

			header = new RenberioHeader();

			try {
				header.readHeader(source, 0);

				// The tree is built for the header's version, and readEntry hands the builder a
				// new empty TableEntry for each entry.
				builder = new PlaceholderTreeBuilder<TableEntry>(header.version) {
					@Override
					public TableEntry readEntry() {
						TableEntry entry = new TableEntry();
						return entry;
					}
				};

				// Tree parsing starts at the header's data offset.
				aok = builder.parseFile(source, header.dataOffset, 0);
				if (!aok)
					return false;

				table = builder;

				// get "STYLES"
				stylesNode = table.findNode("STYLES", 2);
				// STYLES is read and decoded now because getStylesText works on entry.data and
				// parseStyles needs the text at once; a zero final byte is turned into 0x20 before
				// decoding.
				if (stylesNode != null) {
					TableEntry entry = stylesNode.getValue();
					byte[] data = table.readData(entry, source);
					int globalKey = table.value;
					XorCipher.xorBytes(globalKey, data);
					if (data.length > 0 && data[data.length - 1] == 0) {
						data[data.length - 1] = 0x20;
					}
					entry.data = data;

					// getStylesText reads the entry.data assigned just above, so this order is
					// required.
					String stylesText = getStylesText();
					if (stylesText != null) {
						parseStyles(stylesText);
					}
				}

				infoNode = table.findNode("TINFO", 2);
				// TINFO gets the same read, decode and final-byte handling as STYLES, after which
				// parseInfo fills sentences, vocabularies and the level counters.
				if (infoNode != null) {
					TableEntry entry = infoNode.getValue();
					byte[] data = table.readData(entry, source);
					int globalKey = table.value;
					XorCipher.xorBytes(globalKey, data);
					if (data.length > 0 && data[data.length - 1] == 0) {
						data[data.length - 1] = 0x20;
					}
					entry.data = data;

					String infoText = getInfoText();
					if (infoText != null) {
						parseInfo(infoText);
					}
				}

				// Only the NDIMG node is remembered here; its images are read later by loadImage.
				imagesNode = table.findNode("NDIMG", 1);

				// not used
				table.findNode("$$$WARM", 1);

				// get "FRMTBL"
				formatNode = table.findNode("FRMTBL", 2);
				// FRMTBL bytes are decoded, cached on the entry and also turned into formatTable.
				if (formatNode != null) {
					TableEntry entry = formatNode.getValue();
					byte[] data = table.readData(entry, source);
					int globalKey = table.value;
					XorCipher.xorBytes(globalKey, data);
					entry.data = data;

					// parse format data (little-endian 32-bit values)
					int dataLength = Math.max(0, Math.min(entry.childCount, data.length));
					// childCount is used here as a byte length, clamped to the bytes actually
					// read; the shift drops leftover bytes, e.g. childCount 10 with 12 bytes read
					// gives 10 bytes and 2 values.
					int count = dataLength >> 2;
					formatTable = new int[count];

					int k = 0;
					while (k < count) {
						int offs = k << 2;
						int a0 = 0xff & ((int) data[offs]);
						int a1 = 0xff & ((int) data[offs + 1]);
						int a2 = 0xff & ((int) data[offs + 2]);
						int a3 = 0xff & ((int) data[offs + 3]);

						// Little-endian assembly: bytes 01 02 00 00 give 0x00000201 = 513; the
						// 0xff masks stop a negative byte from sign-extending into the upper bits.
						formatTable[k] = (a3 << 24) | (a2 << 16) | (a1 << 8) | a0;
						k++;
					}
				}
			} catch (RenberioFormatException e3) {
				// A format error prints and reports failure without setting loaded.
				e3.printStackTrace();
				return false;
			}

		} catch (FileNotFoundException e1) {
			// A missing file leaves aok false, so open returns false below.
			e1.printStackTrace();
		}

		if (aok) {
			// loaded is set only on success; the reserved entries above are optional and their
			// absence does not fail open.
			loaded = true;
			new String(path);
		}

		return aok;
	}

	// --------------------------------------------------
	// Function : getStylesText
	// Parameter : none
	// Return : styles text
	// -------------------------------------------------
	public String getStylesText() {
		// Decodes the cached STYLES bytes as UTF-16LE; any failure, including bytes not yet read,
		// is printed and gives null.
		if (stylesNode == null)
			return null;

		String rawText = null;
		try {
			TableEntry entry = stylesNode.getValue();
			rawText = new String(entry.data, "UTF-16LE");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return rawText;
	}

	// --------------------------------------------------
	// Function : getInfoText
	// Parameter : none
	// Return : info text
	// -------------------------------------------------
	public String getInfoText() {
		// Same UTF-16LE decoding as getStylesText, applied to the TINFO entry.
		if (infoNode == null)
			return null;

		String rawText = null;
		try {
			TableEntry entry = infoNode.getValue();
			rawText = new String(entry.data, "UTF-16LE");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return rawText;
	}

	// --------------------------------------------------
	// Function : getVocabularies
	// Parameter : none
	// Return :
	// Description : get vocabularies
	// -------------------------------------------------
	public String[] getVocabularies() {
		// Returns the stored array itself, so changes made by the caller show up in later calls.
		return vocabularies;
	}

	// --------------------------------------------------
	// Function : getGeptLevel1
	// Parameter : none
	// Return : GEPT level 1 size
	// -------------------------------------------------
	public int getGeptLevel1() {
		return geptLevel1;
	}

	// --------------------------------------------------
	// Function : getGeptLevel2
	// Parameter : none
	// Return : GEPT level 2 size
	// -------------------------------------------------
	public int getGeptLevel2() {
		return geptLevel2;
	}

	// --------------------------------------------------
	// Function : getGeptLevel3
	// Parameter : none
	// Return : GEPT level 3 size
	// -------------------------------------------------
	public int getGeptLevel3() {
		return geptLevel3;
	}

	// --------------------------------------------------
	// Function : getGeptOthers
	// Parameter : none
	// Return : GEPT others size
	// -------------------------------------------------
	public int getGeptOthers() {
		return geptOthers;
	}

	// --------------------------------------------------
	// Function : getCeecLevel1
	// Parameter : none
	// Return : CEEC level 1 size
	// -------------------------------------------------
	public int getCeecLevel1() {
		return ceecLevel1;
	}

	// --------------------------------------------------
	// Function : getCeecLevel2
	// Parameter : none
	// Return : CEEC level 2 size
	// -------------------------------------------------
	public int getCeecLevel2() {
		return ceecLevel2;
	}

	// --------------------------------------------------
	// Function : getCeecLevel3
	// Parameter : none
	// Return : CEEC level 3 size
	// -------------------------------------------------
	public int getCeecLevel3() {
		return ceecLevel3;
	}

	// --------------------------------------------------
	// Function : getCeecLevel4
	// Parameter : none
	// Return : CEEC level 4 size
	// -------------------------------------------------
	public int getCeecLevel4() {
		return ceecLevel4;
	}

	// --------------------------------------------------
	// Function : getCeecLevel5
	// Parameter : none
	// Return : CEEC level 5 size
	// -------------------------------------------------
	public int getCeecLevel5() {
		return ceecLevel5;
	}

	// --------------------------------------------------
	// Function : getCeecLevel6
	// Parameter : none
	// Return : CEEC level 6 size
	// -------------------------------------------------
	public int getCeecLevel6() {
		return ceecLevel6;
	}

	// --------------------------------------------------
	// Function : getToeicLevel1
	// Parameter : none
	// Return : TOEIC level 1 size
	// -------------------------------------------------
	public int getToeicLevel1() {
		return toeicLevel1;
	}

	// --------------------------------------------------
	// Function : getWfLevel1
	// Parameter : none
	// Return : WF level 1 size
	// -------------------------------------------------
	public int getWfLevel1() {
		return wfLevel1;
	}

	// --------------------------------------------------
	// Function : getWfLevel2
	// Parameter : none
	// Return : WF level 2 size
	// -------------------------------------------------
	public int getWfLevel2() {
		return wfLevel2;
	}

	// --------------------------------------------------
	// Function : getWfLevel3
	// Parameter : none
	// Return : WF level 3 size
	// -------------------------------------------------
	public int getWfLevel3() {
		return wfLevel3;
	}

	// --------------------------------------------------
	// Function : getWfLevel4
	// Parameter : none
	// Return : WF level 4 size
	// -------------------------------------------------
	public int getWfLevel4() {
		return wfLevel4;
	}

	// --------------------------------------------------
	// Function : getWfLevel5
	// Parameter : none
	// Return : WF level 5 size
	// -------------------------------------------------
	public int getWfLevel5() {
		return wfLevel5;
	}

	// --------------------------------------------------
	// Function : getWfLevel6
	// Parameter : none
	// Return : WF level 6 size
	// -------------------------------------------------
	public int getWfLevel6() {
		return wfLevel6;
	}

	// --------------------------------------------------
	// Function : getWfLevel7
	// Parameter : none
	// Return : WF level 7 size
	// -------------------------------------------------
	public int getWfLevel7() {
		return wfLevel7;
	}

	// --------------------------------------------------
	// Function : getWfLevel8
	// Parameter : none
	// Return : WF level 8 size
	// -------------------------------------------------
	public int getWfLevel8() {
		return wfLevel8;
	}

	// --------------------------------------------------
	// Function : getNdimgSize
	// Parameter : none
	// Return : NDIMG size
	// -------------------------------------------------
	public int getNdimgSize() {
		// Reports the NDIMG entry's childCount, or 0 when the file has no NDIMG node.
		if (imagesNode == null)
			return 0;

		TableEntry entry = imagesNode.getValue();
		if (entry == null)
			return 0;

		return entry.childCount;
	}

	// --------------------------------------------------
	// Function : loadImage
	// Parameter : name
	// Return : bitmap
	// -------------------------------------------------
	public Bitmap loadImage(String name) {
		// Finds an image by name among NDIMG's children and decodes it with BitmapFactory, which
		// gives null for bytes it cannot decode.
		if (imagesNode == null)
			return null;

		Node<TableEntry> node = table.findChild(imagesNode, name, 2);
		if (node == null)
			return null;

		Bitmap bmp = null;
		TableEntry entry = node.getValue();
		byte[] data = null;
		// Bytes are read only while entry.data is empty, and the decoded bytes are not stored on
		// the entry, so each call reads the stream again.
		if (entry.data == null) {
			data = table.readData(entry, source);
		}

		if (data != null) {
			int globalKey = table.value;
			XorCipher.xorBytes(globalKey, data);
			// The decode length is clamped to both dataSize and the bytes read, e.g. dataSize 1000
			// with 1024 bytes read passes 1000.
			int length = (int) Math.max(0, Math.min(entry.dataSize, data.length));
			bmp = BitmapFactory.decodeByteArray(data, 0, length);
		}

		return bmp;
	}

	// --------------------------------------------------
	// Function : reset
	// Parameter : none
	// Return : null
	// -------------------------------------------------
	public void reset() {
		// Drops the tree and closes the stream; other fields of this object, such as styles,
		// sentences and the counters, keep their values.
		loaded = false;
		table = null;

		if (source != null) {
			try {
				source.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			source = null;
		}

		// From here getInstance returns a new, unopened loader; open puts itself back after
		// calling this.
		instance = new DictionaryLoader();
	}

	// --------------------------------------------------
	// Function : parseInfo
	// Parameter : infoString
	// Return : null
	// Description : parse TINFO text to get sentences, vocabularies and statistics
	// -------------------------------------------------
	public void parseInfo(String infoString) {
		// Scans for '<' tags: sentences, vocs and statistics blocks are parsed, and any other tag
		// is skipped up to its '>', so text between tags is ignored.
		if (infoString == null)
			return;

		int pos = 0;
		while (true) {
			int pos2 = infoString.indexOf("<", pos);
			if (pos2 < 0)
				break;

			// 11 is the length of "<sentences>", so pos starts at the block's content.
			if (infoString.startsWith("<sentences>", pos2) == true) {
				pos = pos2 + 11;
				int pos3 = infoString.indexOf("</sentences>", pos);
				// When the closing tag is missing the map is left unchanged and scanning continues
				// just past the opening tag.
				if (pos3 > 0) {
					sentences.clear();
					String sentencesData = infoString.substring(pos, pos3);
					if ((sentencesData != null) && (sentencesData.length() > 0)) {
						sentencesData = sentencesData.trim();
						// Entries are separated by '#' and each has the form index;text, e.g.
						// "3;Good morning#7;Thanks" stores 3 and 7; only the first two ';' fields
						// are used, so "5;a;b" stores "a".
						String[] entries = sentencesData.split("#");
						for (int k = 0; k < entries.length; k++) {
							String entry = entries[k];
							entry = entry.trim();
							if (entry.length() == 0)
								continue;

							String[] tokens = entry.split(";");
							// Entries without a ';' are skipped.
							if ((tokens == null) || (tokens.length < 2))
								continue;

							try {
								// A non-numeric index is printed and only that entry is skipped; a
								// repeated index overwrites the earlier text.
								int sentIdx = Integer.parseInt(tokens[0]);
								sentences.put(sentIdx, tokens[1]);
							} catch (NumberFormatException e1) {
								e1.printStackTrace();
							}
						}
					}

					// 12 skips "</sentences>".
					pos = pos3 + 12;
				}
			} else if (infoString.startsWith("<vocs>", pos2) == true) {
				// 6 is the length of "<vocs>"; the content is split on commas, Java's split drops
				// trailing empty strings, and an empty block keeps the previous array.
				pos2 += 6;
				int pos3 = infoString.indexOf("</vocs>", pos2);

				String vocs = infoString.substring(pos2, pos3);
				if ((vocs != null) && (vocs.length() > 0)) {
					vocabularies = vocs.split(",");
				}
				// 7 skips "</vocs>".
				pos = pos3 + 7;
			} else if (infoString.startsWith("<statistics>", pos2) == true) {
				// 12 is the length of "<statistics>"; without a closing tag the loop resumes after
				// the opening tag.
				pos = pos2 + 12;
				int pos3 = infoString.indexOf("</statistics>", pos);
				if (pos3 <= 0)
					continue;

				// statistics start
				// GEPT
				int pos4 = infoString.indexOf("<GEPT>", pos);
				// Each group tag is searched from the start of the statistics content; a group is
				// read only when its closing tag is found, and the do-while(false) lets break skip
				// it otherwise.
				if (pos4 > 0) {
					pos4 += 6;
					int pos5 = infoString.indexOf("</GEPT>", pos4);
					do {
						if (pos5 <= 0)
							break;
						// level1
						int pos6 = infoString.indexOf("<level1>", pos4);
						// A level tag found after the group's closing tag, such as one in a later
						// group, is not used for this group.
						if (pos6 < pos5) {
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							int ival = 0;
							// Digits are accumulated in decimal until the first non-digit:
							// "<level1>1234<" goes 1, 12, 123, 1234; no digits at once give 0.
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							geptLevel1 = ival;
						}

						// level2
						pos6 = infoString.indexOf("<level2>", pos4);
						if (pos6 < pos5) {
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							int ival = 0;
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}

							geptLevel2 = ival;
						}

						// level3
						pos6 = infoString.indexOf("<level3>", pos4);
						if (pos6 < pos5) {
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							int ival = 0;
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							geptLevel3 = ival;
						}

						// others
						pos6 = infoString.indexOf("<others>", pos4);
						if (pos6 < pos5) {
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							int ival = 0;
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							// Of the four groups, only GEPT keeps its others value.
							geptOthers = ival;
						}

					} while (false);
				}

				// CEEC
				pos4 = infoString.indexOf("<CEEC>", pos);
				if (pos4 > 0) {
					// CEEC follows the same pattern with six stored levels.
					pos4 += 6;
					int pos5 = infoString.indexOf("</CEEC>", pos4);
					do {
						if (pos5 <= 0)
							break;
						// level1
						int pos6 = infoString.indexOf("<level1>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							ceecLevel1 = ival;
						}

						// level2
						pos6 = infoString.indexOf("<level2>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							ceecLevel2 = ival;
						}

						// level3
						pos6 = infoString.indexOf("<level3>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							ceecLevel3 = ival;
						}

						// level4
						pos6 = infoString.indexOf("<level4>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							ceecLevel4 = ival;
						}

						// level5
						pos6 = infoString.indexOf("<level5>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							ceecLevel5 = ival;
						}

						// level6
						pos6 = infoString.indexOf("<level6>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							ceecLevel6 = ival;
						}

						// others
						pos6 = infoString.indexOf("<others>", pos4);
						if (pos6 < pos5) {
							// The CEEC others digits are scanned but not stored.
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								pos6++;
								ch = infoString.charAt(pos6);
							}
						}
					} while (false);
				}

				// TOEIC
				pos4 = infoString.indexOf("<TOEIC>", pos);
				if (pos4 > 0) {
					// 7 is the length of "<TOEIC>"; only level1 is stored for this group.
					pos4 += 7;
					int pos5 = infoString.indexOf("</TOEIC>", pos4);
					do {
						if (pos5 <= 0)
							break;
						// level1
						int pos6 = infoString.indexOf("<level1>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							toeicLevel1 = ival;
						}

						// others
						pos6 = infoString.indexOf("<others>", pos4);
						if (pos6 < pos5) {
							// The TOEIC others digits are scanned but not stored.
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								pos6++;
								ch = infoString.charAt(pos6);
							}
						}
					} while (false);
				}

				// WF
				pos4 = infoString.indexOf("<WF>", pos);
				if (pos4 > 0) {
					// 4 is the length of "<WF>"; eight levels are read.
					pos4 += 4;
					int pos5 = infoString.indexOf("</WF>", pos4);
					do {
						if (pos5 <= 0)
							break;
						// level1
						int pos6 = infoString.indexOf("<level1>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							wfLevel1 = ival;
						}

						// level2
						pos6 = infoString.indexOf("<level2>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							wfLevel2 = ival;
						}

						// level3
						pos6 = infoString.indexOf("<level3>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							wfLevel3 = ival;
						}

						// level4
						pos6 = infoString.indexOf("<level4>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							wfLevel4 = ival;
						}

						// level5
						pos6 = infoString.indexOf("<level5>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							wfLevel5 = ival;
						}

						// level6
						pos6 = infoString.indexOf("<level6>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							wfLevel6 = ival;
						}

						// level7
						pos6 = infoString.indexOf("<level7>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							wfLevel7 = ival;
						}

						// level8
						pos6 = infoString.indexOf("<level8>", pos4);
						if (pos6 < pos5) {
							int ival = 0;
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								ival = ((ival * 10) + (ch - '0'));
								pos6++;
								ch = infoString.charAt(pos6);
							}
							wfLevel8 = ival;
						}

						// others
						pos6 = infoString.indexOf("<others>", pos4);
						if (pos6 < pos5) {
							// The WF others digits are scanned but not stored.
							pos6 += 8;
							char ch = infoString.charAt(pos6);
							while ((ch >= '0') && (ch <= '9')) {
								pos6++;
								ch = infoString.charAt(pos6);
							}
						}
					} while (false);
				}
				// 13 skips "</statistics>"; the group searches above never move pos.
				pos = pos3 + 13;
			} else {
				// An unrecognised tag is skipped to just after its '>'; with no '>' left the scan
				// moves one character past the '<'.
				pos = pos2 + 1;
				int pos5 = infoString.indexOf(">", pos2);
				if (pos5 > 0) {
					pos = pos5 + 1;
				}
			}
		} // -- end while
	}

}
