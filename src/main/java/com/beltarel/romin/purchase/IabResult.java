package com.beltarel.romin.purchase;

/**
 * Outcome of a billing operation: the store's response code (0 OK, 1 user canceled, 7 item already
 * owned, 8 item not owned, ...) and its description.
 */
public class IabResult {
    private static final String[] MESSAGES = {"OK", "User canceled", "Service unavailable", "Billing unavailable",
            "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return MESSAGES[response];
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
