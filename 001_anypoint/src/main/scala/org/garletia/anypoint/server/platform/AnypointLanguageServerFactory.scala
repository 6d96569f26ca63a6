/*
 * Builds an Anypoint-flavoured language server by wrapping an internal LanguageServerFactory that
 * holds all configuration. The builder methods pass their argument to _internal and return the
 * same instance, so callers chain setters and then call build. Client-side lists and the custom
 * validator are converted to internal types with asInternal before they are handed over. The
 * companion object's apply overloads wire a dependency fetcher from an Exchange repository with a
 * file-system cache, then preset the cache path, the directory resolver and governance mode.
 * Because every setting lives in _internal, setters must run before build for their values to
 * reach the built server.
 */
package org.garletia.anypoint.server.platform

import amf.core.client.platform.resource.ClientResourceLoader
import amf.custom.validation.client.platform.CustomValidator
import amf.custom.validation.internal.convert.AmfCustomValidatorClientConverters._
import org.garletia.als.configuration.ClientDirectoryResolver
import org.garletia.als.server.SerializationProps
import org.garletia.als.server.client.platform.{AlsLanguageServerFactory, ClientNotifier}
import org.garletia.als.server.modules.diagnostic.DiagnosticNotificationsKind
import org.garletia.als.server.protocol.LanguageServer
import org.garletia.als.server.ALSConverters._
import org.garletia.anypoint.server.platform.client.exchange.{ExchangeClientConnectionProvider, PlatformExchangeClientSecrets}
import org.garletia.anypoint.server.scala.LanguageServerFactory
import org.garletia.apb.project.client.platform.environment.DependencyFetcher
import org.garletia.apb.project.internal.convert.APBProjectConverters._
import org.garletia.apb.repository.client.scala.exchange.ExchangeRepository

/**
 * clientNotifier must implement both ClientNotifier and AnypointClientNotifier, because the same
 * object goes to the parent factory and to the internal factory. dependencyFetcher is a public
 * val, so callers can reach the fetcher the factory was built with.
 */
class AnypointLanguageServerFactory(clientNotifier: ClientNotifier with AnypointClientNotifier,
                                    val dependencyFetcher: DependencyFetcher)
    extends AlsLanguageServerFactory(clientNotifier) {

  /**
   * Every builder below forwards to this instance and returns this.type, so chained calls keep the
   * Anypoint-specific type and its extra builders.
   */
  override val _internal = new LanguageServerFactory(clientNotifier, dependencyFetcher)

  override def withSerializationProps(
      serializationProps: SerializationProps[_]): AnypointLanguageServerFactory.this.type = {
    _internal.withSerializationProps(serializationProps)
    this
  }

  /**
   * The client list is converted with asInternal before forwarding, whereas the single-loader
   * variant below passes its loader unchanged.
   */
  override def withResourceLoaders(rl: ClientList[ClientResourceLoader]): AnypointLanguageServerFactory.this.type = {
    _internal.withResourceLoaders(rl.asInternal)
    this
  }

  override def withAdditionalResourceLoader(rl: ClientResourceLoader): AnypointLanguageServerFactory.this.type = {
    _internal.withAdditionalResourceLoader(rl)
    this
  }

  override def withAdditionalResourceLoaders(
      rl: ClientList[ClientResourceLoader]): AnypointLanguageServerFactory.this.type = {
    _internal.withAdditionalResourceLoaders(rl.asInternal)
    this
  }

  override def withLogger(logger: ClientLogger): AnypointLanguageServerFactory.this.type = {
    _internal.withLogger(logger)
    this
  }

  override def withNotificationKind(
      notificationsKind: DiagnosticNotificationsKind): AnypointLanguageServerFactory.this.type = {
    _internal.withNotificationKind(notificationsKind)
    this
  }

  /**
   * None leaves the kind set earlier unchanged instead of clearing it.
   */
  override def withNotificationKind(
      notificationsKind: Option[DiagnosticNotificationsKind]): AnypointLanguageServerFactory.this.type = {
    notificationsKind.foreach(
      _internal.withNotificationKind
    )
    this
  }
  override def withDirectoryResolver(dr: ClientDirectoryResolver): AnypointLanguageServerFactory.this.type = {
    _internal.withDirectoryResolver(dr)
    this
  }

  override def withAmfPlugins(plugins: ClientList[ClientAMFPlugin]): AnypointLanguageServerFactory.this.type = {
    _internal.withAmfPlugins(plugins.asInternal)
    this
  }

  override def withAmfCustomValidator(
      validator: CustomValidator): AnypointLanguageServerFactory.this.type = {
    // The platform CustomValidator is turned into its internal counterpart by
    // CustomValidatorConverter, brought in through the AmfCustomValidatorClientConverters import.
    _internal.withAmfCustomValidator(CustomValidatorConverter.asInternal(validator))
    this
  }

  /**
   * The result reflects whatever the setters above stored in _internal up to this call.
   */
  override def build(): LanguageServer = _internal.build()

  /**
   * Sets a notifier on the internal factory apart from the one given to the constructor.
   */
  def withAnypointClientNotifier(clientNotifier: AnypointClientNotifier): AnypointLanguageServerFactory.this.type = {
    _internal.withAnypointClientNotifier(clientNotifier)
    this
  }

  /**
   * The flag is stored in _internal and applies to the no-argument build; build(governanceMode)
   * ignores it.
   */
  def withGovernanceMode(gm: Boolean): AnypointLanguageServerFactory.this.type = {
    _internal.withGovernanceMode(gm)
    this
  }

  def withCachePath(cachePath: String): AnypointLanguageServerFactory.this.type = {
    _internal.withCachePath(cachePath)
    this
  }

  /**
   * maxSize is forwarded unchecked, so any Int, including zero or negative, reaches the internal
   * factory.
   */
  def withMaxSize(maxSize: Int): AnypointLanguageServerFactory.this.type = {
    _internal.withMaxSize(maxSize)
    this
  }

  /**
   * Passes governance mode straight to the internal build, regardless of any value set earlier
   * through withGovernanceMode.
   */
  def build(governanceMode: Boolean): LanguageServer = _internal.build(governanceMode)
}
/**
 * getExchangeClient and getPlatformDirectoryResolver are called unqualified in the overloads
 * below; PlatformExchangeClientSecrets is this object's only parent.
 */
object AnypointLanguageServerFactory extends PlatformExchangeClientSecrets {

  /**
   * The same cachePath backs both the Exchange repository's file-system cache and the factory's
   * own cache setting. Governance mode is always turned on.
   */
  def apply(clientNotifier: ClientNotifier with AnypointClientNotifier,
            cachePath: String,
            connectionProvider: ExchangeClientConnectionProvider): AnypointLanguageServerFactory =
    // The Exchange client is built from connectionProvider and wrapped with a file-system cache at
    // cachePath to serve as the DependencyFetcher. Each chained call then returns the same
    // instance, so the expression yields the configured factory.
    new AnypointLanguageServerFactory(clientNotifier,
                                      ExchangeRepository.withFsCache(getExchangeClient(connectionProvider), cachePath))
      .withCachePath(cachePath)
      .withDirectoryResolver(getPlatformDirectoryResolver())
      .withGovernanceMode(true)

  /**
   * Same as the overload above, plus a maxSize forwarded to the internal factory.
   */
  def apply(clientNotifier: ClientNotifier with AnypointClientNotifier,
            cachePath: String,
            connectionProvider: ExchangeClientConnectionProvider,
            maxSize: Int): AnypointLanguageServerFactory =
    // This differs from the first overload only in the withMaxSize step, placed before governance
    // mode is turned on.
    new AnypointLanguageServerFactory(clientNotifier,
                                      ExchangeRepository.withFsCache(getExchangeClient(connectionProvider), cachePath))
      .withCachePath(cachePath)
      .withDirectoryResolver(getPlatformDirectoryResolver())
      .withMaxSize(maxSize)
      .withGovernanceMode(true)
}
