/*
 * The gateway reads this header for each request and rewrites it per received cookie.
 */
package dev.brivanix.lazer.gateway

/**
 * Keeps the session cookie (a Cookie header, "name=value; name2=value2") between runs. Null means
 * no session.
 */
interface GatewaySessionStore {
    var sessionCookie: String?
}
