package com.renroto.tools;

/**
 * XORs each character of the input with the key's characters in turn, so the same call encodes
 * and decodes.
 */
public class XOREncryption {
    public static String encryptDecrypt(String key, String input) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            output.append((char) (input.charAt(i) ^ key.charAt(i % key.length())));
        }
        return output.toString();
    }
}
