/*
 * Declares one method that pushes project configuration changes to a client.
 */
package org.garletia.anypoint.server.platform

import org.garletia.anypoint.server.scala.modules.configuration.ProjectConfigurationParams

trait AnypointClientNotifier {
  def notifyConfigChanges(params: ProjectConfigurationParams): Unit
}
