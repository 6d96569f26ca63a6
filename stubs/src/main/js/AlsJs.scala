// Stand-in for the JavaScript side of the language-server framework and of AMF: facades for vscode-jsonrpc (an npm
// package), the platform's file loader (node fs), the client logger and its adapter, plain-object LSP types, and the
// binder that connects the client roles and registers the LSP messages on a vscode-jsonrpc connection.
package amf.core.internal.unsafe {
  import amf.core.client.scala.resource.{Content, ResourceLoader}

  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.Future
  import scala.scalajs.js
  import scala.scalajs.js.annotation.JSImport

  @js.native @JSImport("fs", JSImport.Namespace)
  object Fs extends js.Object {
    def readFileSync(path: String, encoding: String): String = js.native
  }

  object CurrentPlatform extends Platform {
    override def loaders(): Seq[ResourceLoader] = Seq(new ResourceLoader {
      override def accepts(resource: String): Boolean = resource.startsWith("file:") || resource.startsWith("/")
      override def fetch(resource: String): Future[Content] =
        Future(new Content(Fs.readFileSync(resource.stripPrefix("file://"), "utf8"), resource))
    })
  }
}

package org.garletia.als.vscode {
  import scala.scalajs.js
  import scala.scalajs.js.annotation.JSImport

  @js.native trait ParameterStructures extends js.Object
  @js.native @JSImport("vscode-jsonrpc", "ParameterStructures")
  object ParameterStructures extends js.Object {
    /**
     * Only auto is bound here; vscode-jsonrpc's ParameterStructures also offers byPosition and
     * byName.
     */
    val auto: ParameterStructures = js.native
  }

  @js.native @JSImport("vscode-jsonrpc", "NotificationType")
  class NotificationType[P](method: String, parameterStructures: ParameterStructures) extends js.Object

  @js.native trait ProtocolConnection extends js.Object {
    def onRequest(method: String, handler: js.Function1[js.Dynamic, js.Any]): js.Any         = js.native
    def onNotification(method: String, handler: js.Function1[js.Dynamic, Unit]): js.Any     = js.native
    def sendNotification[P](notificationType: NotificationType[P], params: P): js.Promise[Unit] = js.native
    def listen(): Unit                                                                        = js.native
  }

  @js.native @JSImport("vscode-jsonrpc/node", "StreamMessageReader")
  class StreamMessageReader(readable: js.Any) extends js.Object

  @js.native @JSImport("vscode-jsonrpc/node", "StreamMessageWriter")
  class StreamMessageWriter(writable: js.Any) extends js.Object

  @js.native @JSImport("vscode-jsonrpc/node", JSImport.Namespace)
  object VsCodeJsonRpc extends js.Object {
    def createMessageConnection(reader: StreamMessageReader, writer: StreamMessageWriter): ProtocolConnection = js.native
  }
}

package org.garletia.lsp {
  import scala.scalajs.js

  package feature.common {
    @js.native trait ClientRange extends js.Object

    object ClientRange {
      private def position(p: Position) = js.Dynamic.literal(line = p.line, character = p.character)

      def apply(r: Range): ClientRange =
        js.Dynamic.literal(start = position(r.start), end = position(r.end)).asInstanceOf[ClientRange]
    }
  }

  package edit {
    @js.native trait ClientTextEdit extends js.Object
  }
}

package org.garletia.als.server {
  import org.garletia.als.logger.Logger
  import org.garletia.als.server.protocol.LanguageServer
  import org.garletia.als.server.protocol.client.AlsLanguageClient
  import org.garletia.als.vscode.ProtocolConnection
  import org.garletia.lsp.client.LspLanguageClient

  import scala.scalajs.js

  trait JsClientLogger extends js.Object {
    def error(message: String): Unit
    def warn(message: String): Unit
    def log(message: String): Unit
  }

  class ClientLoggerAdapter(logger: JsClientLogger) extends Logger {
    override def log(message: String, severity: String, component: String, subComponent: String): Unit = {
      val line = s"[$severity] $component.$subComponent: $message"
      severity match {
        case "ERROR"   => logger.error(line)
        case "WARNING" => logger.warn(line)
        case _         => logger.log(line)
      }
    }
  }

  class JsSerializationProps extends SerializationProps[js.Any]

  abstract class AbstractProtocolConnectionLanguageClient extends LspLanguageClient with AlsLanguageClient[js.Any] {
    val connection: ProtocolConnection
  }

  abstract class AbstractProtocolConnectionBinder[T] {
    def connectClient(protocolConnection: ProtocolConnection, clientAware: T): Unit

    def bind(protocolConnection: ProtocolConnection,
             languageServer: LanguageServer,
             clientAware: T,
             serializationProps: JsSerializationProps): Unit = {
      connectClient(protocolConnection, clientAware)
      val sync                    = languageServer.textDocumentSync
      def uri(p: js.Dynamic)      = p.textDocument.uri.asInstanceOf[String]
      def option[V](v: js.Any)    = Option(v).filter(!js.isUndefined(_)).map(_.asInstanceOf[V])
      protocolConnection.onRequest("initialize", { p =>
        val folders = option[js.Array[js.Dynamic]](p.workspaceFolders).map(_.toSeq.map(_.uri.asInstanceOf[String]))
        languageServer.initialize(folders.getOrElse(option[String](p.rootUri).toSeq))
        js.Dynamic.literal(capabilities = js.Dynamic.literal(textDocumentSync = 1))
      })
      protocolConnection.onRequest("shutdown", _ => null)
      protocolConnection.onNotification("exit", _ => js.Dynamic.global.process.exit(0))
      protocolConnection.onNotification("textDocument/didOpen", p => sync.didOpen(uri(p), p.textDocument.text.asInstanceOf[String]))
      protocolConnection.onNotification("textDocument/didChange", p =>
        p.contentChanges.asInstanceOf[js.Array[js.Dynamic]].lastOption.foreach(c => sync.didChange(uri(p), c.text.asInstanceOf[String])))
      protocolConnection.onNotification("textDocument/didSave", p => sync.didSave(uri(p)))
      protocolConnection.onNotification("textDocument/didClose", p => sync.didClose(uri(p)))
    }
  }
}
