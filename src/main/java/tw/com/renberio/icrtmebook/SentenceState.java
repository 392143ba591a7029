/*
 * Plain holder for a sentence, a retry count and a start time.
 */
package tw.com.renberio.icrtmebook;

public class SentenceState {

    String sentence;
    int retryCount;
    long startTime;
}
