/*
 * Sends each newly built AST's project configuration, converted by toParams, to the client through
 * the notifier. A client can turn this off through applyConfig, which writes the enabled flag that
 * onNewAst later reads. File removals and initialization do nothing.
 */
package org.garletia.anypoint.server.scala.modules.configuration

import org.garletia.amfintegration.amfconfiguration.ProjectConfigurationState
import org.garletia.anypoint.server.platform.AnypointClientNotifier
import org.garletia.anypoint.server.scala.feature.configuration.{ProjectConfigurationNotificationClientCapabilities, ProjectConfigurationNotificationOptions}
import org.garletia.lsp.InitializableModule

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class ExchangeConfigurationNotifier(clientNotifier: AnypointClientNotifier)
    extends ExchangeConfigurationListener
    with InitializableModule[ProjectConfigurationNotificationClientCapabilities, ProjectConfigurationNotificationOptions] {

  override val `type`: ExchangeConfigurationNotifierType.type = ExchangeConfigurationNotifierType

  override def onNewAst(state: ProjectConfigurationState, uuid: String): Future[Unit] = {
    // Projects without a folder, or a client that disabled notifications, get only an already completed Future.
    if (enabled && state.config.folder().nonEmpty)
      // Runs on the global execution context, so the returned Future completes once the client has
      // been notified.
      Future(clientNotifier.notifyConfigChanges(toParams(state)))
    else Future.unit
  }

  private var enabled                                                                       = true
  override def applyConfig(
      config: Option[ProjectConfigurationNotificationClientCapabilities]
  ): ProjectConfigurationNotificationOptions = {
    // Without capabilities the flag keeps its current value, which starts as true. The returned
    // options report true either way.
    config.foreach(c => enabled = c.enabled)
    ProjectConfigurationNotificationOptions(true)
  }

  override def onRemoveFile(uri: String): Unit = {}

  override def initialize(): Future[Unit] = Future.successful()
}
