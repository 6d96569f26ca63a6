/*
 * Turns a Scala ProjectError into its JavaScript form, keeping the message and mapping the
 * optional uri and range.
 */
package org.garletia.anypoint.server.modules.configuration

import org.garletia.anypoint.server.scala.modules.configuration.ProjectError
import org.garletia.lsp.feature.common.ClientRange

import scala.scalajs.js
import scala.scalajs.js.JSConverters._

@js.native
trait ClientProjectError extends js.Object {
  def uri: js.UndefOr[String] = js.native
  def message: String = js.native
  def range: js.UndefOr[ClientRange] = js.native
}

object ClientProjectError {
  def apply(internal: ProjectError): ClientProjectError =
    // orUndefined turns an absent Option into undefined, not null. A present range is converted
    // with ClientRange.
    js.Dynamic
      .literal(
        "uri" -> internal.uri.orUndefined,
        "message" -> internal.message,
        "range" -> internal.range
          .map { r =>
            ClientRange(r)
          }
          .orUndefined
      )
      .asInstanceOf[ClientProjectError]
}
