/*
 * Keeps an optional Anypoint language client and forwards project configuration changes to it.
 * connectAnypoint stores the client, and notifyConfigChanges calls it, or only logs a warning if
 * no client has been connected yet.
 */
package org.garletia.anypoint.server.platform

import org.garletia.als.logger.Logger
import org.garletia.als.server.client.platform.AbstractClientConnection
import org.garletia.anypoint.server.platform.client.{AnypointLanguageClient, AnypointLanguageClientAware}
import org.garletia.anypoint.server.scala.modules.configuration.ProjectConfigurationParams

case class AnypointClientConnection[S]() extends AbstractClientConnection[S] with AnypointClientNotifier with AnypointLanguageClientAware {
  /**
   * Stays None until connectAnypoint runs, and a later call replaces the stored client.
   */
  var anypointClientProxy: Option[AnypointLanguageClient] = None

  def this(logger: Logger) = { this(); Logger.withLogger(logger) }

  override def notifyConfigChanges(params: ProjectConfigurationParams): Unit = {
    applyToAnypointClient(client => client.notifyChanges(params))
  }

  private def applyToAnypointClient(fn: AnypointLanguageClient => Unit): Unit = {
    anypointClientProxy
      .map(fn)
      .getOrElse(Logger.warning("AnypointLanguageClient not found", "AnypointClientConnection", "applyToAnypointClient"))
  }

  override def connectAnypoint(anypointLanguageClient: AnypointLanguageClient): Unit = {
    anypointClientProxy = Some(anypointLanguageClient)
  }
}
