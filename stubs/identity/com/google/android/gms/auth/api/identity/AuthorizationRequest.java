/*
 * Stand-in for Google's sign-in service: the scopes an authorization asks for.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub keeps only each scope's URI string, in the order given, not the Scope objects.
 */
public final class AuthorizationRequest {
    final List<String> scopes = new ArrayList<>();

    private AuthorizationRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final AuthorizationRequest request = new AuthorizationRequest();

        public Builder setRequestedScopes(List<Scope> scopes) {
            for (Scope scope : scopes) {
                request.scopes.add(scope.getScopeUri());
            }
            return this;
        }

        public AuthorizationRequest build() {
            return request;
        }
    }
}
