/*
 * Starts the language server under Node. It opens a vscode-jsonrpc connection on the process's
 * stdin and stdout, builds the server with a notifier and a fetcher that accepts no dependency,
 * and binds the LSP handlers. Only then does it call listen, so every handler is registered before
 * any message is read.
 */
package org.garletia.anypoint.server

import amf.core.client.scala.resource.ResourceLoader
import org.garletia.als.server.{JsClientLogger, JsSerializationProps}
import org.garletia.als.vscode.{StreamMessageReader, StreamMessageWriter, VsCodeJsonRpc}
import org.garletia.anypoint.server.factory.AnypointClientNotifierFactory
import org.garletia.anypoint.server.protocol.AnypointProtocolConnectionBinder
import org.garletia.anypoint.server.scala.LanguageServerFactory
import org.garletia.apb.project.client.scala.environment.DependencyFetcher

import _root_.scala.scalajs.js

/**
 * The JavaScript language server over stdin/stdout; logs go to stderr. There is no Exchange client on JavaScript:
 * no dependency is fetched, and each is reported as a project error.
 */
object JsServerMain {
  def main(args: Array[String]): Unit = {
    val process    = js.Dynamic.global.process
    val connection = VsCodeJsonRpc.createMessageConnection(new StreamMessageReader(process.stdin),
                                                           new StreamMessageWriter(process.stdout))
    // All three levels go to console.error because stdout carries the JSON-RPC stream, and any
    // other text written there would corrupt its framing.
    val logger = new JsClientLogger {
      override def error(message: String): Unit = js.Dynamic.global.console.error(message)
      override def warn(message: String): Unit  = js.Dynamic.global.console.error(message)
      override def log(message: String): Unit   = js.Dynamic.global.console.error(message)
    }
    val notifier = AnypointClientNotifierFactory.createWithClientAware(logger)
    // accepts answers false for every gav, so a caller that checks it first never reaches fetch,
    // which throws.
    val noExchange = new DependencyFetcher {
      override def accepts(groupId: String, assetId: String, version: String): Boolean  = false
      override def fetch(groupId: String, assetId: String, version: String): ResourceLoader =
        throw new UnsupportedOperationException("no Exchange client on JavaScript")
    }
    // The same notifier goes to the factory, to withAnypointClientNotifier and, below, to the
    // binder, which connects it to this connection as its client.
    val server = new LanguageServerFactory(notifier, noExchange)
      .withAnypointClientNotifier(notifier)
      .withGovernanceMode(true)
      .build()
    AnypointProtocolConnectionBinder.bind(connection, server, notifier, new JsSerializationProps)
    connection.listen()
  }
}
