/*
 * Holds the live host, account, bearer token and session identity, all guarded by this object's
 * monitor. install and acceptAuthenticated401 each swap in a fresh random identity and bump both
 * generations, so every earlier captured AccountScope stops matching. rotateUi bumps only the UI
 * generation.
 */
package com.sellalor.wekuaichatnative;

import java.util.UUID;

final class AuthScopeState {
    private String host = "";
    private long account;
    private String identity = UUID.randomUUID().toString();
    private String token = "";
    private long tokenGeneration;
    private long uiGeneration;
    synchronized AccountScope install(String host, long account, String accessToken) {
        this.host = host; this.account = account; this.token = accessToken;
        this.identity = UUID.randomUUID().toString();
        this.tokenGeneration++; this.uiGeneration++;
        return capture();
    }
    /**
     * The AccountScope constructor throws here until install has stored a positive account,
     * because the starting account is 0.
     */
    synchronized AccountScope capture() {
        return new AccountScope(host, account, identity, tokenGeneration, uiGeneration);
    }
    synchronized boolean isCurrent(AccountScope scope) {
        return scope != null && scope.equals(capture());
    }
    synchronized void rotateUi() { uiGeneration++; }
    synchronized boolean acceptAuthenticated401(AccountScope scope) {
        if (!isCurrent(scope)) return false;
        token = ""; identity = UUID.randomUUID().toString();
        tokenGeneration++; uiGeneration++;
        return true;
    }
    synchronized String token() { return token; }
}
