package org.garletia.anypoint.server.scala.textsync

import org.garletia.als.server.textsync.{TextDocumentContainer, TextDocumentManager, TextListener}
import org.garletia.anypoint.server.scala.workspace.APBProjectConfigurationProvider
import org.garletia.apb.project.internal.parser.APBEnv

/**
 * Document sync that also rebuilds a folder's configuration from the editor's text of its descriptor, before the
 * listeners (the workspace manager among them) hear of the change.
 */
class AnypointTextDocumentSync(configurationProvider: APBProjectConfigurationProvider,
                               container: TextDocumentContainer,
                               dependencies: Seq[TextListener])
    extends TextDocumentManager(container, dependencies) {
  private val descriptorSuffix = "/" + APBEnv.descriptorFileName

  override protected def changed(uri: String, text: String): Unit = {
    if (uri.endsWith(descriptorSuffix)) configurationProvider.handleDescriptor(uri.stripSuffix(descriptorSuffix), text)
    super.changed(uri, text)
  }
}
