/*
 * Converts a Scala ProjectConfigurationParams into a plain JavaScript object for the client.
 * Scalar fields are copied as they are. Dependencies, gav, suggestions and errors each go through
 * their own converter, and the collections become JavaScript arrays.
 */
package org.garletia.anypoint.server.modules.configuration

import org.garletia.anypoint.server.scala.modules.configuration.ProjectConfigurationParams

import scala.scalajs.js
import scala.scalajs.js.JSConverters._

@js.native
trait ClientProjectConfigurationParams extends js.Object {
  val mainPath: String = js.native
  val folder: String = js.native
  val name: String = js.native
  val dependencies: js.Array[ClientAnypointDependencyConfiguration] = js.native
  val gav: ClientGav = js.native
  val descriptorVersion: String = js.native
  val suggestions: js.Array[ClientProjectSuggestion] = js.native
  val errors: js.Array[ClientProjectError] = js.native
}

object ClientProjectConfigurationParams {
  def apply(
      internal: ProjectConfigurationParams): ClientProjectConfigurationParams =
    // Suggestions go through ClientProjectSuggestion.apply, which throws for anything that is not
    // a MissingDependencySuggestion. One unsupported entry therefore makes this whole conversion
    // fail.
    js.Dynamic
      .literal(
        "mainPath" -> internal.mainPath,
        "folder" -> internal.folder,
        "name" -> internal.name,
        "dependencies" -> internal.dependencies
          .map(ClientAnypointDependencyConfiguration.apply)
          .toJSArray,
        "gav" -> ClientGav(internal.gav),
        "descriptorVersion" -> internal.descriptorVersion,
        "suggestions" -> internal.suggestions
          .map(ClientProjectSuggestion.apply)
          .toJSArray,
        "errors" -> internal.errors.map(ClientProjectError.apply).toJSArray
      )
      .asInstanceOf[ClientProjectConfigurationParams]
}
