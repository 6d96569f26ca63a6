/*
 * Builds the project-configuration parameters sent to the client from an APB project state:
 * descriptor details, the merged dependencies, and validation results split into suggestions and
 * errors. Any other state yields EmptyProjectConfigurationParams.
 */
package org.garletia.anypoint.server.scala.modules.configuration

import amf.core.client.common.validation.SeverityLevels
import amf.core.client.scala.validation.AMFValidationResult
import org.garletia.als.server.modules.project.NewConfigurationListener
import org.garletia.amfintegration.amfconfiguration.ProjectConfigurationState
import org.garletia.anypoint.server.scala.workspace.APBProjectConfigurationState
import org.garletia.apb.project.client.scala.dependency.ProvidedDependency
import org.garletia.apb.project.internal.validations.ProjectValidations.SuggestedExtensionDependency
import org.garletia.lsp.feature.common.{Position, Range => LspRange}

trait ExchangeConfigurationListener extends NewConfigurationListener {
  def toParams(state: ProjectConfigurationState): ProjectConfigurationParams = state match {
    case pcs: APBProjectConfigurationState =>
      // each validation becomes a suggestion if it suggests a dependency, otherwise an error if it is a violation
      val suggestionsOrErrors =
        // toSuggestion is tried first, so a suggested-dependency violation becomes only a
        // suggestion. Results matching neither, such as warnings, are dropped, and each list keeps
        // the original order.
        pcs.projectErrors.flatMap(validation => toSuggestion(validation).map(Left(_)) orElse parseErrors(validation).map(Right(_)))

        ProjectConfigurationParams(
        pcs.projectConfiguration.descriptor.main,
        pcs.config.folder,
        pcs.projectConfiguration.descriptor.name,
        extractDependencies(pcs),
        pcs.projectConfiguration.descriptor.gav(),
        pcs.projectConfiguration.descriptor.descriptorVersion,
        suggestionsOrErrors.collect { case Left(suggestion) => suggestion }.toList,
        suggestionsOrErrors.collect { case Right(errors)    => errors }.toList
      )
    case _ => EmptyProjectConfigurationParams
  }
  /**
   * The three dependency groups are concatenated before mapping. toSet then collapses equal
   * entries, so a dependency listed in two groups is sent once.
   */
  private def extractDependencies(state: APBProjectConfigurationState): Set[AnypointDependencyConfiguration] =
    (state.projectConfiguration.designDependencies() ++
      state.projectConfiguration.extensionDependencies() ++
      state.projectConfiguration.profileDependencies())
      .map(AnypointDependencyConfiguration.apply)
      .toSet

  private def isSuggestion(validation: AMFValidationResult) =
    validation.validationId == SuggestedExtensionDependency.id

  private def toSuggestion(validation: AMFValidationResult): Option[ProjectSuggestion] =
    validation.source match {
      // Both the source shape and the validation id must match, or the result is None. The third
      // field is ignored.
      case ProvidedDependency(extension, scope, _) if isSuggestion(validation) =>
        Some(MissingDependencySuggestion(extension, scope.scope))
      case _ => None
    }

  /**
   * Line and column are copied unchanged, so a range from (3, 5) to (3, 9) stays (3, 5) to (3, 9).
   */
  private def toRange(original: org.garletia.common.client.lexical.PositionRange): LspRange = LspRange(
    Position(original.start.line, original.start.column),
    Position(original.end.line, original.end.column)
  )

  /**
   * Only VIOLATION becomes an error. The range is None when the result has no position.
   */
  private def parseErrors(validation: AMFValidationResult): Option[ProjectError] = validation.severityLevel match {
    case SeverityLevels.VIOLATION =>
      Some(ProjectError(validation.location, validation.message, validation.position.map(l => toRange(l.range))))
    case _ => None
  }
}
