// Stand-in for the language-server framework this program extends: the server builder, a LanguageServer that keeps
// the editor's documents, runs the workspace flow for each workspace folder (at initialize and whenever a folder's
// exchange.json is opened, changed or saved, the provider's state goes to every NewConfigurationListener), serves
// request modules by request type and completes through the custom completion plugins. No API-spec engine.
package org.garletia.als.configuration {
  import amf.core.client.scala.resource.{Content, ResourceLoader}

  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.Future

  class ProjectConfiguration(folder: String,
                             val mainFile: Option[String],
                             val directories: Set[String],
                             val profiles: Set[String],
                             val dependencies: Set[String],
                             val files: Set[String]) {
    def folder(): String = folder
  }

  case class MaxSizeCounter(maxSize: Int) {
    private var used = 0

    def add(size: Int): Boolean = synchronized {
      used += size
      used <= maxSize
    }
  }

  class MaxSizeResourceLoader(delegate: ResourceLoader, counter: MaxSizeCounter) extends ResourceLoader {
    override def accepts(resource: String): Boolean = delegate.accepts(resource)

    override def fetch(resource: String): Future[Content] = delegate.fetch(resource).map { c =>
      if (counter.add(c.stream.length)) c
      else throw new Exception(s"$resource passes the maximum size of ${counter.maxSize}")
    }
  }
}

package org.garletia.amfintegration {
  import amf.aml.client.scala.model.document.{Dialect, DialectInstance}
  import amf.core.client.scala.model.document.BaseUnit

  case class ValidationProfile(path: String, content: String, model: DialectInstance, definedBy: Dialect)

  object AmfImplicits {
    implicit class BaseUnitImp(bu: BaseUnit) {
      def flatRefs: Seq[BaseUnit] = bu.references.flatMap(r => r +: r.flatRefs).distinctBy(_.id)
    }
  }

  package amfconfiguration {
    import amf.apicontract.client.scala.AMFConfiguration
    import amf.core.client.scala.AMFParseResult
    import amf.core.client.scala.config.UnitCache
    import amf.core.client.scala.model.document.Module
    import amf.core.client.scala.resource.ResourceLoader
    import amf.core.client.scala.validation.AMFValidationResult
    import amf.core.internal.unsafe.PlatformSecrets
    import org.garletia.als.configuration.ProjectConfiguration

    import scala.concurrent.Future

    class EditorConfiguration(val resourceLoaders: Seq[ResourceLoader])
    object EditorConfiguration extends PlatformSecrets

    abstract class ProjectConfigurationState {
      val config: ProjectConfiguration
      def getCompanionForDialect(d: Dialect): Future[Option[Module]] = Future.successful(None)
      def customSetUp(amfConfiguration: AMFConfiguration): AMFConfiguration = amfConfiguration
      val extensions: Seq[Dialect]                   = Nil
      val profiles: Seq[ValidationProfile]           = Nil
      val results: Seq[AMFParseResult]               = Nil
      val resourceLoaders: Seq[ResourceLoader]       = Nil
      val projectErrors: Seq[AMFValidationResult]    = Nil
      val rootProjectConfiguration: AMFConfiguration = AMFConfiguration()
      def getProjectConfig: AMFConfiguration         = rootProjectConfiguration
      def cache: UnitCache                           = new UnitCache {}
    }

    class EmptyProjectConfigurationState(folder: String) extends ProjectConfigurationState {
      override val config = new ProjectConfiguration(folder, None, Set.empty, Set.empty, Set.empty, Set.empty)
    }
    object EmptyProjectConfigurationState extends EmptyProjectConfigurationState("")
  }
}

package org.garletia.als.server {
  abstract class SerializationProps[S]

  package client.platform {
    import org.garletia.als.server.protocol.client.{AlsLanguageClient, AlsLanguageClientAware}
    import org.garletia.lsp.client.{LspLanguageClient, LspLanguageClientAware}

    trait ClientNotifier
    trait AlsClientNotifier[S]

    abstract class AbstractClientConnection[S]
        extends ClientNotifier
        with LspLanguageClientAware
        with AlsClientNotifier[S]
        with AlsLanguageClientAware[S] {
      protected var clientProxy: Option[LspLanguageClient]       = None
      protected var alsClientProxy: Option[AlsLanguageClient[S]] = None

      override def connect(client: LspLanguageClient): Unit        = clientProxy = Some(client)
      override def connectAls(client: AlsLanguageClient[S]): Unit = alsClientProxy = Some(client)
    }
  }

  package protocol.client {
    trait AlsLanguageClient[S]
    trait AlsLanguageClientAware[S] {
      def connectAls(client: AlsLanguageClient[S]): Unit
    }
  }

  package modules {
    import amf.core.client.scala.resource.ResourceLoader
    import org.garletia.als.common.DirectoryResolver
    import org.garletia.als.server.textsync.{TextDocumentContainer, TextDocumentManager, TextListener}
    import org.garletia.als.server.workspace.{ProjectConfigurationProvider, WorkspaceManager}
    import org.garletia.amfintegration.amfconfiguration.EditorConfiguration

    import scala.concurrent.Future

    package diagnostic {
      trait DiagnosticNotificationsKind
    }

    package workspace {
      trait MainFileTree
    }

    package project {
      import org.garletia.amfintegration.amfconfiguration.ProjectConfigurationState

      trait NewConfigurationListener {
        def onNewAst(state: ProjectConfigurationState, uuid: String): Future[Unit]
        def onRemoveFile(uri: String): Unit
      }
    }

    class ConfigurationManager(configuration: EditorConfiguration) {
      def getConfiguration(): EditorConfiguration = configuration
    }

    class WorkspaceManagerFactory(val container: TextDocumentContainer,
                                  provider: Option[ProjectConfigurationProvider],
                                  listeners: Seq[project.NewConfigurationListener],
                                  val directoryResolver: Option[DirectoryResolver],
                                  loaders: Seq[ResourceLoader],
                                  syncBuilder: (TextDocumentContainer, Seq[TextListener]) => TextDocumentManager) {
      val configurationManager = new ConfigurationManager(new EditorConfiguration(container.getResourceLoader +: loaders))
      val workspaceManager     = new WorkspaceManager(provider, listeners)
      val textDocumentSync     = syncBuilder(container, Seq(workspaceManager))
    }

    package request {
      trait RequestType[P, R]

      trait RequestHandler[P, R] {
        def `type`: RequestType[P, R]
        def apply(params: P): Future[R]
      }

      trait RequestModule {
        def getRequestHandlers: Seq[RequestHandler[_, _]]
      }
    }
  }

  package textsync {
    import amf.core.client.scala.resource.{Content, ResourceLoader}

    import scala.collection.mutable
    import scala.concurrent.Future

    class TextDocumentContainer {
      private val documents = mutable.Map[String, String]()

      def update(uri: String, text: String): Unit = documents.update(uri, text)
      def remove(uri: String): Unit               = documents.remove(uri)
      def get(uri: String): Option[String]        = documents.get(uri)

      def getResourceLoader: ResourceLoader = new ResourceLoader {
        override def accepts(resource: String): Boolean = documents.contains(resource)
        override def fetch(resource: String): Future[Content] =
          Future.fromTry(scala.util.Try(new Content(documents(resource), resource)))
      }
    }

    trait TextListener {
      def onChange(uri: String): Unit
    }

    // full document sync: every open and change carries the whole text
    class TextDocumentManager(container: TextDocumentContainer, dependencies: Seq[TextListener]) {
      def didOpen(uri: String, text: String): Unit   = changed(uri, text)
      def didChange(uri: String, text: String): Unit = changed(uri, text)
      def didSave(uri: String): Unit                 = dependencies.foreach(_.onChange(uri))
      def didClose(uri: String): Unit                = container.remove(uri)

      protected def changed(uri: String, text: String): Unit = {
        container.update(uri, text)
        dependencies.foreach(_.onChange(uri))
      }
    }
  }

  package workspace {
    import org.garletia.als.configuration.ProjectConfiguration
    import org.garletia.als.logger.Logger
    import org.garletia.als.server.modules.project.NewConfigurationListener
    import org.garletia.als.server.modules.workspace.MainFileTree
    import org.garletia.als.server.textsync.TextListener
    import org.garletia.amfintegration.ValidationProfile
    import org.garletia.amfintegration.amfconfiguration.ProjectConfigurationState
    import org.garletia.apb.project.internal.parser.APBEnv

    import scala.concurrent.ExecutionContext.Implicits.global
    import scala.concurrent.Future

    trait ProjectConfigurationProvider {
      def newProjectConfiguration(projectConfiguration: ProjectConfiguration): Future[ProjectConfigurationState]
      def afterNewTree(folder: String, tree: MainFileTree): Future[Unit]
      def getProjectInfo(folder: String): Option[Future[ProjectConfigurationState]]
      def getProfiles(folder: String): Future[List[ValidationProfile]]
      def getMainFile(folder: String): Option[Future[String]]
    }

    class WorkspaceManager(provider: Option[ProjectConfigurationProvider], listeners: Seq[NewConfigurationListener])
        extends TextListener {
      private var folders: Seq[String] = Nil
      private var version              = 0

      def initialize(workspaceFolders: Seq[String]): Future[Unit] = {
        folders = workspaceFolders
        Future.sequence(folders.map(refresh)).map(_ => ())
      }

      override def onChange(uri: String): Unit =
        folders.filter(f => uri == f.stripSuffix("/") + "/" + APBEnv.descriptorFileName).foreach(refresh)

      private def refresh(folder: String): Future[Unit] =
        provider.flatMap(_.getProjectInfo(folder)) match {
          case Some(state) =>
            state
              .flatMap { s =>
                version += 1
                Future.sequence(listeners.map(_.onNewAst(s, s"$folder#$version")))
              }
              .map(_ => ())
              .recover { case e => Logger.error(s"$folder: ${e.getMessage}", "WorkspaceManager", "refresh") }
          case None => Future.unit
        }
    }
  }

  package protocol {
    import org.garletia.als.server.modules.WorkspaceManagerFactory
    import org.garletia.als.server.modules.request.{RequestHandler, RequestModule, RequestType}
    import org.garletia.als.server.textsync.TextDocumentManager
    import org.garletia.als.suggestions.{CompletionParams, CustomBaseCompletionPlugins}
    import org.garletia.lsp.InitializableModule

    import scala.concurrent.ExecutionContext.Implicits.global
    import scala.concurrent.Future

    class LanguageServer(builders: WorkspaceManagerFactory,
                         initializables: Seq[InitializableModule[_, _]],
                         requestModules: Seq[RequestModule]) {
      val textDocumentSync: TextDocumentManager = builders.textDocumentSync

      // completes once every folder's configuration went to the listeners
      def initialize(workspaceFolders: Seq[String]): Future[Unit] = {
        initializables.foreach(_.applyConfig(None))
        Future
          .sequence(initializables.map(_.initialize()))
          .flatMap(_ => builders.workspaceManager.initialize(workspaceFolders))
      }

      def completion(uri: String, line: Int, character: Int): Future[Seq[String]] = {
        val text   = builders.container.get(uri).getOrElse("")
        val prefix = text.split("\n", -1).lift(line).getOrElse("").take(character).split("[\\s\"']", -1).last
        val params = CompletionParams(uri, prefix, builders.directoryResolver)
        Future.sequence(CustomBaseCompletionPlugins.custom.map(_.resolve(params))).map(_.flatten)
      }

      def resolveHandler[P, R](t: RequestType[P, R]): Option[RequestHandler[P, R]] =
        requestModules.flatMap(_.getRequestHandlers).find(_.`type` == t).map(_.asInstanceOf[RequestHandler[P, R]])
    }
  }

  package client.scala {
    import amf.core.client.scala.plugin.AMFPlugin
    import amf.core.client.scala.resource.ResourceLoader
    import amf.custom.validation.client.scala.{BaseProfileValidatorBuilder, CustomValidator}
    import org.garletia.als.common.DirectoryResolver
    import org.garletia.als.logger.Logger
    import org.garletia.als.server.client.platform.ClientNotifier
    import org.garletia.als.server.modules.WorkspaceManagerFactory
    import org.garletia.als.server.modules.diagnostic.DiagnosticNotificationsKind
    import org.garletia.als.server.modules.project.NewConfigurationListener
    import org.garletia.als.server.modules.request.RequestModule
    import org.garletia.als.server.protocol.LanguageServer
    import org.garletia.als.server.textsync.{TextDocumentContainer, TextDocumentManager, TextListener}
    import org.garletia.als.server.workspace.ProjectConfigurationProvider
    import org.garletia.amfintegration.amfconfiguration.EditorConfiguration
    import org.garletia.lsp.InitializableModule

    class LanguageServerBuilder(builders: WorkspaceManagerFactory) {
      private var initializables: Seq[InitializableModule[_, _]] = Nil
      private var requestModules: Seq[RequestModule]            = Nil

      def addInitializable(m: InitializableModule[_, _]): this.type = { initializables :+= m; this }
      def addRequestModule(m: RequestModule): this.type             = { requestModules :+= m; this }
      def build(): LanguageServer                                   = new LanguageServer(builders, initializables, requestModules)
    }

    class LanguageServerFactory(clientNotifier: ClientNotifier, profileValidatorBuilder: BaseProfileValidatorBuilder) {
      protected var amfCustomValidatorBuilder: BaseProfileValidatorBuilder           = profileValidatorBuilder
      protected var rl: Seq[ResourceLoader]                                          = Nil
      protected var directoryResolver: Option[DirectoryResolver]                     = None
      protected var configurationProvider: Option[ProjectConfigurationProvider]      = None
      private var listeners: Seq[NewConfigurationListener]                           = Nil
      private var syncBuilder: (TextDocumentContainer, Seq[TextListener]) => TextDocumentManager =
        new TextDocumentManager(_, _)
      // kept for the validation and diagnostics engine, which this stand-in does not rebuild
      protected var serializationProps: Option[SerializationProps[_]]        = None
      protected var notificationKind: Option[DiagnosticNotificationsKind]    = None
      protected var amfPlugins: Seq[AMFPlugin]                               = Nil
      protected var amfCustomValidator: Option[CustomValidator]              = None

      def withSerializationProps(p: SerializationProps[_]): this.type          = { serializationProps = Some(p); this }
      def withResourceLoaders(loaders: Seq[ResourceLoader]): this.type         = { rl = loaders; this }
      def withAdditionalResourceLoader(loader: ResourceLoader): this.type      = { rl :+= loader; this }
      def withAdditionalResourceLoaders(loaders: Seq[ResourceLoader]): this.type = { rl ++= loaders; this }
      def withLogger(logger: Logger): this.type                                = { Logger.withLogger(logger); this }
      def withNotificationKind(k: DiagnosticNotificationsKind): this.type      = { notificationKind = Some(k); this }
      def withDirectoryResolver(dr: DirectoryResolver): this.type              = { directoryResolver = Some(dr); this }
      def withAmfPlugins(plugins: Seq[AMFPlugin]): this.type                   = { amfPlugins = plugins; this }
      def withAmfCustomValidator(v: CustomValidator): this.type                = { amfCustomValidator = Some(v); this }
      def withWorkspaceConfigListener(l: NewConfigurationListener): this.type  = { listeners :+= l; this }
      def withProjectConfigurationProvider(p: Option[ProjectConfigurationProvider]): this.type = {
        configurationProvider = p
        this
      }
      def withTextDocumentSyncBuilder(b: (TextDocumentContainer, Seq[TextListener]) => TextDocumentManager): this.type = {
        syncBuilder = b
        this
      }

      def languageServerWithBasicFeatures(builders: WorkspaceManagerFactory): LanguageServerBuilder =
        new LanguageServerBuilder(builders)

      def build(): LanguageServer = {
        val loaders = if (rl.isEmpty) EditorConfiguration.platform.loaders() else rl
        val builders = new WorkspaceManagerFactory(new TextDocumentContainer, configurationProvider, listeners,
                                                   directoryResolver, loaders, syncBuilder)
        languageServerWithBasicFeatures(builders).build()
      }
    }
  }
}

package org.garletia.als.suggestions {
  import org.garletia.als.common.DirectoryResolver

  import scala.concurrent.Future

  // prefix: the path being typed at the cursor
  case class CompletionParams(uri: String, prefix: String, directoryResolver: Option[DirectoryResolver])

  trait CompletionPlugin {
    def resolve(params: CompletionParams): Future[Seq[String]]
  }

  object CustomBaseCompletionPlugins {
    var custom: Seq[CompletionPlugin] = Nil
  }
}
