/*
 * Another checked exception adding nothing to Exception; it is told apart by type alone.
 */
package com.beltarel.romin.linkedin.errors;

public class LIAuthError extends Exception {
}
