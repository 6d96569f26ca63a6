/*
 * Exposes to JavaScript one factory that wraps a JavaScript logger in a ClientLoggerAdapter and
 * returns a new AnypointClientConnection. The return type combines the notifier and client-aware
 * interfaces the server needs.
 */
package org.garletia.anypoint.server.factory

import org.garletia.als.server.{ClientLoggerAdapter, JsClientLogger}
import org.garletia.als.server.client.platform.{
  AlsClientNotifier,
  ClientNotifier
}
import org.garletia.als.server.protocol.client.AlsLanguageClientAware
import org.garletia.anypoint.server.platform.{
  AnypointClientConnection,
  AnypointClientNotifier
}
import org.garletia.anypoint.server.platform.client.AnypointLanguageClientAware
import org.garletia.lsp.client.LspLanguageClientAware

import scala.scalajs.js
import scala.scalajs.js.annotation.JSExportAll

@JSExportAll
object AnypointClientNotifierFactory {

  def createWithClientAware(logger: JsClientLogger): ClientNotifier
    with LspLanguageClientAware
    with AlsClientNotifier[js.Any]
    with AlsLanguageClientAware[js.Any]
    with AnypointClientNotifier
    with AnypointLanguageClientAware =
    // Each call builds a fresh connection and adapter. Nothing is cached or shared between calls.
    new AnypointClientConnection(new ClientLoggerAdapter(logger))
}
