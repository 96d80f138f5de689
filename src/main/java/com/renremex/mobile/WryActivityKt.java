/*
 * Declares an empty final class with no fields or methods.
 */
package com.renremex.mobile;

public final class WryActivityKt {}
