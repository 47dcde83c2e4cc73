package com.pririvik.app.common;

/**
 * Classic (American) Soundex: the first letter, then up to three digits for the consonants that
 * follow, padded with zeros, so "Robert" and "Rupert" both give "R163".
 */
public class SoundEx {

    /**
     * Digit of each letter A..Z; 0 marks vowels, H, W and Y, which carry no code.
     */
    private static final String CODES = "01230120022455012623010202";

    private SoundEx() {

    }

    /**
     * Letters outside A..Z are skipped; a name without any gives "".
     */
    public static String encode(String name) {
        StringBuilder code = new StringBuilder(4);
        char previous = 0;
        for (char c : name.toUpperCase().toCharArray()) {
            if (c < 'A' || c > 'Z') {
                continue;
            }
            char digit = CODES.charAt(c - 'A');
            if (code.length() == 0) {
                code.append(c);
            } else if (digit != '0' && digit != previous) {
                code.append(digit);
                if (code.length() == 4) {
                    break;
                }
            }
            // H and W do not separate two letters of the same code; vowels do.
            if (c != 'H' && c != 'W') {
                previous = digit;
            }
        }
        if (code.length() == 0) {
            return "";
        }
        while (code.length() < 4) {
            code.append('0');
        }
        return code.toString();
    }
}
