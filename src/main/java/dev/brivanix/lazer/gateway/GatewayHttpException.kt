package dev.brivanix.lazer.gateway

/**
 * Thrown when the service answers with a status outside 2xx; 488 means the listen-together room is
 * closed.
 */
class GatewayHttpException(val statusCode: Int) : Exception("gateway HTTP status $statusCode")
