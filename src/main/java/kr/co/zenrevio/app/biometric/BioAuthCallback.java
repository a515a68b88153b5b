/*
 * Reports a biometric result: an error code and message, or the plain and encrypted user id.
 */
package kr.co.zenrevio.app.biometric;

public interface BioAuthCallback {
    void onAuthFailure(int errorCode, String errorMessage);
    void onAuthSuccess(String userId, String encUserId);
}
