/*
 * Provides a protobuf extension-registration hook whose empty body registers nothing.
 */
package com.fenrorex.logging.type;

import com.google.protobuf.ExtensionRegistryLite;

public final class HttpRequestProto {
  private HttpRequestProto() {}
  public static void registerAllExtensions(
          ExtensionRegistryLite registry) {
  }
}
