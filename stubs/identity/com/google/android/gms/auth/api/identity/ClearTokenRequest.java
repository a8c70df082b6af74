/*
 * Stand-in for Google's sign-in service: the token to forget.
 */
package com.google.android.gms.auth.api.identity;

/**
 * This stub holds only the token string, passed on as given.
 */
public final class ClearTokenRequest {
    final String token;

    private ClearTokenRequest(String token) {
        this.token = token;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String token;

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public ClearTokenRequest build() {
            return new ClearTokenRequest(token);
        }
    }
}
