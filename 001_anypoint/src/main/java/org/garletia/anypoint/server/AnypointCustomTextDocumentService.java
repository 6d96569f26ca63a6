/*
 * Adds three JSON-RPC requests to the custom text document service: reading a descriptor, editing
 * it into a WorkspaceEdit, and listing dependency models. Each default method throws
 * UnsupportedOperationException, so an implementing class must override every request it actually
 * serves.
 */
package org.garletia.anypoint.server;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.garletia.als.server.custom.CustomTextDocumentService;
import org.garletia.anypoint.server.features.descriptor.DependencyModel;
import org.garletia.anypoint.server.features.descriptor.modify.DescriptorRequest;

public interface AnypointCustomTextDocumentService extends CustomTextDocumentService {
    /**
     * Get the descriptor
     */
    @JsonRequest
    default CompletableFuture<String> getDescriptor(TextDocumentIdentifier params) {
        // The exception is thrown directly, not returned as a failed future, so it surfaces when
        // the method is called.
        throw new UnsupportedOperationException();
    }

    /**
     * Set the descriptor
     */
    @JsonRequest
    default CompletableFuture<WorkspaceEdit> setDescriptor(DescriptorRequest params) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes a document identifier and returns its dependency models; there is no default behavior.
     */
    @JsonRequest
    default CompletableFuture<List<DependencyModel>> getDependencyModel(TextDocumentIdentifier params) {
        throw new UnsupportedOperationException();
    }
}
