/*
 * Defines the plain JavaScript object shape of a dependency configuration. Its converter copies
 * file, scope and name from the Scala configuration and nests gav through ClientGav.
 */
package org.garletia.anypoint.server.modules.configuration

import org.garletia.anypoint.server.scala.modules.configuration.AnypointDependencyConfiguration

import scala.scalajs.js

@js.native
trait ClientAnypointDependencyConfiguration extends js.Object {
  def file: String = js.native
  def scope: String = js.native
  def name: String = js.native
  def gav: ClientGav = js.native
}

object ClientAnypointDependencyConfiguration {
  def apply(
      internal: AnypointDependencyConfiguration): ClientAnypointDependencyConfiguration =
    // The literal is untyped and the cast only asserts its shape, so these keys must match the
    // trait's member names.
    js.Dynamic
      .literal(
        "file" -> internal.file,
        "scope" -> internal.scope,
        "name" -> internal.name,
        "gav" -> ClientGav(internal.gav)
      )
      .asInstanceOf[ClientAnypointDependencyConfiguration]
}
