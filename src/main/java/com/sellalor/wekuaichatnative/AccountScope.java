/*
 * An immutable value that pins one authenticated context: server host, positive account number, a
 * session identity string and two generation counters. Two scopes are equal only when all five
 * fields match. That lets AuthScopeState.isCurrent reject any scope captured before a later
 * install, 401 or UI rotation.
 */
package com.sellalor.wekuaichatnative;

import java.util.Objects;

public final class AccountScope {
    public final String host;
    public final long account;
    public final String authSessionIdentity;
    public final long tokenGeneration;
    public final long uiGeneration;

    public AccountScope(String host, long account, String authSessionIdentity, long tokenGeneration, long uiGeneration) {
        this.host = Objects.requireNonNull(host, "host");
        // Zero and negative accounts are refused, so a scope never describes the "no account"
        // state.
        if (account <= 0) throw new IllegalArgumentException("account must be positive");
        this.account = account;
        this.authSessionIdentity = Objects.requireNonNull(authSessionIdentity, "authSessionIdentity");
        this.tokenGeneration = tokenGeneration;
        this.uiGeneration = uiGeneration;
    }

    @Override public boolean equals(Object value) {
        if (this == value) return true;
        if (!(value instanceof AccountScope)) return false;
        AccountScope other = (AccountScope) value;
        // The cheap long comparisons run before the string equals calls.
        return account == other.account && tokenGeneration == other.tokenGeneration
                && uiGeneration == other.uiGeneration && host.equals(other.host)
                && authSessionIdentity.equals(other.authSessionIdentity);
    }

    @Override public int hashCode() {
        return Objects.hash(host, account, authSessionIdentity, tokenGeneration, uiGeneration);
    }
}
