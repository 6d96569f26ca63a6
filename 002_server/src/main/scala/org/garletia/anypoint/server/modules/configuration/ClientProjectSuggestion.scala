/*
 * Defines the base JavaScript shape of a project suggestion, which carries its text edits. A
 * dispatcher picks the concrete converter from the Scala suggestion's runtime class.
 */
package org.garletia.anypoint.server.modules.configuration

import org.garletia.anypoint.server.scala.modules.configuration.{MissingDependencySuggestion, ProjectSuggestion}
import org.garletia.lsp.edit.ClientTextEdit

import scala.scalajs.js

@js.native
trait ClientProjectSuggestion extends js.Object {
  def textEdit: js.Array[ClientTextEdit] = js.native
}

object ClientProjectSuggestion {
  def apply(internal: ProjectSuggestion): ClientProjectSuggestion = internal match {
    case suggestion: MissingDependencySuggestion => ClientMissingDependencySuggestion(suggestion)
    // Any other suggestion type raises an Exception that names the value.
    case u                                       => throw new Exception(s"Unssuported suggestion class for: $u")
  }
}
