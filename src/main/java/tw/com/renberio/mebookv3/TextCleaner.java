/*
 * Strips parenthesised spans or angle-bracket tags from text using regular expressions.
 */
package tw.com.renberio.mebookv3;

public class TextCleaner {

	public static String removeParentheses(String text) {
		// The match is non-greedy, so "a(b)c(d)" becomes "ac".
		return text.replaceAll("[(](.*?)[)]", "");
	}
	
	public static String removeAngleBrackets(String text) {
		return text.replaceAll("<([^>]+)>", "");
	}
}
