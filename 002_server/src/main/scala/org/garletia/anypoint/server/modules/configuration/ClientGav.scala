/*
 * Describes the JavaScript object form of a group, asset and version coordinate with a path. It
 * converts a Scala Gav by copying those four fields into a literal object.
 */
package org.garletia.anypoint.server.modules.configuration

import org.garletia.apb.project.client.scala.model.Gav

import scala.scalajs.js

@js.native
trait ClientGav extends js.Object {
  val groupId: String = js.native
  val assetId: String = js.native
  val version: String = js.native
  val path: String = js.native
}

object ClientGav {
  def apply(internal: Gav): ClientGav =
    js.Dynamic
      .literal(
        "groupId" -> internal.groupId,
        "assetId" -> internal.assetId,
        "version" -> internal.version,
        "path" -> internal.path
      )
      .asInstanceOf[ClientGav]
}
