/*
 * Connects a protocol connection to a component that plays three client roles, and sends
 * project-configuration changes over that connection. The binder object gives the component a
 * client backed by the connection for each role. The client case class turns notifyChanges calls
 * into a "projectChanges" notification carrying converted parameters. bind passes everything on to
 * the inherited implementation.
 */
package org.garletia.anypoint.server.protocol

import org.garletia.als.server.{AbstractProtocolConnectionBinder, AbstractProtocolConnectionLanguageClient, JsSerializationProps}
import org.garletia.als.server.protocol.LanguageServer
import org.garletia.als.server.protocol.client.AlsLanguageClientAware
import org.garletia.als.vscode.ProtocolConnection
import org.garletia.anypoint.server.platform.client.{AnypointLanguageClient, AnypointLanguageClientAware}
import org.garletia.anypoint.server.modules.configuration.ClientProjectConfigurationParams
import org.garletia.anypoint.server.protocol.types.ProjectChangesEventNotification
import org.garletia.anypoint.server.scala.modules.configuration.ProjectConfigurationParams
import org.garletia.lsp.client.LspLanguageClientAware

import scala.scalajs.js
import scala.scalajs.js.annotation.JSExportAll

@JSExportAll
object AnypointProtocolConnectionBinder
    extends AbstractProtocolConnectionBinder[LspLanguageClientAware with AlsLanguageClientAware[js.Any] with AnypointLanguageClientAware] {
  /**
   * Each of the three calls builds its own wrapper around the same connection. The wrapper is a
   * case class holding only the connection, so the three are equal and all send through one
   * channel.
   */
  override def connectClient(protocolConnection: ProtocolConnection,
                             clientAware: LspLanguageClientAware with AlsLanguageClientAware[js.Any] with AnypointLanguageClientAware): Unit = {
    clientAware.connect(AnypointProtocolConnectionClient(protocolConnection))
    clientAware.connectAls(AnypointProtocolConnectionClient(protocolConnection))
    clientAware.connectAnypoint(AnypointProtocolConnectionClient(protocolConnection))
  }

  // redeclared so that it is exported to JavaScript together with connectClient
  override def bind(protocolConnection: ProtocolConnection,
                    languageServer: LanguageServer,
                    clientAware: LspLanguageClientAware with AlsLanguageClientAware[js.Any] with AnypointLanguageClientAware,
                    serializationProps: JsSerializationProps): Unit =
    // Passes its arguments on unchanged, so binding behaves exactly as in the parent binder.
    super.bind(protocolConnection, languageServer, clientAware, serializationProps)
}

case class AnypointProtocolConnectionClient(override val connection: ProtocolConnection)
    extends AbstractProtocolConnectionLanguageClient
    with AnypointLanguageClient {
  override def notifyChanges(params: ProjectConfigurationParams): Unit = {
    // The Scala-side params are wrapped in ClientProjectConfigurationParams because the
    // notification type is declared for that type, not for ProjectConfigurationParams.
    connection.sendNotification(ProjectChangesEventNotification.`type`, ClientProjectConfigurationParams(params))
  }
}
