/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.sellalor.wekuaichatnative;

public final class SilkRecordingSession$$ExternalSyntheticBackportWithForwarding0 {
}
