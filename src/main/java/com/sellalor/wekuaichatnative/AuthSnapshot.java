/*
 * Pairs an AccountScope with a non-empty bearer token. toString prints only host and account, so
 * the token never appears in its string form.
 */
package com.sellalor.wekuaichatnative;

import java.util.Objects;

final class AuthSnapshot {
    final AccountScope scope;
    private final String bearer;

    AuthSnapshot(AccountScope scope, String bearer) {
        this.scope = Objects.requireNonNull(scope, "scope");
        this.bearer = Objects.requireNonNull(bearer, "bearer");
        if (bearer.isEmpty()) throw new IllegalArgumentException("bearer must not be empty");
    }

    String bearer() { return bearer; }

    @Override
    public String toString() {
        return "AuthSnapshot{" + scope.host + ", account=" + scope.account + "}";
    }
}
