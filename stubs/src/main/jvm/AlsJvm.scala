// Stand-in for the JVM side of the language-server framework and of AMF: the platform's file loader (java.nio), the
// client-facing resource loader and directory resolver with their conversions (file URIs become OS paths), the
// platform server factory, and a generic lsp4j adapter that serves a LanguageServer over JSON-RPC.
package amf.core.internal.unsafe {
  import amf.core.client.scala.resource.{Content, ResourceLoader}

  import java.nio.charset.StandardCharsets.UTF_8
  import java.nio.file.{Files, Paths}
  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.Future

  object CurrentPlatform extends Platform {
    /**
     * Only local files load here: the loader accepts file: URIs and absolute paths and reads them
     * with java.nio, unlike AMF's JVM platform loaders, which also fetch HTTP resources.
     */
    override def loaders(): Seq[ResourceLoader] = Seq(new ResourceLoader {
      override def accepts(resource: String): Boolean = resource.startsWith("file:") || resource.startsWith("/")
      override def fetch(resource: String): Future[Content] =
        Future(new Content(new String(Files.readAllBytes(Paths.get(resource.stripPrefix("file://"))), UTF_8), resource))
    })
  }
}

package amf.core.client.platform.resource {
  import amf.core.client.scala.resource.Content

  import java.util.concurrent.CompletableFuture

  trait ClientResourceLoader {
    def fetch(resource: String): CompletableFuture[Content]
    /**
     * In this stub accepts has no body, so every client loader must define it; in AMF it defaults
     * to accepting every resource.
     */
    def accepts(resource: String): Boolean
  }
}

package org.garletia.als.configuration {
  import java.util.concurrent.CompletableFuture

  trait ClientDirectoryResolver {
    def exists(path: String): CompletableFuture[Boolean]
    def readDir(path: String): CompletableFuture[java.util.List[String]]
    def isDirectory(path: String): CompletableFuture[Boolean]
  }
}

package org.garletia.als.server {
  import amf.core.client.platform.resource.ClientResourceLoader
  import amf.core.client.scala.plugin.AMFPlugin
  import amf.core.client.scala.resource.{Content, ResourceLoader}
  import org.garletia.als.common.DirectoryResolver
  import org.garletia.als.configuration.ClientDirectoryResolver
  import org.garletia.als.logger.Logger

  import _root_.scala.concurrent.Future
  import _root_.scala.concurrent.ExecutionContext.Implicits.global
  import _root_.scala.jdk.CollectionConverters._
  import _root_.scala.jdk.FutureConverters._
  import _root_.scala.language.implicitConversions

  package custom {
    trait CustomTextDocumentService
  }

  object ALSConverters {
    type ClientList[E]   = java.util.List[E]
    type ClientLogger    = Logger
    type ClientAMFPlugin = AMFPlugin

    implicit class ClientListConverter[E](list: ClientList[E]) {
      def asInternal[T](implicit convert: E => T): Seq[T] = list.asScala.map(convert).toSeq
    }

    implicit def resourceLoaderAsInternal(c: ClientResourceLoader): ResourceLoader = new ResourceLoader {
      override def accepts(resource: String): Boolean       = c.accepts(resource)
      override def fetch(resource: String): Future[Content] = c.fetch(resource).asScala
    }

    // the client's resolver works on OS paths
    implicit def directoryResolverAsInternal(c: ClientDirectoryResolver): DirectoryResolver = new DirectoryResolver {
      private def path(uri: String): String                = uri.stripPrefix("file://")
      override def exists(p: String): Future[Boolean]      = c.exists(path(p)).asScala
      override def readDir(p: String): Future[Seq[String]] = c.readDir(path(p)).asScala.map(_.asScala.toSeq)
      override def isDirectory(p: String): Future[Boolean] = c.isDirectory(path(p)).asScala
    }
  }

  package client.platform {
    import amf.custom.validation.client.platform.CustomValidator
    import org.garletia.als.server.ALSConverters._
    import org.garletia.als.server.client.scala.LanguageServerFactory
    import org.garletia.als.server.modules.diagnostic.DiagnosticNotificationsKind
    import org.garletia.als.server.protocol.LanguageServer

    abstract class AlsLanguageServerFactory(clientNotifier: ClientNotifier) {
      val _internal: LanguageServerFactory
      def withSerializationProps(serializationProps: SerializationProps[_]): this.type
      def withResourceLoaders(rl: ClientList[ClientResourceLoader]): this.type
      def withAdditionalResourceLoader(rl: ClientResourceLoader): this.type
      def withAdditionalResourceLoaders(rl: ClientList[ClientResourceLoader]): this.type
      def withLogger(logger: ClientLogger): this.type
      def withNotificationKind(notificationsKind: DiagnosticNotificationsKind): this.type
      def withNotificationKind(notificationsKind: Option[DiagnosticNotificationsKind]): this.type
      def withDirectoryResolver(dr: ClientDirectoryResolver): this.type
      def withAmfPlugins(plugins: ClientList[ClientAMFPlugin]): this.type
      def withAmfCustomValidator(validator: CustomValidator): this.type
      def build(): LanguageServer
    }
  }

  package lsp4j {
    import org.eclipse.lsp4j._
    import org.eclipse.lsp4j.jsonrpc.messages.Either
    import org.eclipse.lsp4j.services.{TextDocumentService, WorkspaceService}
    import org.garletia.als.server.protocol.LanguageServer

    import java.util.concurrent.CompletableFuture

    class LanguageServerImpl(server: LanguageServer, textDocumentService: TextDocumentService)
        extends org.eclipse.lsp4j.services.LanguageServer {
      override def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = {
        val folders = Option(params.getWorkspaceFolders).map(_.asScala.map(_.getUri).toSeq)
        server.initialize(folders.getOrElse(Option(params.getRootUri).toSeq))
        val capabilities = new ServerCapabilities()
        capabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
        capabilities.setCompletionProvider(new CompletionOptions())
        CompletableFuture.completedFuture(new InitializeResult(capabilities))
      }
      override def shutdown(): CompletableFuture[AnyRef] = CompletableFuture.completedFuture(null)
      override def exit(): Unit                          = System.exit(0)
      override def getTextDocumentService: TextDocumentService = textDocumentService
      override def getWorkspaceService: WorkspaceService = new WorkspaceService {
        override def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = {}
        override def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit   = {}
      }
    }

    class TextDocumentServiceImpl(server: LanguageServer) extends TextDocumentService {
      override def didOpen(params: DidOpenTextDocumentParams): Unit =
        server.textDocumentSync.didOpen(params.getTextDocument.getUri, params.getTextDocument.getText)
      override def didChange(params: DidChangeTextDocumentParams): Unit =
        params.getContentChanges.asScala.lastOption.foreach(c =>
          server.textDocumentSync.didChange(params.getTextDocument.getUri, c.getText))
      override def didClose(params: DidCloseTextDocumentParams): Unit = server.textDocumentSync.didClose(params.getTextDocument.getUri)
      override def didSave(params: DidSaveTextDocumentParams): Unit   = server.textDocumentSync.didSave(params.getTextDocument.getUri)
      override def completion(
          params: CompletionParams): CompletableFuture[Either[java.util.List[CompletionItem], CompletionList]] =
        server
          .completion(params.getTextDocument.getUri, params.getPosition.getLine, params.getPosition.getCharacter)
          .map(labels => Either.forLeft[java.util.List[CompletionItem], CompletionList](labels.map(new CompletionItem(_)).asJava))
          .asJava
          .toCompletableFuture
    }
  }
}
