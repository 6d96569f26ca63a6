package org.garletia.anypoint.server.modules.configuration

import org.garletia.anypoint.server.scala.modules.configuration.MissingDependencySuggestion
import org.garletia.lsp.edit.ClientTextEdit

import scala.scalajs.js

@js.native
trait ClientMissingDependencySuggestion extends ClientProjectSuggestion {
  def gav: ClientGav = js.native
  def scope: String = js.native
}

object ClientMissingDependencySuggestion {
  def apply(
      internal: MissingDependencySuggestion): ClientMissingDependencySuggestion =
    // Only gav and scope are copied from the Scala suggestion; gav becomes its plain-object form.
    // The Scala suggestion holds no edits, so textEdit is an empty array.
    js.Dynamic
      .literal(
        "gav" -> ClientGav(internal.gav),
        "scope" -> internal.scope,
        "textEdit" -> js.Array[ClientTextEdit]()
      )
      .asInstanceOf[ClientMissingDependencySuggestion]
}
