// Stand-in for Firebase Auth: sign-in result.
package com.google.firebase.auth;

public interface AuthResult {
}
