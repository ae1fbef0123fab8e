/*
 * Provides a protobuf extension-registration hook whose empty body registers nothing.
 */
package com.fenrorex.logging.type;

import com.google.protobuf.ExtensionRegistryLite;

public final class LogSeverityProto {
  private LogSeverityProto() {}
  public static void registerAllExtensions(
          ExtensionRegistryLite registry) {
  }
}
