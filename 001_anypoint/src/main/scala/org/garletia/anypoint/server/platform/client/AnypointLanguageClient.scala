package org.garletia.anypoint.server.platform.client

import org.garletia.anypoint.server.scala.modules.configuration.ProjectConfigurationParams

/**
 * The editor side of the connection: receives each new project configuration.
 */
trait AnypointLanguageClient {
  def notifyChanges(params: ProjectConfigurationParams): Unit
}
