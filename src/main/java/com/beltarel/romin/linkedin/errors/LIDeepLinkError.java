/*
 * Checked exception with no members of its own, distinguished from the others only by type.
 */
package com.beltarel.romin.linkedin.errors;

public class LIDeepLinkError extends Exception {
}
