/*
 * Extends the base language server factory with Anypoint-specific setup. Construction installs a
 * global path tweaker and the Exchange completion plugin, and the builder-style setters record the
 * cache path, size limit, governance mode and a client notifier. build() runs the governance setup
 * before the parent build; that setup wires an APB project configuration provider, an
 * Exchange-aware directory resolver and text sync. languageServerWithBasicFeatures adds the
 * descriptor-edit and ruleset request modules, so the setters must be called before building.
 */
package org.garletia.anypoint.server.scala

import amf.core.client.scala.resource.ResourceLoader
import amf.custom.validation.client.ProfileValidatorWebBuilder
import amf.custom.validation.client.scala.BaseProfileValidatorBuilder
import org.garletia.als.logger.Logger
import org.garletia.als.server.client.platform.ClientNotifier
import org.garletia.als.server.client.scala.LanguageServerBuilder
import org.garletia.als.server.modules.WorkspaceManagerFactory
import org.garletia.als.server.protocol.LanguageServer
import org.garletia.als.suggestions.CustomBaseCompletionPlugins
import org.garletia.amfintegration.amfconfiguration.EditorConfiguration
import org.garletia.anypoint.server.platform.{AnypointClientNotifier, ExchangeDirectoryResolverWrapper}
import org.garletia.anypoint.server.scala.modules.configuration.modifier.DescriptorEditManager
import org.garletia.anypoint.server.scala.modules.configuration.ExchangeConfigurationNotifier
import org.garletia.anypoint.server.scala.tools.rulesets.RulesetToolsManager
import org.garletia.anypoint.server.scala.textsync.AnypointTextDocumentSync
import org.garletia.anypoint.server.scala.workspace.{APBProjectConfigurationProvider, DependencyLocationUtils}
import org.garletia.anypoint.server.CachePath
import org.garletia.anypoint.suggestions.ExchangeModulesCompletionPlugin
import org.garletia.apb.project.client.scala.environment.DependencyFetcher
import org.garletia.exceptions.{PathTweaker, PathTweaks}

import scala.concurrent.ExecutionContext.Implicits.global

class LanguageServerFactory(clientNotifier: ClientNotifier,
                            dependencyFetcher: DependencyFetcher,
                            profileValidatorBuilder: BaseProfileValidatorBuilder = ProfileValidatorWebBuilder)
    extends org.garletia.als.server.client.scala.LanguageServerFactory(clientNotifier, profileValidatorBuilder) {

  // Installed globally on each construction. tweak and untweak read CachePath at call time, so a
  // later withCachePath still affects them, and both return the input when no rewrite applies.
  PathTweaks.setPathTweaker(new PathTweaker {
    override def tweak(s: String): String =
      DependencyLocationUtils.getFixedLocationUri(s, CachePath.getPath).getOrElse(s)
    override def untweak(s: String): String =
      DependencyLocationUtils.setFixedLocationUri(s, CachePath.getPath).getOrElse(s)
  })
  // Overwrites the global custom plugin list on every construction, leaving the Exchange modules
  // plugin as its only entry.
  CustomBaseCompletionPlugins.custom = Seq(ExchangeModulesCompletionPlugin)

  private var cachePath: Option[String]                                                   = None
  private var maxSize: Option[Int]                                                        = None
  // Resets the shared CachePath to None at construction, so a path set by an earlier factory is
  // dropped until withCachePath is called.
  CachePath.setPath(cachePath)
  private var govMode: Boolean                                                            = false
  private var singleExchangeConfigurationManager: Option[ExchangeConfigurationNotifier]   = None
  private var descriptorEditManager: Option[DescriptorEditManager]                        = None
  private var rulesetToolsManager: Option[RulesetToolsManager]                            = None
  private var anypointClientNotifier: Option[AnypointClientNotifier]                      = None

  /**
   * Created lazily on first access once a client notifier is set, then cached, so later
   * withAnypointClientNotifier calls do not replace it. It stays None while no client notifier
   * exists.
   */
  private def exchangeConfigurationManager: Option[ExchangeConfigurationNotifier] =
    this.singleExchangeConfigurationManager match {
      case Some(value) => Some(value)
      case _ if anypointClientNotifier.isDefined =>
        anypointClientNotifier.foreach(cn => singleExchangeConfigurationManager = Some(new ExchangeConfigurationNotifier(cn)))
        this.singleExchangeConfigurationManager
      case _                                     => None
    }

  def withAnypointClientNotifier(clientNotifier: AnypointClientNotifier): LanguageServerFactory = {
    anypointClientNotifier = Some(clientNotifier)
    this
  }

  def withGovernanceMode(gm: Boolean): LanguageServerFactory = {
    govMode = gm
    this
  }

  /**
   * Also updates the global CachePath, so the path tweaker installed at construction sees the new
   * value.
   */
  def withCachePath(cp: String): this.type = {
    this.cachePath = Some(cp)
    CachePath.setPath(cachePath)
    this
  }
  def withMaxSize(ms: Int): this.type = {
    this.maxSize = Some(ms)
    this
  }

  private[anypoint] def withAmfCustomValidationBuilder(builder: BaseProfileValidatorBuilder): this.type = {
    this.amfCustomValidatorBuilder = builder
    this
  }

  /**
   * Runs the governance setup when the argument is true without changing govMode. It calls
   * super.build() directly, so the setup is not repeated even if govMode is also true.
   */
  def build(governanceMode: Boolean): LanguageServer = {
    if (governanceMode) setGovernanceMode

    super.build()
  }

  override def build(): LanguageServer = {
    if (govMode) setGovernanceMode
    super.build()
  }

  private val languageServerFactory = "LanguageServerFactory"
  private val setGovernance         = "setGovernanceMode"

  /**
   * Must register its providers before super.build() runs. Loaders fall back to the platform's
   * when rl is empty. For example, with cachePath Some and a directory resolver present, the
   * resolver is replaced by an ExchangeDirectoryResolverWrapper around it; with cachePath None it
   * is left as is.
   */
  private def setGovernanceMode = {
    val resourceLoaders: Seq[ResourceLoader] =
      if (rl.isEmpty) EditorConfiguration.platform.loaders()
      else rl

    resourceLoaders.foreach((rl) =>
      Logger.debug(s"Setting GovernanceMode with RL: $rl", languageServerFactory, setGovernance))

    val configurationProvider =
      new APBProjectConfigurationProvider(dependencyFetcher, resourceLoaders, cachePath, maxSize)
    // if we have an exchange path we wrap it with a resolver to parse exchange paths
    cachePath.foreach(_ =>
      directoryResolver.foreach((dr) => {
        withDirectoryResolver(ExchangeDirectoryResolverWrapper(dr, cachePath))
        Logger.debug(s"- With directory resolver: $dr - cachePath: $cachePath", languageServerFactory, setGovernance)
      }))
    exchangeConfigurationManager.foreach(ecm => {
      Logger.debug(s"- With Exchange configuration Manager: $ecm", languageServerFactory, setGovernance)
      withWorkspaceConfigListener(ecm)
    })

    withProjectConfigurationProvider(Some(configurationProvider))
    // Each text sync built first hands its container to the shared configuration provider, so the
    // provider and the sync work on the same container.
    withTextDocumentSyncBuilder(
      (container, dependencies) => {
        configurationProvider.withContainer(container)
        new AnypointTextDocumentSync(configurationProvider, container, dependencies)
      })
  }

  /**
   * Registers the Exchange configuration notifier as initializable when one exists. A
   * DescriptorEditManager is added only when the configuration provider is an
   * APBProjectConfigurationProvider, as the governance setup installs, while a RulesetToolsManager
   * is added in every case.
   */
  override def languageServerWithBasicFeatures(
    builders: WorkspaceManagerFactory): LanguageServerBuilder = {
    val basicBuilder = super.languageServerWithBasicFeatures(builders)
    exchangeConfigurationManager.foreach(basicBuilder.addInitializable)
    configurationProvider match {
      case Some(provider: APBProjectConfigurationProvider) => {
        val manager = new DescriptorEditManager(provider, builders.configurationManager.getConfiguration())
        descriptorEditManager = Some(manager)
        basicBuilder.addRequestModule(manager)
      }
      case _ =>
        Logger.debug(
          s"Language Server created without DescriptorEditorManager, governance mode: $govMode",
          languageServerFactory,
          "languageServerWithBasicFeatures"
        )
    }

    val manager = new RulesetToolsManager(builders.workspaceManager)
    rulesetToolsManager = Some(manager)
    basicBuilder.addRequestModule(manager)
    basicBuilder
  }
}
