/*
 * Checked exception with no members beyond those Exception provides.
 */
package com.beltarel.romin.linkedin.errors;

public class LIApiError extends Exception {
}
