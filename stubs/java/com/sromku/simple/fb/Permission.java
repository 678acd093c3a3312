/*
 * Stand-in for the com.sromku simple-fb library (not served by any registry), written from this
 * app's caller: SignInFragment (Permission.EMAIL). The permissions a Facebook sign-in asks for.
 */
package com.sromku.simple.fb;

public enum Permission {
    EMAIL
}
