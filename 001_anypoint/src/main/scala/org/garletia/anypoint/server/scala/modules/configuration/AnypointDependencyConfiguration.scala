/*
 * Converts a parsed dependency into the configuration record used by text sync. The apply method
 * copies the descriptor's main file, name and GAV, and derives the scope string from the
 * dependency's runtime subtype.
 */
package org.garletia.anypoint.server.scala.modules.configuration

import org.garletia.apb.project.client.scala.dependency.{ExtensionDependency, ParsedDependency, ProfileDependency}
import org.garletia.apb.project.client.scala.model.{DependencyScope, Gav}
import org.garletia.lsp.textsync.DependencyConfigurationLike

case class AnypointDependencyConfiguration(
    override val file: String,
    override val scope: String,
    name: String,
    gav: Gav
) extends DependencyConfigurationLike

object AnypointDependencyConfiguration {

  def apply(p: ParsedDependency): AnypointDependencyConfiguration =
    new AnypointDependencyConfiguration(p.descriptor.main, extractScope(p), p.descriptor.name, p.descriptor.gav)

  /**
   * Extension dependencies get the extension scope and profile dependencies the validation scope.
   * Any other subtype falls back to the design scope.
   */
  private def extractScope(p: ParsedDependency): String = p match {
    case _: ExtensionDependency => DependencyScope.Extension.scope
    case _: ProfileDependency   => DependencyScope.Validation.scope
    case _                      => DependencyScope.Design.scope
  }
}
