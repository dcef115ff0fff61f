package com.brivedex.nimbus;

/**
 * <P><strong>Purpose:</strong> Encodes and decodes to and from Base64 notation.
 **/
public class NimBase64
{
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";


    /**
     * Translates a byte array to a String representation in base 64.
     *
     * @param plain . byte array to convert to base 64
     * @return String in base 64
     */
    public static String encode(byte[] plain)
    {
        StringBuffer encoded = new StringBuffer();
        int ppos = 0;
        byte ptext;
        int code;


        // Each pass turns up to 3 bytes into 4 characters, and a short last group is padded with
        // "=". Example: the single byte 0x4D gives 19 and 16, so "TQ==". An empty array gives "".
        while (ppos < plain.length) {
            ptext = plain[ppos++];
            code = (ptext & 0xFC) >> 2;

            encoded.append(ALPHABET.charAt(code));

            code = (ptext & 0x03) << 4;

            if (ppos >= plain.length) {
                encoded.append(ALPHABET.charAt(code));
                encoded.append("==");
                break;
            }

            ptext = plain[ppos++];
            code |= (ptext & 0xF0) >> 4;

            encoded.append(ALPHABET.charAt(code));

            code = (ptext & 0x0F) << 2;

            if (ppos >= plain.length) {
                encoded.append(ALPHABET.charAt(code));
                encoded.append("=");
                break;
            }

            ptext = plain[ppos++];
            code |= (ptext & 0xC0) >> 6;

            encoded.append(ALPHABET.charAt(code));

            code = (ptext & 0x3F);

            encoded.append(ALPHABET.charAt(code));
        }

        return encoded.toString();
    }


    /**
     * Translates a String representation in base 64 to a byte array.
     *
     * @param encoded String representation in base 64 to convert
     * @return byte [] array
     * @throws com.brivedex.nimbus.NimException
     */
    public static byte[] decode(String encoded) throws NimException
    {
        byte[] decoded;
        // Each group of 4 characters yields 3 bytes, less one per trailing "=". "TQ==" gives 3 - 2
        // = 1 byte.
        int l = (encoded.length() / 4) * 3;
        int decodedPos = 0;
        int encodedPos = 0;
        int code;
        int bits;

        if (encoded.endsWith("==")) {
            l -= 2;
        } else if (encoded.endsWith("=")) {
            l -= 1;
        }

        decoded = new byte[l];

        // Input must hold whole groups of four characters, since each pass reads four.
        while (encodedPos < encoded.length()) {
            code = get(encoded.charAt(encodedPos++));
            bits = code << 2;
            code = get(encoded.charAt(encodedPos++));
            bits |= (code & 0x30) >> 4;

            decoded[decodedPos++] = (byte) (bits & 0xff);

            bits = (code & 0x0F) << 4;
            code = get(encoded.charAt(encodedPos++));

            // A "=" maps to -1 and ends decoding, so padding may stand only in the third or fourth
            // place of the last group.
            if (code == -1) {
                break;
            }

            bits |= (code & 0x3C) >> 2;

            decoded[decodedPos++] = (byte) (bits & 0xff);

            bits = (code & 0x03) << 6;
            code = get(encoded.charAt(encodedPos++));

            if (code == -1) {
                break;
            }

            bits |= code & 0x3F;

            decoded[decodedPos++] = (byte) (bits & 0xff);
        }

        return decoded;
    }


    /**
     * Verifies the position of given character in base 64, throws an exception if
     * the character is invalid
     * @param c character to verify
     * @return position in static ALPHABET, -1 if character is '=' character
     * @throws com.brivedex.nimbus.NimException if the character is not valid base 64
     */
    private static int get(char c) throws NimException
    {
        // Positions follow ALPHABET: 'A'-'Z' 0-25, 'a'-'z' 26-51, '0'-'9' 52-61, '+' 62, '/' 63.
        // Whitespace and line breaks are rejected with code 110.
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            return c + 26 - 'a';
        } else if (c >= '0' && c <= '9') {
            return c + 52 - '0';
        } else if (c == '+') {
            return 62;
        } else if (c == '/') {
            return 63;
        } else if (c == '=') {
            return -1;
        } else {
            throw new NimException(110,
                                   "Illegal base64 char '" + c + "'");
        }
    }


}
