/*
 * Lists the two issues a local library can report.
 */
package dev.brivanix.lazer

enum class LazerLocalLibraryIssue {
    ScanFailed, RootUnavailable
}
