/*
 * Aliases the workspace's project setting as either a ProjectConfiguration or a
 * NoneProjectConfiguration.
 */
package org.garletia.anypoint.server.scala

import org.garletia.apb.project.client.scala.ProjectConfiguration

package object workspace {
  type ProjectConfigurationType = Either[ProjectConfiguration, NoneProjectConfiguration]
}
