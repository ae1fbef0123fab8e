/*
 * Extension registration for this package; registerAllExtensions adds nothing to the registry.
 */
package com.fenrorex.longrunning;

import com.google.protobuf.ExtensionRegistryLite;

public final class OperationsProto {
    private OperationsProto() {
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

}
