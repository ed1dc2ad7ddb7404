package com.qualavik.mylittlepet.billing;

/**
 * Represents the result of an in-app billing operation good/bad... <br>
 * A IabResult is returned by many of the [IabHelper] methods.
 */
public class IabResult {
    /**
     * Only response 0 is success; every other code is a failure.
     */
    int response;
    String message;

    /**
     * constructor
     * @param r response
     * @param message
     */
    public IabResult(int r, String message) {
        this.response = r;
        // A null or blank message falls back to the code's description. Otherwise the description
        // is appended, e.g. "Timed out (response: <desc>)".
        if(message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(r);
        }
        else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(r) + ")";
        }
    }

    /**
     * get response
     * @return response
     */
    public int getResponse() { return response; }

    /**
     * get message
     * @return message
     */
    public String getMessage() { return message; }

    /**
     * success check
     * @return 성공여부: 성공하면 true, 실패하면 false
     */
    public boolean isSuccess() { return response == 0; }

    /**
     * failure check
     * @return 실패여부: 실패하면 true, 성공하면 false
     */
    public boolean isFailure() { return !isSuccess(); }

    /**
     * string
     * @return string
     */
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
