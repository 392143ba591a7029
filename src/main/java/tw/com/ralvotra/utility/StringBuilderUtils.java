/*
 * Replaces every occurrence in place, resuming each search after the inserted text so a
 * replacement that contains the search string is not replaced again.
 */
package tw.com.ralvotra.utility;

public class StringBuilderUtils
{
	public static void replaceAll(StringBuilder ts, String find, String change)
	{
		int k=0;
		for(k=ts.indexOf(find); k!=-1; k=ts.indexOf(find,k+change.length()))
			ts.replace(k,k+find.length(),change);
	}
}
