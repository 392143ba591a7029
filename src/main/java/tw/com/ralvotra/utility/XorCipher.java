/*
 * XORs bytes in place: modes 1 and 3 toggle each byte's top bit, modes 2 and 4 apply a
 * 33-character repeating key, and other modes do nothing. The same call both encodes and decodes.
 */
package tw.com.ralvotra.utility;

public class XorCipher 
{
	public static void xorBytes(int mode, byte[] buf) 
	{
		if(1==mode||3==mode)
			for(int i=0,N=buf.length; i<N; i++)
				buf[i] ^= 0x80;
		else if(2==mode||4==mode)
		{
			String key = "XOR_KEY_PLACEHOLDER_0123456789ABC";
			for(int i=0,N=buf.length; i<N; i++)
				buf[i] ^= key.charAt(i%33);
		}
	}
}
