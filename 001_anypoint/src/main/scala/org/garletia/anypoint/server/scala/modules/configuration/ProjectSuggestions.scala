/*
 * Suggestion types sent to the client; one names a missing dependency and its scope.
 */
package org.garletia.anypoint.server.scala.modules.configuration

import org.garletia.apb.project.client.scala.model.Gav

case class MissingDependencySuggestion(gav: Gav, scope: String) extends ProjectSuggestion

trait ProjectSuggestion
