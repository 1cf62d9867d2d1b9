/*
 * Placeholder whose onStart hook does no work when called.
 */
package com.renroto.tools;

public class LeanplumWrapper {
    public static void onStart() {
    }
}
