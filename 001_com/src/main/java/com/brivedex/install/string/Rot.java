/*
 * Shifts each character by an amount that depends on its position: encode adds the shift and
 * decode subtracts it, each wrapping by 127. rot walks the string once, and getOffset swaps in a
 * new shift from diffMap only at the listed indices and keeps the current one otherwise.
 */
package com.brivedex.install.string;

import java.util.HashMap;
import java.util.Map;

/*
	This class encodes and decodes strings by shifting each character,
	with a shift amount that changes at fixed character positions
*/
public class Rot {
	public static String rotEncode(String input){
		return rot(input, true);
	}

	public static String rotDecode(String input){
		return rot(input, false);
	}

	public static char encode(char input, int rotNum){
		// Example: 'A' (65) with shift 3 gives 68; 126 with shift 3 reaches 129, at least 128, so
		// it wraps to 2.
		return (char)((input + rotNum >= 128) ? (input + rotNum - 127) : input + rotNum);
	}
	public static char decode(char input, int rotNum){
		// Wraps whenever input minus rotNum is at most rotNum; decoding 2 with shift 3 gives -1,
		// which becomes 126.
		return (char)((input - rotNum <= rotNum) ? (input - rotNum + 127) : input - rotNum);
	}

	private static String rot(String input, boolean encode){
		int rotNum = getOffset(0, 0);

		StringBuilder sb = new StringBuilder();
		int i = 0;
		for(char c : input.toCharArray()){
			sb.append(encode ? encode(c, rotNum) : decode(c, rotNum));
			// The shift for the next character is set after character i is written, so characters
			// 0 to 9 use 3, 10 to 19 use 5, 20 to 27 use 7, 28 to 36 use 6, 37 to 54 use 9 and
			// later ones 13.
			rotNum = getOffset(rotNum, i++);

		}
		return sb.toString();
	}

	private static Map<Integer, Integer> diffMap = new HashMap<Integer, Integer>(){
	    private static final long serialVersionUID = 1L;
	    {
	    	put(new Integer(0), new Integer(3));
	    	put(new Integer(9), new Integer(5));
	    	put(new Integer(19), new Integer(7));
	    	put(new Integer(27), new Integer(6));
	    	put(new Integer(36), new Integer(9));
	    	put(new Integer(54), new Integer(13));
	    }
	};

	private static int getOffset(int input, int index){
		if(index == 0 || index == 9 || index == 19 || index == 27 || index == 36 || index == 54){
			input = diffMap.get(index);
		}

		return input;
	}

}
