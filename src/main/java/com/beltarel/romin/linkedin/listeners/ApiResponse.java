package com.beltarel.romin.linkedin.listeners;

/**
 * Reply to a LinkedIn API call, passed to ApiListener.onApiSuccess.
 */
public class ApiResponse {
}
