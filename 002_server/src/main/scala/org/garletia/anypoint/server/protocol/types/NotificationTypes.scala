/*
 * Defines the "projectChanges" notification type, which carries client project-configuration
 * parameters.
 */
package org.garletia.anypoint.server.protocol.types

import org.garletia.als.vscode.{NotificationType, ParameterStructures}
import org.garletia.anypoint.server.modules.configuration.ClientProjectConfigurationParams

object ProjectChangesEventNotification {
  val `type`: NotificationType[ClientProjectConfigurationParams] =
    // ParameterStructures.auto leaves the choice of parameter encoding to the protocol library.
    new NotificationType(method = "projectChanges", ParameterStructures.auto)
}
