/*
 * Stand-in for the ad SDK's AdView, which no registry here serves. Ad services are not rebuilt:
 * GLRenderer only declares a field of this type, so the class has no members.
 */
package com.google.android.gms.ads;

public class AdView {
}
