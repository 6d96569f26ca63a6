/*
 * Config key that binds the notifier's client capabilities and options types.
 * ExchangeConfigurationNotifier returns it as its `type`.
 */
package org.garletia.anypoint.server.scala.modules.configuration

import org.garletia.anypoint.server.scala.feature.configuration.{ProjectConfigurationNotificationClientCapabilities, ProjectConfigurationNotificationOptions}
import org.garletia.lsp.ConfigType

object ExchangeConfigurationNotifierType
    extends ConfigType[ProjectConfigurationNotificationClientCapabilities, ProjectConfigurationNotificationOptions]
