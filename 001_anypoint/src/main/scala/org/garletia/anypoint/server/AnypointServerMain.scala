/*
 * Starts the Anypoint language server over JSON-RPC. launch turns the command-line arguments into
 * an Exchange connection provider and a server built by the factory, then wires that server into
 * an lsp4j launcher whose remote proxy becomes the Anypoint client of the shared connection.
 * Custom descriptor requests arrive through the delegated text-document service, which runs the
 * handler the server registered for each request type and converts the internal edit model to
 * lsp4j types. The client is connected only after the launcher exists, because the proxy comes
 * from it; listening is started by main or by the caller of launch.
 */
package org.garletia.anypoint.server

import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate
import org.eclipse.lsp4j.{Position, Range, TextDocumentIdentifier, TextEdit, WorkspaceEdit}
import org.garletia.als.server.lsp4j.{LanguageServerImpl, TextDocumentServiceImpl}
import org.garletia.als.server.modules.request.RequestType
import org.garletia.als.server.protocol.LanguageServer
import org.garletia.anypoint.server.features.descriptor.DependencyModel
import org.garletia.anypoint.server.features.descriptor.modify.DescriptorRequest
import org.garletia.anypoint.server.platform.{AnypointClientConnection, AnypointLanguageServerFactory}
import org.garletia.anypoint.server.platform.client.exchange.ExchangeClientConnectionProvider
import org.garletia.anypoint.server.platform.client.{AnypointLspClient, JvmAnypointLanguageClient}
import org.garletia.anypoint.server.scala.modules.configuration.modifier._
import org.garletia.lsp.{edit, feature}

import java.io.{InputStream, OutputStream}
import java.util.concurrent.CompletableFuture
import _root_.scala.concurrent.Future
import _root_.scala.jdk.CollectionConverters._
import _root_.scala.jdk.FutureConverters._

/**
 * JsonDelegate makes lsp4j expose the returned service's JSON-RPC methods as methods of this
 * server.
 */
trait AnypointLspServer {
  @JsonDelegate
  def getAnypointTextDocumentService: AnypointCustomTextDocumentService
}

/**
 * Serves the custom requests through the request modules of the language server.
 */
class AnypointTextDocumentService(server: LanguageServer)
    extends TextDocumentServiceImpl(server)
    with AnypointCustomTextDocumentService {
  /**
   * Runs the handler the server resolves for the type; with none, the returned future fails with
   * UnsupportedOperationException.
   */
  private def request[P, R](t: RequestType[P, R], params: P): CompletableFuture[R] =
    server
      .resolveHandler(t)
      .map(_(params))
      .getOrElse(Future.failed(new UnsupportedOperationException()))
      .asJava
      .toCompletableFuture

  /**
   * Only the uri of the lsp4j identifier is carried into the internal identifier.
   */
  override def getDescriptor(params: TextDocumentIdentifier): CompletableFuture[String] =
    request(GetDescriptorRequestType, feature.common.TextDocumentIdentifier(params.getUri))

  override def getDependencyModel(params: TextDocumentIdentifier): CompletableFuture[java.util.List[DependencyModel]] =
    // The Scala sequence is turned into a Java list to match the lsp4j interface's declared type.
    request(GetDependencyModelRequestType, feature.common.TextDocumentIdentifier(params.getUri)).thenApply(_.asJava)

  override def setDescriptor(params: DescriptorRequest): CompletableFuture[WorkspaceEdit] =
    // Each changed uri keeps its own list of edits, converted one by one, and the map becomes the
    // changes of the lsp4j WorkspaceEdit.
    request(SetDescriptorRequestType, params).thenApply(e => new WorkspaceEdit(e.changes.map {
      case (uri, edits) => uri -> edits.map(toLsp4j).asJava
    }.asJava))

  /**
   * Copies line and character of both ends unchanged, so a range from (0,0) to (3,1) keeps those
   * numbers.
   */
  private def toLsp4j(e: edit.TextEdit): TextEdit = {
    def position(p: feature.common.Position) = new Position(p.line, p.character)
    new TextEdit(new Range(position(e.range.start), position(e.range.end)), e.newText)
  }
}

class AnypointLanguageServerImpl(server: LanguageServer, documents: AnypointTextDocumentService)
    extends LanguageServerImpl(server, documents)
    with AnypointLspServer {
  /**
   * The same documents instance was given to the superclass, so standard and custom text-document
   * requests share one service.
   */
  override def getAnypointTextDocumentService: AnypointCustomTextDocumentService = documents
}

/**
 * The JVM language server over stdin/stdout. Nothing but LSP goes to stdout; logs go to stderr.
 */
object AnypointServerMain {
  val usage = "arguments: <exchange url> <token> <owner id> <organization id> <cache folder> [max size]"

  def main(args: Array[String]): Unit = {
    // Fewer than five arguments prints usage to stderr, since stdout carries LSP, and exits with
    // status 2; a sixth argument is optional.
    if (args.length < 5) { System.err.println(usage); sys.exit(2) }
    launch(args, System.in, System.out).startListening()
  }

  def launch(args: Array[String], in: InputStream, out: OutputStream): Launcher[AnypointLspClient] = {
    // Each getter reads its argument by position: endpoint, token, owner, organization.
    val provider = new ExchangeClientConnectionProvider {
      override def getEndpoint: String       = args(0)
      override def getToken: String          = args(1)
      override def getOwnerId: String        = args(2)
      override def getOrganizationId: String = args(3)
    }
    // This one connection goes both to the factory and to the notifier, and later receives the
    // client.
    val connection = AnypointClientConnection[Any]()
    val factory =
      // A sixth argument is parsed with toInt as the max size; a non-number throws
      // NumberFormatException before anything is built.
      if (args.length > 5) AnypointLanguageServerFactory(connection, args(4), provider, args(5).toInt)
      else AnypointLanguageServerFactory(connection, args(4), provider)
    val server = factory.withAnypointClientNotifier(connection).build()
    val launcher = new Launcher.Builder[AnypointLspClient]()
      .setLocalService(new AnypointLanguageServerImpl(server, new AnypointTextDocumentService(server)))
      .setRemoteInterface(classOf[AnypointLspClient])
      .setInput(in)
      .setOutput(out)
      .create()
    // The remote proxy exists only once create has run, so the Anypoint client can be connected
    // only here.
    connection.connectAnypoint(new JvmAnypointLanguageClient(launcher.getRemoteProxy))
    launcher
  }
}
