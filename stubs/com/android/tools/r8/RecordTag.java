/*
 * Stand-in for R8's com.android.tools.r8.RecordTag, the base class that R8's record desugaring
 * gives to records; the build tool that supplies it is not served here.
 */
package com.android.tools.r8;

public abstract class RecordTag {
}
