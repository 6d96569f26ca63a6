/*
 * Bundles a project's location, identity, dependency configurations, suggestions and errors into
 * one value.
 */
package org.garletia.anypoint.server.scala.modules.configuration

import org.garletia.apb.project.client.scala.model.Gav

/**
 * Dependencies are held in a Set, and case-class equality is structural, so identical
 * configurations appear only once.
 */
case class ProjectConfigurationParams(mainPath: String,
                                      folder: String,
                                      name: String,
                                      dependencies: Set[AnypointDependencyConfiguration],
                                      gav: Gav,
                                      descriptorVersion: String,
                                      suggestions: List[ProjectSuggestion],
                                      errors: List[ProjectError])

/**
 * Default value: every string is empty, the GAV is built from three empty strings, and it has no
 * dependencies, suggestions or errors.
 */
object EmptyProjectConfigurationParams
    extends ProjectConfigurationParams("", "", "", Set.empty, new Gav("", "", ""), "", List.empty, List.empty)
