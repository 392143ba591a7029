/*
 * Wraps IabHelper with a static reference to the most recently constructed helper and a ready flag
 * that starts false and can only be set true.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;

import com.example.android.trivialdrivesample.util.IabHelper;

public class PurchaseHelper extends IabHelper {
	
	private boolean ready = false;
	
	private static PurchaseHelper instance;
	
	public PurchaseHelper(Context context, String publicKey) {
		super(context, publicKey);
		instance = this;
	}
	
	public static PurchaseHelper getInstance() {
		return instance;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void setReady() {
		ready = true;
	}
}
