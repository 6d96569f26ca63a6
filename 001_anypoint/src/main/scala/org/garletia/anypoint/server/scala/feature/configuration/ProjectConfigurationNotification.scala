/*
 * Client switch and server option of the project-configuration notification.
 */
package org.garletia.anypoint.server.scala.feature.configuration

case class ProjectConfigurationNotificationClientCapabilities(enabled: Boolean)

case class ProjectConfigurationNotificationOptions(supported: Boolean)
