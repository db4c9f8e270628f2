package dev.brivanix.lazer

/** Supported USB Audio Class major version. */
enum class AndroidUacVersion {
    /**
     * Only UAC 1 and UAC 2 exist; no other major version is representable.
     */
    Uac1,
    Uac2,
}
